/*
 * Entity model for six shikigami kinds whose bone tree comes from JSON meshes: geometry loads and
 * caches meshes/<name>.json, layer turns the bones' pivots into a part tree with no cubes, and the
 * constructor indexes each bone name to its ModelPart and to its chain of parts from the root.
 * setupAnim resets every part, then applies a per-kind animation and finally a shared lean for
 * emerging and recall; transform replays a bone's chain onto a pose stack. Both layer and the
 * constructor walk the bones object in order and look up the parent's entry already built, so each
 * parent must be listed before its children. CACHE is shared by all instances and cleared,
 * together with the tiger and elephant caches, by reload.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

public final class ShikigamiModel extends EntityModel<ShikigamiRenderer.State> {
    public record Eye(float pivot, int lidColor) {
    }

    /** One mesh quad: four corners, a face normal, colour and an optional eyelid. */
    public record Face(float[][] vertices, float[] normal, int color, Eye eye) {
        /**
         * Moves the corner toward the eyelid pivot by at most 90%, so a fully closed blink leaves
         * a sliver; with blink 0.5 it travels 45% of the way.
         */
        float eyeHeight(float y, float blink) {
            return eye == null || blink == 0 ? y : Mth.lerp(blink * 0.9F, y, eye.pivot());
        }

        int eyeColor(float blink) {
            // Squaring the blink makes the colour lag the lid movement: at blink 0.5 the colour is
            // only 25% toward the lid colour.
            return eye == null || blink == 0 ? color : ARGB.srgbLerp(blink * blink, color, eye.lidColor());
        }
    }

    /** Eyelid closure (0..1) of a periodic blink staggered per entity; no blinking before age 32. */
    public static float blink(float age, int id) {
        if (age < 32) {
            return 0;
        }
        int hash = id * -1640531527;
        hash = Integer.rotateLeft(hash, 13);
        // Each id gets its own period between 90 and 153 ticks and its own starting offset within
        // that period, so neighbouring entities do not blink together.
        int cycle = 90 + Math.floorMod(hash, 64);
        float phase = (age - 32 + Math.floorMod(hash >>> 8, cycle)) % cycle;
        if (phase >= 5.5F) {
            return 0;
        }
        // Closes over 1.65 ticks and reopens over 2.75; the ramps cross above 1, so after clamping
        // the eye stays fully shut for phase 1.65 to 2.75, and phase 0.825 gives 0.5 before
        // smoothing.
        float envelope = Math.min(phase / 1.65F, (5.5F - phase) / 2.75F);
        return OrbMath.smootherstep(Math.clamp(envelope, 0.0F, 1.0F));
    }

    public record Geometry(JsonObject bones, Map<String, List<Face>> parts) {
    }

    private static final Map<String, Geometry> CACHE = new HashMap<>();

    private final Map<String, ModelPart> bones = new LinkedHashMap<>();
    private final Map<String, List<ModelPart>> paths = new HashMap<>();
    private final boolean toad;
    private final int kind;

    public static String name(int kind) {
        return switch (kind) {
            case 1 -> "shadow_toad";
            case 2 -> "nue";
            case 3 -> "shadow_rabbit";
            case 4 -> "tiger_funeral";
            case 5 -> "max_elephant";
            default -> "divine_dog_black";
        };
    }

    public ShikigamiModel(ModelPart root, int kind) {
        super(root);
        this.kind = kind;
        toad = kind == 1;
        Geometry data = geometry(name(kind));
        // The parent's route is copied and extended, and List.copyOf freezes each stored path, so
        // appending for a child never changes the parent's list.
        for (Map.Entry<String, JsonElement> entry : data.bones.entrySet()) {
            String name = entry.getKey();
            JsonElement parent = entry.getValue().getAsJsonObject().get("parent");
            List<ModelPart> route = new ArrayList<>();
            if (!parent.isJsonNull()) {
                route.addAll(paths.get(parent.getAsString()));
            }
            // A bone with no parent is looked up under the root; otherwise under the last part of
            // its parent's route.
            ModelPart part = (route.isEmpty() ? root : route.getLast()).getChild(name);
            route.add(part);
            paths.put(name, List.copyOf(route));
            bones.put(name, part);
        }
    }

    /** Loads the mesh meshes/&lt;name&gt;.json once and caches it per name. */
    public static Geometry geometry(String name) {
        // A failed load throws out of computeIfAbsent, so nothing is cached for that name and the
        // next call tries again.
        return CACHE.computeIfAbsent(name, key -> {
            try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                    .openAsReader(ValmeTra.id("meshes/" + key + ".json"))) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                Map<String, List<Face>> parts = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> part : json.getAsJsonObject("parts").entrySet()) {
                    List<Face> faces = new ArrayList<>();
                    for (JsonElement element : part.getValue().getAsJsonArray()) {
                        JsonObject face = element.getAsJsonObject();
                        float[][] vertices = new float[4][3];
                        float[] normal = new float[3];
                        for (int vertex = 0; vertex < 4; vertex++) {
                            for (int axis = 0; axis < 3; axis++) {
                                // Coordinates are divided by 16 to turn model pixels into block
                                // units; normals are left unscaled.
                                vertices[vertex][axis] = face.getAsJsonArray("v").get(vertex).getAsJsonArray()
                                        .get(axis).getAsFloat() / 16.0F;
                            }
                        }
                        for (int axis = 0; axis < 3; axis++) {
                            normal[axis] = face.getAsJsonArray("n").get(axis).getAsFloat();
                        }
                        JsonArray eye = face.getAsJsonArray("eye");
                        faces.add(new Face(vertices, normal, face.get("c").getAsInt(),
                                eye == null ? null : new Eye(eye.get(0).getAsFloat() / 16.0F, eye.get(1).getAsInt())));
                    }
                    parts.put(part.getKey(), List.copyOf(faces));
                }
                return new Geometry(json.getAsJsonObject("bones"), Map.copyOf(parts));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot load Ten Shadows mesh " + key, e);
            }
        });
    }

    /**
     * Drops all cached meshes, so the next geometry call reads the JSON files again.
     */
    public static void reload() {
        CACHE.clear();
        TigerAnimations.reload();
        ElephantAnimations.reload();
    }

    public static LayerDefinition layer(int kind) {
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> parts = new HashMap<>();
        Geometry data = geometry(name(kind));
        for (Map.Entry<String, JsonElement> entry : data.bones.entrySet()) {
            JsonObject bone = entry.getValue().getAsJsonObject();
            JsonElement parent = bone.get("parent");
            JsonArray pivot = bone.getAsJsonArray("pivot");
            // Parts carry only their pivot offset, and the parent must already be in parts for its
            // child to attach.
            parts.put(entry.getKey(), (parent.isJsonNull() ? mesh.getRoot() : parts.get(parent.getAsString()))
                    .addOrReplaceChild(entry.getKey(), CubeListBuilder.create(),
                            PartPose.offset(pivot.get(0).getAsFloat(), pivot.get(1).getAsFloat(),
                                    pivot.get(2).getAsFloat())));
        }
        return LayerDefinition.create(mesh, 16, 16);
    }

    /** Applies the transforms of a bone and all of its parents to the given pose stack. */
    public void transform(String name, PoseStack pose) {
        for (ModelPart part : paths.get(name)) {
            part.translateAndRotate(pose);
        }
    }

    @Override
    public void setupAnim(ShikigamiRenderer.State state) {
        super.setupAnim(state);
        // Many steps below add to the current value with +=, so poses are reset first; without
        // this they would accumulate from frame to frame.
        root().getAllParts().forEach(ModelPart::resetPose);
        float age = state.ageInTicks;
        // 0 until age 28 and 1 from age 36, so walking motion blends in only after the shikigami
        // has risen.
        float rise = OrbMath.smootherstep(Math.clamp((age - 28) / 8.0F, 0, 1));
        // For example, a walk speed of 0.3 gives a stride of 0.6 once fully risen; it is capped at
        // 1.
        float stride = Math.min(1.0F, state.walkAnimationSpeed * 2.0F) * rise;
        float amplitude = state.walkAnimationPos * (toad ? 1.5F : 0.85F);
        ModelPart body = bones.get("body");
        ModelPart head = bones.get("head");
        ModelPart jaw = bones.get("jaw");
        ModelPart tail = bones.get("tail");
        // The head follows 70% of the look yaw and 50% of the pitch.
        head.yRot = state.yRot * Mth.DEG_TO_RAD * 0.7F;
        head.xRot = state.xRot * Mth.DEG_TO_RAD * 0.5F;
        body.y += (float) Math.sin(age * 0.1) * 0.13F;

        if (kind == 5) {
            // While in the water pose the elephant's head ignores the look direction before its
            // own animation runs.
            if (state.waterPose > 0.001) {
                head.yRot = 0.0F;
                head.xRot = 0.0F;
            }
            ElephantAnimations.apply(bones, state);
        } else if (kind == 4) {
            TigerAnimations.apply(bones, state);
        } else if (kind == 2) {
            // Nue: hovering bob with flapping wings and wingtips.
            body.y += Mth.sin(age * 0.10F) * 0.9F;
            body.xRot = 0.08F + Mth.sin(age * 0.10F) * 0.025F;
            float flap = Mth.sin(age * 0.28F + state.entityPhase * 0.17F) * 0.84F;
            for (String side : new String[]{"left", "right"}) {
                float sign = side.equals("left") ? 1 : -1;
                bones.get(side + "_wing").zRot = sign * (0.06F + flap);
                bones.get(side + "_wingtip").zRot = sign * (0.10F
                        + Mth.sin(age * 0.28F + state.entityPhase * 0.17F - 0.65F) * 0.34F);
                bones.get(side + "_wing").xRot = Mth.cos(age * 0.28F + state.entityPhase * 0.17F) * 0.12F;
                bones.get(side + "_claw").xRot = 0.30F + Mth.sin(age * 0.10F) * 0.08F;
            }
            tail.xRot = Mth.sin(age * 0.13F) * 0.10F;
            // The jaw drops by 0.2 while a cast is active, with a slight idle movement on top.
            jaw.xRot = -0.20F * (state.cast > 0 ? 1 : 0) - Mth.sin(age * 0.09F) * 0.025F;
        } else if (kind == 3) {
            // Rabbit: hopping body, ears and legs while moving or airborne.
            float hop = Math.abs(Mth.sin(age * 0.32F + state.entityPhase));
            // While airborne the rabbit keeps at least 0.8 activity, so it still hops in the air
            // when not walking.
            float activity = Math.max(stride, state.airborne ? 0.8F : 0);
            body.xRot = -hop * activity * 0.16F;
            head.xRot += hop * activity * 0.12F;
            bones.get("left_ear").xRot = 0.08F + Mth.sin(age * 0.13F) * 0.08F + hop * activity * 0.18F;
            bones.get("right_ear").xRot = 0.12F + Mth.sin(age * 0.13F + 0.6F) * 0.07F + hop * activity * 0.20F;
            for (String side : new String[]{"left", "right"}) {
                bones.get(side + "_hind").xRot = hop * activity * 0.65F;
                bones.get(side + "_front").xRot = -hop * activity * 0.40F;
            }
            tail.yRot = Mth.sin(age * 0.17F) * 0.10F;
        } else if (toad) {
            // Toad: the body sags with each stride and the jaw opens with the tongue.
            body.y -= Math.abs(Mth.sin(amplitude)) * stride * 1.6F;
            body.xRot = Mth.cos(amplitude) * stride * 0.06F;
            head.xRot += Mth.sin(age * 0.09F) * 0.02F;
            jaw.xRot = -0.42F * state.tongueReach;
            // A strike adds a forward lean of head and body in proportion to tongue reach.
            if (state.tongueStrike) {
                head.xRot -= state.tongueReach * 0.08F;
                body.xRot -= state.tongueReach * 0.06F;
            }
            for (String side : new String[]{"left", "right"}) {
                bones.get(side + "_hind").xRot = Mth.cos(amplitude) * stride * 0.55F;
                bones.get(side + "_front").xRot = -Mth.cos(amplitude) * stride * 0.25F;
            }
        } else {
            float sit = state.sit;
            body.y += 3.5F * sit;
            body.xRot = -0.32F * sit;
            head.xRot += 0.22F * sit + Mth.sin(age * 0.07F) * 0.015F;
            // Tail wags wider at rest than while walking
            float wag = (0.18F + 0.15F * (1 - stride)) * Mth.sin(age * 0.13F);
            tail.yRot = wag;
            bones.get("tail").xRot = -0.16F - sit * 0.4F;
            bones.get("tail_tip").yRot = Mth.sin(age * 0.13F - 0.7F) * 0.2F;
            String[] legs = {"left_front", "right_front", "right_hind", "left_hind"};
            for (int i = 0; i < legs.length; i++) {
                ModelPart leg = bones.get(legs[i]);
                // Legs 0 and 2 (left front, right hind) share one phase and legs 1 and 3 the
                // opposite one, giving a diagonal gait; sitting fades the gait out and folds the
                // hind legs back and the front legs slightly forward.
                leg.xRot = Mth.cos(amplitude + (i % 2) * Mth.PI) * stride * 0.7F * (1 - sit)
                        + (i >= 2 ? -1.1F : 0.18F) * sit;
                if (i >= 2) {
                    leg.y += 2.0F * sit;
                }
            }
            // Bite: the jaw opens and the head lunges forward over 14 ticks
            float lunge = state.bite <= 0 ? 0 : Mth.sin(Math.clamp((14 - state.bite) / 14.0F, 0, 1) * Mth.PI);
            jaw.xRot = -lunge * 0.5F;
            head.xRot -= lunge * 0.12F;
            body.z -= lunge * 0.65F;
        }

        // Lean while emerging and while being recalled.
        float emergence = ShadowTransition.progress(state.ageInTicks);
        // Peaks at emergence 0.5 and is 0 at its start and end.
        float precast = Mth.sin(emergence * Mth.PI);
        float recall = Mth.sin(OrbMath.smootherstep((state.recall - 0.08F) / 0.85F) * Mth.PI);
        body.xRot += precast * (kind == 2 ? -0.18F : kind == 3 ? -0.30F : -0.22F)
                + recall * (kind == 2 ? 0.18F : 0.30F);
        if (toad) {
            for (String side : new String[]{"left", "right"}) {
                ModelPart wing = bones.get(side + "_wing");
                // The wing swing is applied only if the toad mesh has bones with these names.
                if (wing != null) {
                    wing.zRot = (side.equals("left") ? 1 : -1)
                            * (0.10F + Mth.sin(age * 0.16F) * 0.13F + precast * 0.35F);
                }
            }
        }
        if (kind == 0 || kind == 4) {
            // shift starts only at emergence 0.12, so the right front leg rises after the left,
            // and the body roll of 0.11 * (precast - shift) tips toward whichever leg leads.
            float shift = Mth.sin(OrbMath.smoothstep(0.12F, 1.0F, emergence) * Mth.PI);
            bones.get("left_front").xRot -= precast * 0.70F + recall * 0.25F;
            bones.get("right_front").xRot -= shift * 0.66F + recall * 0.24F;
            body.zRot += 0.11F * (precast - shift);
        }
        if (kind == 2) {
            // Wings stay fully folded until emergence 0.15 and open by 0.85; during recall they
            // fold again by whichever amount is larger, overriding the flap set above.
            float folded = Math.max(1 - OrbMath.smootherstep((emergence - 0.15F) / 0.70F), recall);
            for (String side : new String[]{"left", "right"}) {
                float sign = side.equals("left") ? 1 : -1;
                ModelPart wing = bones.get(side + "_wing");
                ModelPart tip = bones.get(side + "_wingtip");
                wing.zRot = Mth.lerp(folded, wing.zRot, sign * 1.02F);
                tip.zRot = Mth.lerp(folded, tip.zRot, sign * 0.74F);
            }
        }
    }

}
