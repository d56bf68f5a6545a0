/*
 * Loads a JSON mesh resource into a cache of bones keyed by slash-separated path, then builds
 * ModelPart trees from that cache. geometry() parses each bone's four-vertex faces, packs them
 * with MahoragaSculpt.pack and stores an immutable map. The client reload listener clears the
 * cache in its apply stage, so the next request rereads the file. part() attaches as children
 * every bone whose parent path equals the requested name, with "" as the root. The "wheel" bone is
 * swapped for the standalone wheel, and under "body/head" the jaw pieces are regrouped.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class MahoragaBlockbench {
    /**
     * Null until the first geometry() call, and null again after each resource reload.
     */
    private static Map<String, Bone> mesh;

    private record Bone(float[] position, float[] rotation, List<ModelPart.Cube> cubes) {
    }

    @SubscribeEvent
    public static void reload(AddClientReloadListenersEvent e) {
        // Nothing is prepared; after the barrier the cache is dropped on the apply executor.
        e.addListener(ValmeTra.id("mahoraga_cubic"),
                (shared, prep, barrier, apply) -> barrier.wait(null)
                        .thenRunAsync(() -> mesh = null, apply));
    }

    /**
     * Reads exactly the first three elements; a shorter array throws, and geometry() wraps that as
     * a load failure.
     */
    private static float[] vector(JsonArray a) {
        return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
    }

    private static Map<String, Bone> geometry() {
        if (mesh != null) return mesh;
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .openAsReader(ValmeTra.id("meshes/mahoraga_cubic.json"))) {
            LinkedHashMap<String, Bone> out = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                JsonObject b = e.getValue().getAsJsonObject();
                ArrayList<ModelPart.Polygon> polygons = new ArrayList<>();
                for (JsonElement el : b.getAsJsonArray("faces")) {
                    JsonObject f = el.getAsJsonObject();
                    // Each face needs four "v" entries, and all four vertices share the face's
                    // single "uv" pair.
                    ModelPart.Vertex[] vertices = new ModelPart.Vertex[4];
                    JsonArray uv = f.getAsJsonArray("uv");
                    for (int i = 0; i < 4; i++) {
                        float[] v = vector(f.getAsJsonArray("v").get(i).getAsJsonArray());
                        // Flatten the smile's inner vertices onto one plane.
                        if (e.getKey().equals("body/head/smile") && v[1] > -0.95F) v[1] = 0.15F;
                        vertices[i] = new ModelPart.Vertex(v[0], v[1], v[2],
                                uv.get(0).getAsFloat(), uv.get(1).getAsFloat());
                    }
                    float[] n = vector(f.getAsJsonArray("n"));
                    polygons.add(new ModelPart.Polygon(vertices, new Vector3f(n[0], n[1], n[2])));
                }
                // Key order from the file is kept, so children are later attached in that order.
                out.put(e.getKey(), new Bone(vector(b.getAsJsonArray("origin")),
                        vector(b.getAsJsonArray("rotation")), List.copyOf(MahoragaSculpt.pack(polygons))));
            }
            // Assigning here fills the cache, so later calls skip parsing until a reload clears
            // it.
            return mesh = Map.copyOf(out);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load Mahoraga Blockbench model", e);
        }
    }

    public static ModelPart model() {
        // The root is the bone stored under the empty key; a missing name fails with the name as
        // the message.
        return part("", geometry());
    }

    public static ModelPart part(String name) {
        return part(name, geometry());
    }

    private static ModelPart part(String name, Map<String, Bone> all) {
        Bone b = Objects.requireNonNull(all.get(name), name);
        LinkedHashMap<String, ModelPart> children = new LinkedHashMap<>();
        // The wheel bone is replaced by the standalone adaptation wheel, posed at the bone's origin.
        if (name.equals("wheel")) {
            // The bone's own cubes and any children are ignored, and the wheel takes the bone's
            // origin and rotation.
            ModelPart wheel = AdaptationWheelModel.standalone().getChild("wheel");
            float[] p = b.position, r = b.rotation;
            PartPose pose = PartPose.offsetAndRotation(p[0], p[1], p[2], r[0], r[1], r[2]);
            wheel.setInitialPose(pose);
            wheel.loadPose(pose);
            return wheel;
        }
        for (String path : all.keySet()) {
            // A bone's parent is the text before its last '/', or "" when there is none; for
            // example "body/head/smile" becomes child "smile" of "body/head". The empty root key
            // is skipped so the root is never its own child, and each call builds a fresh subtree.
            if (!path.isEmpty() && path.substring(0, Math.max(0, path.lastIndexOf('/'))).equals(name))
                children.put(path.substring(path.lastIndexOf('/') + 1), part(path, all));
        }
        // Move the chin, jaw and lower teeth under a separate jaw part with its own hinge.
        if (name.equals("body/head")) {
            LinkedHashMap<String, ModelPart> lower = new LinkedHashMap<>();
            // Keys are copied first so entries can be removed while iterating.
            for (String key : List.copyOf(children.keySet())) {
                if (!key.equals("chin") && !key.equals("jaw-1") && !key.equals("jaw1") && !key.startsWith("lower_tooth"))
                    continue;
                ModelPart child = children.remove(key);
                // Each moved piece is shifted by +1.6 in y and +1.7 in z to cancel the jaw's
                // opposite offset, keeping its rest position while rotation of the jaw pivots at
                // the hinge.
                PartPose pose = PartPose.offsetAndRotation(child.x, child.y + 1.6F, child.z + 1.7F,
                        child.xRot, child.yRot, child.zRot);
                child.setInitialPose(pose);
                child.loadPose(pose);
                lower.put(key, child);
            }
            ModelPart jaw = new ModelPart(List.of(), lower);
            PartPose hinge = PartPose.offset(0, -1.6F, -1.7F);
            jaw.setInitialPose(hinge);
            jaw.loadPose(hinge);
            children.put("animated_jaw", jaw);
        }
        ModelPart result = new ModelPart(b.cubes, children);
        float[] p = b.position, r = b.rotation;
        PartPose pose = PartPose.offsetAndRotation(p[0], p[1], p[2], r[0], r[1], r[2]);
        // The initial pose is recorded for later resets, and loadPose applies it immediately.
        result.setInitialPose(pose);
        result.loadPose(pose);
        return result;
    }

    private MahoragaBlockbench() {
    }
}
