/*
 * Reads quad meshes from JSON resources and emits them as vertices into a consumer. `emit` asks
 * `load`, which parses a mesh on first use into immutable per-part face lists and caches it. The
 * reload listener clears that cache on each resource reload, so the next `emit` parses the files
 * again.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

/** Loads exported Blockbench meshes from {@code meshes/<name>.json}, cached per name until the next resource reload. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class BlockbenchModel {
    /**
     * Holds twelve floats for four xyz corners, one normal, the UV rectangle as u0, v0, u1, v1,
     * and a packed color.
     */
    private record Face(float[] v, float[] n, float[] uv, int color) {
    }

    /**
     * Maps a mesh name to its part name and then to that part's faces.
     */
    private static final Map<String, Map<String, List<Face>>> CACHE = new HashMap<>();

    private BlockbenchModel() {
    }

    private static Map<String, List<Face>> load(String name) {
        // If parsing throws, `computeIfAbsent` records no entry, so a later call retries the load.
        return CACHE.computeIfAbsent(name, key -> {
            try (var reader = Minecraft.getInstance().getResourceManager().openAsReader(ValmeTra.id("meshes/" + key + ".json"))) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                // When `pixel_units` is true, positions are divided by 16; normals and UVs are
                // never scaled.
                float scale = root.get("pixel_units").getAsBoolean() ? 1 / 16F : 1;
                var result = new LinkedHashMap<String, List<Face>>();
                for (var entry : root.getAsJsonObject("parts").entrySet()) {
                    var faces = new ArrayList<Face>();
                    for (var element : entry.getValue().getAsJsonArray()) {
                        JsonObject o = element.getAsJsonObject();
                        float[] v = new float[12];
                        float[] n = new float[3];
                        float[] uv = new float[4];
                        for (int i = 0; i < 4; i++) {
                            for (int j = 0; j < 3; j++) {
                                v[i * 3 + j] = o.getAsJsonArray("v").get(i).getAsJsonArray().get(j).getAsFloat() * scale;
                            }
                        }
                        for (int i = 0; i < 3; i++) {
                            n[i] = o.getAsJsonArray("n").get(i).getAsFloat();
                        }
                        for (int i = 0; i < 4; i++) {
                            uv[i] = o.getAsJsonArray("uv").get(i).getAsFloat();
                        }
                        faces.add(new Face(v, n, uv, o.get("c").getAsInt()));
                    }
                    // Parts are copied as immutable lists so the cached meshes cannot be changed
                    // by callers.
                    result.put(entry.getKey(), List.copyOf(faces));
                }
                return Map.copyOf(result);
            } catch (Exception ex) {
                // Any failure, including a missing field, surfaces as one exception that names the
                // mesh.
                throw new IllegalStateException("Cannot load Blockbench model " + key, ex);
            }
        });
    }

    public static void emit(String name, String part, PoseStack.Pose pose, VertexConsumer vc, int light, float alpha) {
        // An unknown part emits nothing, while an unknown or broken mesh throws from `load`.
        for (Face face : load(name).getOrDefault(part, List.of())) {
            int color = OrbMath.argb(face.color, alpha);
            for (int j = 0; j < 4; j++) {
                // The corners take UVs (u0,v0), (u1,v0), (u1,v1), (u0,v1) in order, so exported
                // corners must follow that winding.
                vc.addVertex(pose, face.v[j * 3], face.v[j * 3 + 1], face.v[j * 3 + 2]).setColor(color)
                        .setUv(j == 0 || j == 3 ? face.uv[0] : face.uv[2], j < 2 ? face.uv[1] : face.uv[3])
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(pose, face.n[0], face.n[1], face.n[2]);
            }
        }
    }

    @SubscribeEvent
    public static void reload(AddClientReloadListenersEvent event) {
        // Nothing is prepared. After the barrier, the cache is cleared on the apply executor, and
        // meshes reload lazily on demand.
        event.addListener(ValmeTra.id("sukuna_blockbench"), (PreparableReloadListener) (shared, prep, barrier, apply) ->
                barrier.wait((Void) null).thenRunAsync(CACHE::clear, apply));
    }
}
