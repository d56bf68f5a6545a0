/*
 * Loads a quad mesh from a JSON resource the first time it is needed, then draws it with animation
 * driven by a fractional tick age. geometry caches the parts in file order, and reload drops the
 * cache so the next call reads the resource again. draw walks every part and sways all parts
 * except body about a shared pivot. It also squashes eye quads toward a lid line using blink,
 * stretches the mouth, and emits only faces whose material matches the requested pass.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Loads the inventory spirit mesh from a JSON resource and draws it with an idle sway,
 * eye blinking and mouth motion.
 */
public final class InventorySpiritModel {
    /** One quad of the mesh: four corners with positions, normals and UVs. */
    private record Face(float[][] v, float[][] n, float[][] uv, float[] lid,
            int color, int material) {}
    /**
     * Null until the first successful load, and null again after reload.
     */
    private static Map<String, List<Face>> model;
    public static void reload() { model = null; }

    /**
     * Reads four corners of components floats each from key, multiplying every value by scale.
     */
    private static float[][] array(JsonObject object, String key, int components, float scale) {
        float[][] result = new float[4][components];
        JsonArray source = object.getAsJsonArray(key);
        for (int vertex = 0; vertex < 4; vertex++)
            for (int axis = 0; axis < components; axis++)
                result[vertex][axis] = source.get(vertex).getAsJsonArray().get(axis).getAsFloat() * scale;
        return result;
    }

    private static Map<String, List<Face>> geometry() {
        if (model != null) return model;
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .openAsReader(ValmeTra.id("meshes/inventory_spirit.json"))) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // Only format 2 is accepted, and any other value fails the load.
            if (root.get("format").getAsInt() != 2) throw new IllegalStateException("Unsupported spirit mesh");
            // LinkedHashMap keeps the parts in file order, which is the order draw emits them.
            LinkedHashMap<String, List<Face>> loaded = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> part : root.getAsJsonObject("parts").entrySet()) {
                ArrayList<Face> quads = new ArrayList<>();
                for (JsonElement element : part.getValue().getAsJsonArray()) {
                    JsonObject face = element.getAsJsonObject();
                    float[] lid = new float[4];
                    for (int axis = 0; axis < 4; axis++)
                        lid[axis] = face.getAsJsonArray("lid").get(axis).getAsFloat();
                    // Positions are multiplied by 0.0625, so 16 file units become 1; normals and
                    // UVs are kept as they are, and the colour is forced fully opaque.
                    quads.add(new Face(array(face, "v", 3, 0.0625f), array(face, "ns", 3, 1f),
                            array(face, "uv", 2, 1f), lid, 0xFF000000 | face.get("c").getAsInt(),
                            face.get("m").getAsInt()));
                }
                loaded.put(part.getKey(), List.copyOf(quads));
            }
            model = loaded;
            return model;
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot load Inventory Curse model", failure);
        }
    }
    public static int faceCount() {
        return geometry().values().stream().mapToInt(List::size).sum();
    }

    public static float blink(float age, boolean leftEye) {
        // Blinks repeat every 136 ticks, with the right eye 1.1 ticks later in the cycle than the
        // left; for example, age 26 gives the left eye time 26 and the right eye time 27.1.
        float time = (age + (leftEye ? 0f : 1.1f)) % 136f;
        if (time < 22f || time > 30f) return 0f;
        // Sine squared over the 8-tick window rises from 0 at time 22 to 1 at 26 and falls back to
        // 0 at 30; negative ages leave negative remainders and so never blink.
        float amount = (float) Math.sin((time - 22f) * Math.PI / 8.0);
        return amount * amount;
    }
    public static void draw(VertexConsumer vertices, PoseStack pose, int light, float age,
            boolean asEquipment, int pass) {
        pose.pushPose();
        // Item rendering scales the mesh to 66% and lowers it, while equipment draws at full size.
        if (!asEquipment) { pose.scale(.66f, .66f, .66f); pose.translate(0, -0.30, 0); }
        // A slow vertical bob of at most 0.004 units.
        pose.translate(0, -Math.sin(age * .045) * .004, 0);
        for (Map.Entry<String, List<Face>> entry : geometry().entrySet()) {
            String part = entry.getKey();
            boolean left = part.endsWith("left"), eye = part.startsWith("eye_");
            float blink = blink(age, left);
            float lidY = -0.390625f;
            pose.pushPose();
            // Every part except body sways a few degrees about a fixed pivot by translating to it,
            // rotating, and translating back.
            if (!part.equals("body")) {
                pose.translate(.38125, -.09375, -.015625);
                pose.mulPose(Axis.YP.rotationDegrees((float)Math.sin(age * .026) * 2.2f));
                pose.mulPose(Axis.XP.rotationDegrees((float)Math.sin(age * .038) * 1.4f));
                pose.translate(-.38125, .09375, .015625);
            }
            PoseStack.Pose current = pose.last();
            for (Face face : entry.getValue()) {
                // Each call emits only one material, chosen by the caller through pass.
                if (face.material() != pass) continue;
                for (int corner = 0; corner < 4; corner++) {
                    float x = face.v()[corner][0], y = face.v()[corner][1], z = face.v()[corner][2];
                    // Eye vertices are pulled toward lidY, and at full blink their distance from
                    // it shrinks to 4%.
                    if (eye) y = lidY + (y - lidY) * (1f - .96f * blink);
                    // The mouth stretches vertically about y = -0.20625 by up to 3.5%, on the same
                    // period as the bob.
                    if (part.equals("mouth")) y = -.20625f + (y + .20625f)
                            * (1f + .035f * (float)Math.sin(age * .045));
                    vertices.addVertex(current, x, y, z).setColor(face.color())
                            .setUv(face.uv()[corner][0], face.uv()[corner][1]).setLight(light)
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setNormal(current, face.n()[corner][0], face.n()[corner][1],
                                    face.n()[corner][2]);
                }
            }
            pose.popPose();
        }
        pose.popPose();
    }
}
