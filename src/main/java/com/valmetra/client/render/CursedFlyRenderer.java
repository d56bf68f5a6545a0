/*
 * Draws the Cursed Fly on the client from a JSON mesh of coloured, textured quads arranged in
 * bones, posing each bone procedurally every frame. extractRenderState turns the entity's attack
 * counters into a bite clock and copies the mouth pose and head yaw into State. The Mesh layer
 * then poses each bone through transform, which derives a swarm weight from the bite clock, and
 * emits the bone's faces. geometry() fills a static cache on first use, and a reload listener
 * clears it after resource reloads.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.entity.CursedFlyEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

/** Renders the Cursed Fly from a JSON bone mesh. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class CursedFlyRenderer extends MobRenderer<CursedFlyEntity, CursedFlyRenderer.State, CursedFlyRenderer.Model> {

    public static final class State extends LivingEntityRenderState { public MouthMotion.Pose mouth = MouthMotion.CLOSED; public float bite; }

    public static final class Model extends EntityModel<State> {
        /**
         * The base model has no parts, so the body comes entirely from the Mesh layer.
         */
        Model() { super(LayerDefinition.create(new MeshDefinition(), 16, 16).bakeRoot()); }
    }

    private static final Identifier TEXTURE = ValmeTra.id("textures/entity/cursed_fly.png");

    public CursedFlyRenderer(EntityRendererProvider.Context context) {
        // 0.28F is the shadow radius given to MobRenderer.
        super(context, new Model(), 0.28F);
        this.addLayer(new Mesh(this));
    }

    @Override public State createRenderState() { return new State(); }
    @Override public Identifier getTextureLocation(State state) { return TEXTURE; }
    @Override
    protected RenderType getRenderType(State state, boolean showBody, boolean translucent, boolean glow) {
        return null; // the empty base model is skipped; the mesh layer draws the body
    }
    @Override protected boolean shouldRenderLayers(State state) { return true; }

    @Override
    protected AABB getBoundingBoxForCulling(CursedFlyEntity entity) {
        // Adds a culling margin of 0.45 horizontally and 0.4 vertically around the hitbox.
        return entity.getBoundingBox().inflate(0.45, 0.4, 0.45);
    }

    @Override
    public void extractRenderState(CursedFlyEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.mouth = MouthMotion.pose(entity, partialTick);
        state.bodyRot = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        state.yRot = Mth.wrapDegrees(Mth.rotLerp(partialTick, entity.yHeadRotO,
                entity.yHeadRot) - state.bodyRot);
        // With attackAnimation 10 and attackTicks 7, bite is 3 plus partialTick; it stays 0 while
        // attackTicks is not positive.
        state.bite = entity.attackTicks() > 0
                ? entity.attackAnimation() - entity.attackTicks() + partialTick : 0F;
    }

    // ================= JSON mesh =================

    private record Face(float[][] v, float[] n, float[][] uv, int color) {}

    private record Bone(String parent, float[] pivot, List<Face> faces) {}

    private static Map<String, Bone> mesh;

    /**
     * Parses the mesh once and caches it; nothing is cached on failure, so each later call retries
     * and throws again. Positions and pivots are divided by 16, and a face without "uv" samples
     * 0.5, 0.5 at every corner.
     */
    private static Map<String, Bone> geometry() {
        if (mesh != null) return mesh;
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .openAsReader(ValmeTra.id("meshes/cursed_fly.json"))) {
            JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
            LinkedHashMap<String, Bone> out = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("bones").entrySet()) {
                JsonObject bone = entry.getValue().getAsJsonObject();
                float[] pivot = new float[3];
                for (int axis = 0; axis < 3; axis++) pivot[axis] = bone.getAsJsonArray("pivot").get(axis).getAsFloat() / 16F;
                List<Face> faces = new ArrayList<>();
                // Faces are found under "parts" by bone name; a bone without an entry has no faces
                // and serves only as a pivot.
                JsonArray faceArray = data.getAsJsonObject("parts").getAsJsonArray(entry.getKey());
                if (faceArray != null) for (JsonElement faceElement : faceArray) {
                    JsonObject obj = faceElement.getAsJsonObject();
                    float[][] v = new float[4][3];
                    float[] n = new float[3];
                    float[][] uv = new float[4][2];
                    for (int ci = 0; ci < 4; ci++) for (int ai = 0; ai < 2; ai++)
                        uv[ci][ai] = obj.has("uv") ? obj.getAsJsonArray("uv").get(ci).getAsJsonArray().get(ai).getAsFloat() : 0.5F;
                    for (int ci = 0; ci < 4; ci++) for (int ai = 0; ai < 3; ai++)
                        v[ci][ai] = obj.getAsJsonArray("v").get(ci).getAsJsonArray().get(ai).getAsFloat() / 16F;
                    for (int ai = 0; ai < 3; ai++) n[ai] = obj.getAsJsonArray("n").get(ai).getAsFloat();
                    faces.add(new Face(v, n, uv, obj.get("c").getAsInt()));
                }
                // A JSON null parent marks a root; a missing "parent" key fails and is rethrown as
                // an IllegalStateException.
                out.put(entry.getKey(), new Bone(bone.get("parent").isJsonNull() ? null : bone.get("parent").getAsString(), pivot, List.copyOf(faces)));
            }
            return mesh = Collections.unmodifiableMap(out);
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot load cursed fly mesh", failure);
        }
    }

    /**
     * Applies ancestors first by recursing to the parent, then this bone's pivot, which is never
     * undone, so children and vertices are placed relative to it.
     */
    private static void transform(String name, PoseStack poseStack, State state) {
        Bone bone = geometry().get(name);
        if (bone.parent != null) transform(bone.parent, poseStack, state);
        poseStack.translate(bone.pivot[0], bone.pivot[1], bone.pivot[2]);
        float animation = state.ageInTicks;
        // swarm is a single hump over the first 10 bite ticks: bite 0 gives 0, 2.5 gives
        // sin(pi/4), about 0.71, 5 gives 1, and 10 or more gives 0 again.
        float swarm = (float) Math.sin(Math.PI * Math.clamp(state.bite / 10F, 0, 1));
        if (name.equals("body")) {
            poseStack.translate(0, Math.sin(animation * 0.16) * 0.025, 0);
            poseStack.mulPose(Axis.XP.rotation(-0.10F * swarm));
        } else if (name.equals("wingL") || name.equals("wingR")) {
            float side = name.equals("wingL") ? 1F : -1F;
            // The flap term changes by 1.7 rad per tick, one beat about every 3.7 ticks, swinging
            // 0.90 rad around a 0.16 rad rest angle and mirrored per side.
            poseStack.mulPose(Axis.ZP.rotation(side * (0.16F + (float) Math.sin(animation * 1.7) * 0.90F)));
        } else if (name.startsWith("leg")) {
            // Each leg's name hash sets its phase, so legs move out of step; the offset is the
            // same every frame because String.hashCode depends only on the text.
            poseStack.mulPose(Axis.XP.rotation((float) Math.sin(animation * 0.22 + name.hashCode()) * 0.12F));
            poseStack.mulPose(Axis.ZP.rotation((float) Math.sin(animation * 0.17 + name.hashCode()) * 0.06F));
        } else if (name.equals("head")) {
            // The head follows 30% of the head yaw relative to the body; a relative yaw of 40
            // degrees turns it 12.
            poseStack.mulPose(Axis.YP.rotationDegrees(state.yRot * 0.30F));
            poseStack.mulPose(Axis.XP.rotation(-0.20F * swarm));
        } else if (name.equals("jaw")) {
            // The jaw rests open at 0.10 rad; at swarm 1 it opens to 0.60 and ignores the mouth
            // pose, and at swarm 0 only the mouth pose adds, up to 0.42 times its open value.
            poseStack.mulPose(Axis.XP.rotation(0.10F + 0.50F * swarm
                    + 0.42F * state.mouth.open() * (1 - swarm)));
            poseStack.mulPose(Axis.YP.rotation(state.mouth.side() * (1 - swarm)));
        }
    }

    private static final class Mesh extends SpiritBodyLayer<State, Model> {
        Mesh(RenderLayerParent<State, Model> parent) { super(parent, TEXTURE); }
        @Override
        protected void draw(PoseStack.Pose pose, VertexConsumer buffer, int light, State state) {
            // Copies the incoming pose into a fresh PoseStack so transform never changes the
            // caller's stack.
            PoseStack poses = new PoseStack();
            poses.last().set(pose);
            int overlay = LivingEntityRenderer.getOverlayCoords(state, 0);
            // Each bone gets its own push and pop because transform rebuilds its ancestor chain
            // from scratch.
            for (Map.Entry<String, Bone> entry : geometry().entrySet()) {
                poses.pushPose();
                transform(entry.getKey(), poses, state);
                PoseStack.Pose last = poses.last();
                for (Face face : entry.getValue().faces) {
                    // Four vertices per face form a quad, and OR-ing 0xFF000000 gives every vertex
                    // full alpha.
                    for (int vertex = 0; vertex < 4; vertex++)
                        buffer.addVertex(last, face.v[vertex][0], face.v[vertex][1], face.v[vertex][2])
                                .setColor(face.color | 0xFF000000).setUv(face.uv[vertex][0], face.uv[vertex][1])
                                .setOverlay(overlay).setLight(light)
                                .setNormal(last, face.n[0], face.n[1], face.n[2]);
                }
                poses.popPose();
            }
        }
    }

    /**
     * The reset runs on the main executor once the barrier is passed, so the next draw parses the
     * reloaded file.
     */
    @SubscribeEvent
    public static void reload(AddClientReloadListenersEvent event) {
        // Drop the cached mesh so it is read again after a resource reload
        event.addListener(ValmeTra.id("cursed_fly_mesh"), (shared, background, barrier, main) ->
                barrier.wait((Void) null).thenRunAsync(() -> { mesh = null; }, main));
    }
}
