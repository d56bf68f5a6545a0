/*
 * Draws the Cursed Elephant on the client by loading a hierarchy of bones with coloured, textured
 * quads from a JSON resource and posing each bone procedurally every frame. extractRenderState
 * copies the interpolated body and head yaw, the mouth pose and a cast counter from the entity
 * into State. The Mesh layer then walks every loaded bone, has transform build that bone's pose
 * from the root down, and emits its quads. The parsed mesh sits in a static cache shared by every
 * instance of this renderer, and a reload listener clears it so geometry() parses the file again
 * on the next draw.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.anim.CombatMovement;
import com.valmetra.entity.CursedElephantEntity;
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

/** Renders the Cursed Elephant from a JSON bone mesh. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class CursedElephantRenderer extends MobRenderer<CursedElephantEntity, CursedElephantRenderer.State, CursedElephantRenderer.Model> {

    /**
     * coil is 0 whenever castTicks is not positive; otherwise it adds the frame fraction so the
     * anticipation curve in transform advances smoothly between ticks.
     */
    public static final class State extends LivingEntityRenderState { public MouthMotion.Pose mouth = MouthMotion.CLOSED; public float coil; }

    public static final class Model extends EntityModel<State> {
        /**
         * Bakes a root with no parts, so the base model draws nothing and all visible geometry
         * comes from the Mesh layer.
         */
        Model() { super(LayerDefinition.create(new MeshDefinition(), 16, 16).bakeRoot()); }
    }

    private static final Identifier TEXTURE = ValmeTra.id("textures/entity/cursed_elephant.png");

    public CursedElephantRenderer(EntityRendererProvider.Context context) {
        // 1.1F is the shadow radius passed to MobRenderer; the mesh is added as a layer so it runs
        // in the layer pass, which shouldRenderLayers keeps enabled.
        super(context, new Model(), 1.1F);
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
    protected AABB getBoundingBoxForCulling(CursedElephantEntity entity) {
        // Enlarges the culling box by 5 blocks on each horizontal side and 1 vertically, so the
        // entity is still drawn when its hitbox is just off screen but the enlarged box is in
        // view.
        return entity.getBoundingBox().inflate(5.0, 1.0, 5.0);
    }

    @Override
    public void extractRenderState(CursedElephantEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.mouth = MouthMotion.pose(entity, partialTick);
        state.bodyRot = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        // yRot becomes head yaw relative to body yaw, wrapped into the range -180 to 180; for body
        // 170 and head -170 the raw difference of -340 wraps to 20, so transform turns the head 20
        // * 0.20 = 4 degrees rather than the long way round.
        state.yRot = Mth.wrapDegrees(Mth.rotLerp(partialTick, entity.yHeadRotO,
                entity.yHeadRot) - state.bodyRot);
        state.coil = entity.castTicks() > 0 ? entity.castTicks() + partialTick : 0F;
    }

    // ================= JSON mesh =================

    private record Face(float[][] v, float[] n, float[][] uv, int color) {}

    private record Bone(String parent, float[] pivot, List<Face> faces) {}

    private static Map<String, Bone> mesh;

    /**
     * Returns the cache or parses the file once; if parsing fails nothing is stored, so every
     * later call reads the file again and throws again. The LinkedHashMap keeps the JSON order of
     * bones, which is the order Mesh draws them in.
     */
    private static Map<String, Bone> geometry() {
        if (mesh != null) return mesh;
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .openAsReader(ValmeTra.id("meshes/cursed_elephant.json"))) {
            JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
            LinkedHashMap<String, Bone> out = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("bones").entrySet()) {
                JsonObject bone = entry.getValue().getAsJsonObject();
                float[] pivot = new float[3];
                // Pivots and vertex positions are stored in sixteenths and divided by 16 here, so
                // a pivot coordinate of 8 becomes 0.5 in pose space.
                for (int axis = 0; axis < 3; axis++) pivot[axis] = bone.getAsJsonArray("pivot").get(axis).getAsFloat() / 16F;
                List<Face> faces = new ArrayList<>();
                // Faces are looked up in "parts" under the bone's own name; a bone with no entry
                // gets an empty face list and only acts as a pivot for its children.
                JsonArray faceArray = data.getAsJsonObject("parts").getAsJsonArray(entry.getKey());
                if (faceArray != null) for (JsonElement faceElement : faceArray) {
                    JsonObject obj = faceElement.getAsJsonObject();
                    float[][] v = new float[4][3];
                    float[] n = new float[3];
                    float[][] uv = new float[4][2];
                    // A face without "uv" gets 0.5, 0.5 at all four corners, so the whole face
                    // samples a single texture point.
                    for (int ci = 0; ci < 4; ci++) for (int ai = 0; ai < 2; ai++)
                        uv[ci][ai] = obj.has("uv") ? obj.getAsJsonArray("uv").get(ci).getAsJsonArray().get(ai).getAsFloat() : 0.5F;
                    for (int ci = 0; ci < 4; ci++) for (int ai = 0; ai < 3; ai++)
                        v[ci][ai] = obj.getAsJsonArray("v").get(ci).getAsJsonArray().get(ai).getAsFloat() / 16F;
                    for (int ai = 0; ai < 3; ai++) n[ai] = obj.getAsJsonArray("n").get(ai).getAsFloat();
                    faces.add(new Face(v, n, uv, obj.get("c").getAsInt()));
                }
                // A JSON null parent marks a root bone; a missing "parent" key throws here and is
                // rethrown below as an IllegalStateException.
                out.put(entry.getKey(), new Bone(bone.get("parent").isJsonNull() ? null : bone.get("parent").getAsString(), pivot, List.copyOf(faces)));
            }
            return mesh = Collections.unmodifiableMap(out);
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot load cursed elephant mesh", failure);
        }
    }

    /**
     * Recursing to the parent first applies every ancestor's pivot and rotation before this bone's
     * own, so the chain composes from the root down; each bone rebuilds its whole chain, and an
     * unknown bone or parent name makes get return null and throws a NullPointerException.
     */
    private static void transform(String name, PoseStack poseStack, State state) {
        Bone bone = geometry().get(name);
        if (bone.parent != null) transform(bone.parent, poseStack, state);
        // This translation is never undone, so the bone's vertices and each child's pivot are
        // placed relative to this point.
        poseStack.translate(bone.pivot[0], bone.pivot[1], bone.pivot[2]);
        float t = state.ageInTicks, strike = 48F;
        // anticipation multiplies a rise term driven by coil / 14 with a fall term that begins at
        // coil 39 (strike 48 minus 9) and spans 10 ticks; at coil 20 the arguments given to ease
        // are about 1.43 and -1.9.
        float anticipation = CombatMovement.ease(state.coil / 14F)
                * (1 - CombatMovement.ease((state.coil - (strike - 9F)) / 10F));
        if (name.equals("body")) {
            poseStack.translate(0, Math.sin(t * 0.055) * 0.025, 0);
            poseStack.mulPose(Axis.ZP.rotation((float) Math.sin(t * 0.035) * 0.012F));
        } else if (name.equals("head")) {
            poseStack.mulPose(Axis.YP.rotationDegrees(state.yRot * 0.20F));
            poseStack.mulPose(Axis.XP.rotation(-0.15F * anticipation));
        } else if (name.equals("jaw")) {
            // Both jaw rotations are scaled by 1 - anticipation, so the mouth pose gives way as
            // the charge pose builds.
            poseStack.mulPose(Axis.XP.rotation(0.30F * state.mouth.open() * (1 - anticipation)));
            poseStack.mulPose(Axis.YP.rotation(state.mouth.side() * (1 - anticipation)));
        } else if (name.startsWith("trunk")) {
            // The segment number is the text after "trunk": "trunk3" gives 3 and a phase lag of 3
            // * 0.65 rad, so the sway travels along the trunk. A name like "trunkTip" would throw
            // NumberFormatException.
            int segment = Integer.parseInt(name.substring(5));
            poseStack.mulPose(Axis.XP.rotation(0.075F * (float) Math.sin(t * 0.07 - segment * 0.65) - anticipation * 0.18F));
            poseStack.mulPose(Axis.ZP.rotation(0.045F * (float) Math.sin(t * 0.05 - segment * 0.5)));
        } else if (name.startsWith("ear")) {
            // Names ending in L turn one way and every other name turns the mirrored way; arms,
            // hands and legs use the same rule.
            float side = name.endsWith("L") ? 1F : -1F;
            poseStack.mulPose(Axis.YP.rotation(side * (0.08F + (float) Math.sin(t * 0.06) * 0.06F)));
        } else if (name.startsWith("arm")) {
            float side = name.endsWith("L") ? 1F : -1F;
            boolean upper = name.contains("upper");
            // Under anticipation, upper arms turn the opposite way to lower arms and further
            // (-0.24 and -0.28 against 0.12 and 0.10), and the idle roll of lower arms runs 2 rad
            // out of phase.
            poseStack.mulPose(Axis.ZP.rotation(side * ((upper ? -0.24F : 0.12F) * anticipation + 0.025F * (float) Math.sin(t * 0.055 + (upper ? 0 : 2)))));
            poseStack.mulPose(Axis.XP.rotation((upper ? -0.28F : 0.10F) * anticipation + 0.025F * (float) Math.sin(t * 0.04)));
        } else if (name.startsWith("hand")) {
            float side = name.endsWith("L") ? 1F : -1F;
            poseStack.mulPose(Axis.YP.rotation(side * (0.04F * (float) Math.sin(t * 0.07) + anticipation * 0.12F)));
        } else if (name.startsWith("leg")) {
            float side = name.endsWith("L") ? 1F : -1F;
            poseStack.mulPose(Axis.XP.rotation(0.10F * (float) Math.sin(t * 0.045 + side)));
        } else if (name.equals("tail")) {
            poseStack.mulPose(Axis.ZP.rotation(0.14F * (float) Math.sin(t * 0.07)));
        }
    }

    private static final class Mesh extends SpiritBodyLayer<State, Model> {
        Mesh(RenderLayerParent<State, Model> parent) { super(parent, TEXTURE); }
        @Override
        protected void draw(PoseStack.Pose pose, VertexConsumer buffer, int light, State state) {
            // A fresh PoseStack seeded with the incoming pose lets transform push and translate
            // without changing the caller's stack.
            PoseStack poses = new PoseStack();
            poses.last().set(pose);
            int overlay = LivingEntityRenderer.getOverlayCoords(state, 0);
            // Each bone is pushed and popped on its own because transform rebuilds the full
            // ancestor chain on every call.
            for (Map.Entry<String, Bone> entry : geometry().entrySet()) {
                poses.pushPose();
                transform(entry.getKey(), poses, state);
                PoseStack.Pose last = poses.last();
                for (Face face : entry.getValue().faces) {
                    // Each face is a quad of four vertices; OR-ing in 0xFF000000 forces full
                    // alpha, so the JSON colour only supplies RGB.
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
     * The reset is queued on the main executor after the barrier, so it happens in the apply stage
     * of the reload rather than during background loading.
     */
    @SubscribeEvent
    public static void reload(AddClientReloadListenersEvent event) {
        // Drop the cached mesh so it is read again after a resource reload
        event.addListener(ValmeTra.id("cursed_elephant_mesh"), (shared, background, barrier, main) ->
                barrier.wait((Void) null).thenRunAsync(() -> { mesh = null; }, main));
    }
}
