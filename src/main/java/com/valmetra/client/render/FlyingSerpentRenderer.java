/*
 * Draws a flying serpent from a bone mesh loaded out of a JSON resource, using a layer instead of
 * the empty baked model. extractRenderState copies the variant, mouth pose, interpolated body and
 * head yaw and a coil counter into State. Mesh.draw walks the bones in the order the JSON lists
 * them. For each bone, transform applies the parent chain and then that bone's own motion, and the
 * bone's base faces and variant detail faces are drawn. The posed matrices are recorded for
 * JointSkin to stitch seams. The mesh, seams and per-variant details live in static caches that
 * fill lazily on first draw and are emptied by a resource-reload listener.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.anim.CombatMovement;
import com.valmetra.entity.FlyingCursedSerpentEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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

/** Flying serpent drawn from a data-driven bone mesh with joint seams and per-variant detail parts. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class FlyingSerpentRenderer extends MobRenderer<FlyingCursedSerpentEntity,
                                                            FlyingSerpentRenderer.State, FlyingSerpentRenderer.Model> {
    private static final Identifier TEXTURE = ValmeTra.id(
                                                                            "textures/entity/flying_cursed_serpent.png");
    /**
     * Bone cache in JSON insertion order; null until geometry() first runs and again after each
     * resource reload.
     */
    private static Map<String, Bone> mesh;
    /**
     * Per-variant detail faces keyed by bone name; variant 0 is never stored because details()
     * returns early for it.
     */
    private static final Map<Integer, Map<String, List<Face>>> DETAILS =
                                                            new java.util.HashMap<>();
    /**
     * Seam data, replaced each time geometry() parses the mesh, so it stays empty until the first
     * draw has loaded the mesh.
     */
    private static List<JointSkin.Sleeve> seams = List.of();

    public FlyingSerpentRenderer(EntityRendererProvider.Context context) {
                                                            // The model bakes no parts, so every visible quad
                                                            // comes from the Mesh layer added below; 0.6 is the
                                                            // shadow radius.
                                                            super(context, new Model(), 0.6F);
                                                            addLayer(new Mesh(this));
    }
    public static final class State extends LivingEntityRenderState {
                                                            public MouthMotion.Pose mouth = MouthMotion.CLOSED;
                                                            /**
                                                             * Ticks since coiling began plus the partial tick,
                                                             * or 0 while not coiling; it drives the attack
                                                             * envelope in transform.
                                                             */
                                                            public float coil;
                                                            public int variant;
    }
    public static final class Model extends EntityModel<State> {
                                                            /**
                                                             * Bakes an empty 16×16 mesh definition, giving the
                                                             * base renderer nothing to draw.
                                                             */
                                                            Model() { super(LayerDefinition.create(
                                                                                        new MeshDefinition(), 16, 16).bakeRoot()); }
    }
    @Override public State createRenderState() { return new State(); }
    @Override public Identifier getTextureLocation(State state) { return TEXTURE; }
    /**
     * LivingEntityRenderer skips its model pass when the render type is null, and
     * shouldRenderLayers keeps the Mesh layer drawing anyway.
     */
    @Override protected RenderType getRenderType(State state, boolean visible, boolean see,
                                                            boolean glow) { return null; }
    @Override protected boolean shouldRenderLayers(State state) { return true; }
    /**
     * Widened by 5 blocks sideways and 1 vertically so the body and tail, which reach past the
     * hitbox, are not culled while still on screen.
     */
    @Override protected AABB getBoundingBoxForCulling(FlyingCursedSerpentEntity e) {
                                                            return e.getBoundingBox().inflate(5.0, 1.0, 5.0); }

    @Override
    public void extractRenderState(FlyingCursedSerpentEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.variant = entity.variant();
        state.mouth = MouthMotion.pose(entity, partialTick);
        state.bodyRot = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        // Head yaw is stored relative to the body and wrapped into a single turn; e.g. body 170
        // and head -170 give -340, which wraps to 20.
        state.yRot = Mth.wrapDegrees(Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) -
                                                            state.bodyRot);
        // Example: coilTicks 5 at partial tick 0.5 gives 5.5, and a coilTicks of 0 always yields 0
        // so the envelope stays closed.
        state.coil = entity.coilTicks() > 0 ? entity.coilTicks() + partialTick : 0;
    }

                                                            /**
                                                             * Four corner positions in blocks, a normal, four UV
                                                             * pairs and an RGB colour whose alpha is forced
                                                             * opaque at draw time.
                                                             */
                                                            private record Face(float[][] v, float[] n, float[][] uv,
        int color) {}
                                                            private record Bone(String parent, float[] pivot, List<Face> faces) {}

    /**
     * Each face object must hold a 4×3 "v" array in pixels (divided by 16 into blocks), a 3-value
     * "n" normal and an int "c". "uv" is optional and defaults every coordinate to 0.5. A null
     * part gives an empty list, and the result is an immutable copy.
     */
    private static List<Face> readFaces(JsonArray part) {
        if (part == null) return List.of();
        List<Face> faces = new ArrayList<>();
        for (JsonElement element : part) {
            JsonObject face = element.getAsJsonObject();
            float[][] v = new float[4][3]; float[][] uv = new float[4][2]; float[] n = new float[3];
            for (int i = 0; i < 4; i++) {
                for (int a = 0; a < 3; a++) v[i][a] = face.getAsJsonArray("v")
                                                            .get(i).getAsJsonArray().get(a).getAsFloat() / 16.0F;
                for (int t = 0; t < 2; t++) uv[i][t] = face.has("uv")
                                                            ? face.getAsJsonArray("uv").get(i).getAsJsonArray().get(t).getAsFloat() : 0.5F;
            }
            for (int a = 0; a < 3; a++) n[a] = face.getAsJsonArray("n").get(a).getAsFloat();
            faces.add(new Face(v, n, uv, face.get("c").getAsInt()));
        }
        return List.copyOf(faces);
    }

                                                            /**
                                                             * Parses the mesh once and returns the cached map
                                                             * afterwards. Each bone needs a "pivot" in pixels,
                                                             * scaled to blocks, and a "parent" that may be JSON
                                                             * null for a root. A bone with no matching entry
                                                             * under "parts" gets no faces, and any read or parse
                                                             * failure becomes an IllegalStateException.
                                                             */
                                                            private static Map<String, Bone> geometry() {
        if (mesh != null) return mesh;
        try (var reader = Minecraft.getInstance().getResourceManager().openAsReader(
                                                                                        ValmeTra.id("meshes/flying_cursed_serpent.json"))) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            LinkedHashMap<String, Bone> bones = new LinkedHashMap<>();
            for (var entry : json.getAsJsonObject("bones").entrySet()) {
                JsonObject b = entry.getValue().getAsJsonObject();
                float[] pivot = new float[3];
                for (int a = 0; a < 3; a++) pivot[a] = b.getAsJsonArray(
                                                                            "pivot").get(a).getAsFloat() / 16.0F;
                JsonElement parent = b.get("parent");
                JsonArray part = json.getAsJsonObject("parts").getAsJsonArray(entry.getKey());
                bones.put(entry.getKey(), new Bone(parent.isJsonNull() ? null : parent.getAsString(),
                                                                                                pivot, readFaces(part)));
            }
            // Seams are read from the same JSON and assigned before the mesh is published, so a
            // non-null mesh always has its seams.
            seams = JointSkin.load(json);
            return mesh = Collections.unmodifiableMap(bones);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load flying serpent mesh", e);
        }
    }
                                                            /**
                                                             * Variant 0 has no details, 1 loads the crested set
                                                             * and every other value loads the armored set. Each
                                                             * file is parsed at most once per reload and then
                                                             * stays in DETAILS.
                                                             */
                                                            private static Map<String, List<Face>> details(int variant) {
        if (variant == 0) return Map.of();
        return DETAILS.computeIfAbsent(variant, v -> {
            String id = v == 1 ? "serpent_crested_details" : "serpent_armored_details";
            try (var reader = Minecraft.getInstance().getResourceManager()
                                                                                        .openAsReader(ValmeTra.id("meshes/" + id + ".json"))) {
                Map<String, List<Face>> result = new java.util.HashMap<>();
                for (var entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet())
                                                                                        result.put(entry.getKey(), readFaces(entry.getValue().getAsJsonArray()));
                return Map.copyOf(result);
            } catch (Exception e) { throw new IllegalStateException("Cannot load " + id, e); }
        });
    }

                                                            /**
                                                             * Recurses to the root first, so ancestors'
                                                             * translations and rotations are already on the
                                                             * stack when this bone adds its pivot. Each pivot
                                                             * therefore acts as an offset from the parent's
                                                             * pose, and a bone's motion also moves all of its
                                                             * descendants.
                                                             */
                                                            private static void transform(String bone, PoseStack pose, State state) {
        var data = geometry().get(bone);
        if (data.parent != null) transform(data.parent, pose, state);
        pose.translate(data.pivot[0], data.pivot[1], data.pivot[2]);
        float age = state.ageInTicks; 
        // Attack envelope: the first factor's argument climbs from 0 at coil 0 to 1 at coil 16,
        // and the second subtracts an eased term whose argument goes from 0 at coil 25 to 1 at
        // coil 36.
        float attack = CombatMovement.ease(state.coil / 16.0F) * (1.0F - CombatMovement.ease((state.coil - 25F) / 11F));
        if (bone.equals("body")) {
            // The body bobs by up to 0.065 blocks, rolls by up to 0.035 rad and pitches by up to
            // 0.12 rad scaled by the attack envelope.
            pose.translate(0.0, Math.sin(age * 0.075) * 0.065, 0.0);
            pose.mulPose(Axis.ZP.rotation((float)Math.sin(age * 0.06) * 0.035F));
            pose.mulPose(Axis.XP.rotation(-0.12F * attack));
        } else if (bone.startsWith("tail")) {
            // Tail bones are named "tail" plus an integer index. Each index delays the sway by
            // 0.55 rad of phase, so the wave travels down the tail. Sway amplitude is 0.16 for
            // variant 1, 0.09 for variant 2 and 0.12 otherwise, plus 0.14 times the attack
            // envelope.
            int index = Integer.parseInt(bone.substring(4)); 
            pose.mulPose(Axis.YP.rotation((float) Math.sin(age * 0.12 - index * 0.55) *
                                                                                                                                                    ((state.variant == 1 ? 0.16F : state.variant == 2 ? 0.09F : 0.12F) + attack * 0.14F)));
            pose.mulPose(Axis.XP.rotation((float) Math.sin(age * 0.09 - index * 0.4) * 0.045F));
        } else if (bone.equals("head")) {
            // The head takes 35% of the head-relative yaw and 30% of the pitch, and tips 15
            // degrees further as the attack envelope rises.
            pose.mulPose(Axis.YP.rotationDegrees(state.yRot * 0.35F)); 
            pose.mulPose(Axis.XP.rotationDegrees(state.xRot * 0.3F - 15F * attack));
        } else if (bone.equals("jaw")) {
            // The jaw has a 0.08 rad resting gap, gapes by up to 0.65 rad with the attack and
            // breathes slightly. The mouth-motion opening and side shift are scaled by 1 − attack,
            // so the attack pose overrides them.
            pose.mulPose(Axis.XP.rotation(0.08F + 0.65F * attack + (float) Math.sin(age * 0.12) * 0.035F +
                                                                                                                                                    0.42F * state.mouth.open() * (1F - attack)));
            pose.mulPose(Axis.YP.rotation(state.mouth.side() * (1F - attack)));
        }
    }
                                                            private static final class Mesh extends SpiritBodyLayer<State, Model> {
                                                            Mesh(RenderLayerParent<State, Model> parent) { super(parent, TEXTURE); }
        @Override protected void draw(PoseStack.Pose base, VertexConsumer consumer, int light, State state) {
            // A fresh stack is seeded with the layer's base matrix, so each push/pop pair per bone
            // restarts from the entity origin.
            PoseStack pose = new PoseStack(); pose.last().set(base);
            int overlay = LivingEntityRenderer.getOverlayCoords(state, 0.0F);
            HashMap<String, PoseStack.Pose> joints = new HashMap<>();
            Map<String, List<Face>> details = FlyingSerpentRenderer.details(state.variant);
            for (var entry : FlyingSerpentRenderer.geometry().entrySet()) {
                pose.pushPose();
                FlyingSerpentRenderer.transform(entry.getKey(), pose, state);
                // A copy is stored because the stack's top entry changes as later bones are pushed
                // and popped.
                PoseStack.Pose posed = pose.last(); joints.put(entry.getKey(), posed.copy());
                drawFaces(entry.getValue().faces, posed, consumer, light, overlay);
                // Detail faces share the bone's pose; bones without details in this variant draw
                // an empty list.
                drawFaces(details.getOrDefault(entry.getKey(), List.of()), posed, consumer, light, overlay);
                pose.popPose();
            }
            // Seams are drawn last because they need the posed matrix of every bone, collected in
            // joints above.
            JointSkin.draw(seams, joints, consumer, light, overlay);
        }
        /**
         * Emits four vertices per face, OR-ing 0xff000000 into the colour so alpha is always full
         * and transforming each normal by the bone pose.
         */
        private static void drawFaces(List<Face> faces, PoseStack.Pose pose, VertexConsumer consumer,
                                                                        int light, int overlay) {
            for (Face sourceFace : faces) for (int i = 0; i < 4; i++) {
                consumer.addVertex(pose, sourceFace.v[i][0], sourceFace.v[i][1],
                                                                                                        sourceFace.v[i][2]).setColor(sourceFace.color | 0xff000000).setUv(
                                                                                                                                        sourceFace.uv[i][0], sourceFace.uv[i][1]).setOverlay(overlay).setLight(light)
                    .setNormal(pose, sourceFace.n[0], sourceFace.n[1], sourceFace.n[2]);
            }
        }
    }
                                                            @SubscribeEvent
                                                            public static void reload(AddClientReloadListenersEvent ev) {
                                                            // Nothing is prepared off-thread. After the barrier,
                                                            // the caches are cleared on the apply executor, so
                                                            // the next draw reparses the mesh, seams and details
                                                            // from the reloaded resources.
                                                            ev.addListener(ValmeTra.id("flying_serpent_mesh"), (shared, prepare, barrier, apply) ->
                                                            barrier.wait(null).thenRunAsync(() ->
                                                            { mesh = null; DETAILS.clear(); }, apply));
    }
}
