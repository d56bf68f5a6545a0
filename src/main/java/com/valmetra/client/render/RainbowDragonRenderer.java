/*
 * Draws the rainbow dragon by posing a bone hierarchy read from a JSON mesh resource and writing
 * every quad from a render layer, because the base model has no parts. extractRenderState copies
 * interpolated rotations, mouth pose and coil progress into State. The Mesh layer then walks the
 * cached bones, composes each bone's pose with transform, writes its faces and passes the per-bone
 * poses to JointSkin for the seams. The bone map and seam list are static and filled lazily by
 * geometry(). A client reload listener clears the map so the next draw parses the resource again.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.anim.CombatMovement;
import com.valmetra.entity.RainbowDragonEntity;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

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
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

/**
 * Renders the rainbow dragon from a JSON bone mesh with explicit vertices, normals and colors.
 * Culling uses an inflated bounding box so the long body is not culled early.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class RainbowDragonRenderer
        extends MobRenderer<RainbowDragonEntity, RainbowDragonRenderer.State, RainbowDragonRenderer.Model> {
    /** Empty model; the mesh itself is drawn by the {@link Mesh} layer. */
    public static final class Model extends EntityModel<State> {
        /**
         * Bakes an empty 16x16 mesh so the superclass has a root part; it contributes no geometry
         * of its own.
         */
        Model() { super(LayerDefinition.create(new MeshDefinition(), 16, 16).bakeRoot()); }
    }

    /** Captured once during extraction. */
    public static final class State extends LivingEntityRenderState {
        public MouthMotion.Pose mouth = MouthMotion.CLOSED;

        /** Coil ticks plus partial tick; zero when not coiling. */
        public float coil;
    }

    /**
     * Each face is a quad: v holds four xyz corners in block units, n one normal shared by all
     * four, uv four texture coordinates, and color an RGB value whose alpha is forced to opaque
     * when drawn.
     */
    private record Face(float[][] v, float[] n, float[][] uv, int color) {}

    /**
     * parent is null for a root bone; pivot is already divided by 16, so it is in block units.
     */
    private record Bone(String parent, float[] pivot, List<Face> faces) {}

    private static final Identifier TEXTURE =
            ValmeTra.id("textures/entity/rainbow_dragon.png");
    /**
     * Null means not loaded yet or cleared by a reload; geometry() fills it on first use.
     */
    private static Map<String, Bone> mesh;
    /**
     * Replaced only inside geometry(), in the same load that sets mesh, so the seams match the
     * current bones.
     */
    private static List<JointSkin.Sleeve> seams = List.of();

    public RainbowDragonRenderer(EntityRendererProvider.Context context) {
        super(context, new Model(), 1.0F);
        addLayer(new Mesh(this));
    }

    @Override public State createRenderState() { return new State(); }
    @Override public Identifier getTextureLocation(State state) { return TEXTURE; }

    // No render type for the empty base model; the mesh layer draws everything.
    @Override protected RenderType getRenderType(State state, boolean solid, boolean translucent, boolean glow) {
        return null;
    }
    @Override protected boolean shouldRenderLayers(State state) { return true; }

    @Override
    protected AABB getBoundingBoxForCulling(RainbowDragonEntity dragon) {
        // Grows the box by 8 blocks on each horizontal side and 3 vertically, so the body and tail
        // that reach past the hitbox stay visible near the screen edge.
        return dragon.getBoundingBox().inflate(8.0D, 3.0D, 8.0D);
    }

    @Override
    public void extractRenderState(RainbowDragonEntity dragon, State state, float partialTick) {
        super.extractRenderState(dragon, state, partialTick);
        state.mouth = MouthMotion.pose(dragon, partialTick);
        // Interpolates the body yaw across the wrap point, so going from 179 to -179 degrees stays
        // a small step.
        state.bodyRot = Mth.rotLerp(partialTick, dragon.yRotO, dragon.getYRot());

        // Bone animations consume yRot as a signed head-minus-body angle.
        state.yRot = Mth.wrapDegrees(Mth.rotLerp(partialTick, dragon.yHeadRotO, dragon.yHeadRot)
                - state.bodyRot);
        // Adding partialTick only while coiling keeps the timer smooth between ticks, and the
        // value stays exactly 0 when idle. For example, 5 coil ticks at partial 0.4 gives 5.4.
        state.coil = dragon.coilTicks() > 0 ? dragon.coilTicks() + partialTick : 0.0F;
    }

    private static Map<String, Bone> geometry() {
        // The first caller parses the file. Later calls return the cached unmodifiable map until
        // the reload listener nulls it.
        if (mesh != null) return mesh;
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .openAsReader(ValmeTra.id("meshes/rainbow_dragon.json"))) {
            JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
            // A LinkedHashMap keeps the JSON order of the bones, which is the order the Mesh layer
            // draws them in.
            Map<String, Bone> out = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry :
                    data.getAsJsonObject("bones").entrySet()) {
                JsonObject bone = entry.getValue().getAsJsonObject();
                float[] pivot = new float[3];
                for (int i = 0; i < 3; ++i) {
                    // JSON pivots are in model pixels; dividing by 16 turns them into blocks, so 8
                    // becomes 0.5.
                    pivot[i] = bone.getAsJsonArray("pivot").get(i).getAsFloat() / 16.0F;
                }

                List<Face> faces = new ArrayList<>();
                // Faces are listed per bone name under "parts". A bone with no entry there keeps
                // an empty face list and only supplies a pivot to its children.
                JsonArray part = data.getAsJsonObject("parts").getAsJsonArray(entry.getKey());
                if (part != null) for (JsonElement item : part) {
                    JsonObject face = item.getAsJsonObject();
                    float[][] v = new float[4][3];
                    float[] n = new float[3];
                    float[][] uv = new float[4][2];
                    // Faces without UVs sample the texture centre.
                    for (int i = 0; i < 4; ++i) for (int j = 0; j < 2; ++j) {
                        // The "uv" check runs for each coordinate, so a face either has all four
                        // UV pairs read from JSON or all set to 0.5.
                        uv[i][j] = face.has("uv") ? face.getAsJsonArray("uv").get(i)
                                .getAsJsonArray().get(j).getAsFloat() : 0.5F;
                    }
                    for (int i = 0; i < 4; ++i) for (int j = 0; j < 3; ++j) {
                        v[i][j] = face.getAsJsonArray("v").get(i).getAsJsonArray().get(j)
                                .getAsFloat() / 16.0F;
                    }
                    // Normals are not divided by 16: they are directions, not positions.
                    for (int j = 0; j < 3; ++j) n[j] = face.getAsJsonArray("n").get(j).getAsFloat();
                    faces.add(new Face(v, n, uv, face.get("c").getAsInt()));
                }
                out.put(entry.getKey(), new Bone(
                        bone.get("parent").isJsonNull() ? null : bone.get("parent").getAsString(),
                        pivot, List.copyOf(faces)));
            }
            seams = JointSkin.load(data);
            // Assigning mesh only after every bone and the seams have parsed means a failed parse
            // leaves it null, so the next call tries again.
            return mesh = Collections.unmodifiableMap(out);
        } catch (Exception e) {
            // Any parse or lookup failure, such as a missing key or a bad array index, is rethrown
            // as one unchecked error with the cause attached.
            throw new IllegalStateException("Cannot load rainbow dragon mesh", e);
        }
    }

    /**
     * Applies a bone's full pose to the stack. Ancestors are transformed first by recursion, so
     * each bone's own rotations act inside its parent's frame. The bone's pivot translation comes
     * before its own rotations.
     */
    private static void transform(String id, PoseStack pose, State state) {
        Bone bone = geometry().get(id);
        if (bone.parent != null) transform(bone.parent, pose, state);
        pose.translate(bone.pivot[0], bone.pivot[1], bone.pivot[2]);

        float age = state.ageInTicks;
        float coil = state.coil / 16.0F;
        // Blends coil into a hold weight. The first factor's input reaches 1 at 16 coil ticks. The
        // second factor's input runs from 0 to 1 between 25 and 36 ticks, so hold rises early and
        // falls off late. With coil 0 both inputs are at or below zero.
        float hold = CombatMovement.ease(coil)
                * (1.0F - CombatMovement.ease((state.coil - 25.0F) / 11.0F));
        if (id.equals("body")) {
            pose.translate(0.0D, Math.sin(age * 0.075D) * 0.065D, 0.0D);
            pose.mulPose(Axis.ZP.rotation((float) Math.sin(age * 0.06D) * 0.035F));
            pose.mulPose(Axis.XP.rotation(-0.12F * hold));
        } else if (id.startsWith("tail")) {
            // The digits after "tail" give the segment index: "tail3" gives 3, so each segment's
            // sway phase lags by 0.55 radians more than the one before it.
            int index = Integer.parseInt(id.substring(4));
            pose.mulPose(Axis.YP.rotation((float) Math.sin(index * 0.38F) * 0.13F
                    + (float) Math.sin(age * 0.085D - index * 0.55D) * (0.16F + hold * 0.09F)));
            pose.mulPose(Axis.XP.rotation((float) Math.sin(age * 0.065D - index * 0.4D) * 0.06F));
        } else if (id.equals("head")) {
            // Only 35% of the head-minus-body yaw and 30% of the pitch go into the head bone;
            // while coiled, the head also tips 15 degrees times hold.
            pose.mulPose(Axis.YP.rotationDegrees(state.yRot * 0.35F));
            pose.mulPose(Axis.XP.rotationDegrees(state.xRot * 0.3F
                    - 15.0F * hold));
        } else if (id.startsWith("whisker")) {
            // Bone names ending in "L" get +1 and all others -1, which mirrors the sway between
            // left and right.
            float side = id.endsWith("L") ? 1.0F : -1.0F;
            pose.mulPose(Axis.YP.rotation(side * (float) Math.sin(age * 0.065D) * 0.08F));
            pose.mulPose(Axis.XP.rotation((float) Math.sin(age * 0.07D + side) * 0.05F));
        } else if (id.contains("Leg")) {
            float side = id.endsWith("L") ? 1.0F : -1.0F;
            pose.mulPose(Axis.XP.rotation(0.15F * (float) Math.sin(age * 0.075D + side)));
            pose.mulPose(Axis.ZP.rotation(side * (-0.14F + 0.06F * (float) Math.sin(age * 0.06D))));
        } else if (id.contains("Foot")) {
            pose.mulPose(Axis.XP.rotation(-0.2F + 0.1F * (float) Math.sin(age * 0.075D)));
        } else if (id.equals("jaw")) {
            // At full hold the jaw opens a fixed 0.65 radians, and the mouth pose's opening and
            // side turn are scaled by (1 - hold), so coiling overrides them.
            pose.mulPose(Axis.XP.rotation(0.08F + 0.65F * hold
                    + (float) Math.sin(age * 0.12D) * 0.035F
                    + 0.42F * state.mouth.open() * (1.0F - hold)));
            pose.mulPose(Axis.YP.rotation(state.mouth.side() * (1.0F - hold)));
        }
    }

    private static final class Mesh extends SpiritBodyLayer<State, Model> {
        Mesh(RenderLayerParent<State, Model> parent) { super(parent, TEXTURE); }

        @Override
        protected void draw(PoseStack.Pose pose, VertexConsumer consumer, int light, State state) {
            // A fresh stack seeded with the layer's pose lets each bone push and pop from the same
            // base.
            PoseStack local = new PoseStack();
            local.last().set(pose);
            int overlay = LivingEntityRenderer.getOverlayCoords(state, 0.0F);
            Map<String, PoseStack.Pose> resolved = new HashMap<>();
            for (Map.Entry<String, Bone> item : geometry().entrySet()) {
                local.pushPose();
                // Every bone rebuilds its whole ancestor chain from the base, so drawing order
                // does not have to follow the hierarchy.
                transform(item.getKey(), local, state);
                PoseStack.Pose transformed = local.last();
                // The pose is copied because popPose reuses that stack entry for the next bone.
                resolved.put(item.getKey(), transformed.copy());
                for (Face face : item.getValue().faces) {
                    for (int i = 0; i < 4; ++i) {
                        // The normal goes through the same pose as the vertices, so lighting
                        // follows the bone's rotation.
                        consumer.addVertex(transformed, face.v[i][0], face.v[i][1], face.v[i][2])
                                .setColor(face.color | 0xFF000000)
                                .setUv(face.uv[i][0], face.uv[i][1])
                                .setOverlay(overlay)
                                .setLight(light)
                                .setNormal(transformed, face.n[0], face.n[1], face.n[2]);
                    }
                }
                local.popPose();
            }
            // Seams are drawn after all bones, when the resolved map holds every bone's final
            // pose.
            JointSkin.draw(seams, resolved, consumer, light, overlay);
        }
    }

    @SubscribeEvent
    public static void reload(AddClientReloadListenersEvent event) {
        // Waits on the barrier with nothing to prepare, then clears the cached mesh on the apply
        // executor. The next frame reloads from the new resources.
        event.addListener(ValmeTra.id("rainbow_dragon_mesh"),
                (PreparableReloadListener.SharedState shared,
                 Executor prepare,
                 PreparableReloadListener.PreparationBarrier barrier,
                 Executor apply) -> barrier.wait((Void) null)
                        .thenRunAsync(() -> mesh = null, apply));
    }
}
