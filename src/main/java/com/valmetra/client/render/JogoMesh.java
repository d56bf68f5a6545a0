/*
 * Loads named quad meshes from JSON resources and keeps each one in a cache until a resource
 * reload clears it. Each resource holds an array of parts with a "bone" name and faces made of a
 * color and four vertices, and texture coordinates are derived by projecting each face onto a
 * plane. draw() loads or reuses the named mesh and emits every face with its color scaled by
 * visibility, rotating parts whose bone starts with "wing".
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

import org.joml.Vector3f;

/** Quad meshes loaded from the meshes resource folder, cached until the next resource reload. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class JogoMesh {
    /**
     * xyz holds 12 floats per face (four vertices of three coordinates), uv holds 8 per face, and
     * colors holds one per face.
     */
    private record Part(String bone, float[] xyz, float[] uv, int[] colors) {}
    /**
     * Keyed by mesh name. load() fills it, and the reload listener empties it.
     */
    private static final Map<String, Part[]> CACHE = new HashMap<>();

    private static Part[] load(String name) {
        // A load that throws stores nothing, because computeIfAbsent records no mapping on an
        // exception, so the next draw tries again.
        return CACHE.computeIfAbsent(name, key -> {
            try (var reader = Minecraft.getInstance().getResourceManager()
                    .openAsReader(ValmeTra.id("meshes/" + key + ".json"))) {
                var data = JsonParser.parseReader(reader).getAsJsonArray();
                var parts = new ArrayList<Part>();
                for (var element : data) {
                    var part = element.getAsJsonObject();
                    var faces = part.getAsJsonArray("faces");
                    float[] xyz = new float[faces.size() * 12];
                    int[] colors = new int[faces.size()];
                    int face = 0;
                    for (var faceElement : faces) {
                        var object = faceElement.getAsJsonObject();
                        colors[face] = object.get("c").getAsInt();
                        int component = 0;
                        for (var vertex : object.getAsJsonArray("v")) {
                            for (var coordinate : vertex.getAsJsonArray()) {
                                // Each face is expected to hold four vertices of three
                                // coordinates, and the count runs across the face's 12 slots.
                                // Unlike the spear mesh, coordinates are used unscaled.
                                xyz[face * 12 + component++] = coordinate.getAsFloat();
                            }
                        }
                        face++;
                    }
                    // Planar UVs projected along each face's dominant normal axis
                    float[] uv = new float[colors.length * 8];
                    for (int index = 0; index < colors.length; index++) {
                        int source = index * 12;
                        // The face normal is the cross product of edges v0→v1 and v0→v2.
                        var normal = new Vector3f(xyz[source + 3] - xyz[source],
                                xyz[source + 4] - xyz[source + 1],
                                xyz[source + 5] - xyz[source + 2]).cross(
                                xyz[source + 6] - xyz[source],
                                xyz[source + 7] - xyz[source + 1],
                                xyz[source + 8] - xyz[source + 2]);
                        // maxComponent returns the axis with the largest absolute value. Dropping
                        // that axis gives (z, y) for an x-facing face, (x, z) for a y-facing face
                        // and (x, y) for a z-facing face, using raw coordinates.
                        int dominant = normal.maxComponent();
                        for (int vertex = 0; vertex < 4; vertex++) {
                            uv[index * 8 + vertex * 2] = xyz[source + vertex * 3 + (dominant == 0 ? 2 : 0)];
                            uv[index * 8 + vertex * 2 + 1] = xyz[source + vertex * 3 + (dominant == 1 ? 2 : 1)];
                        }
                    }
                    parts.add(new Part(part.get("bone").getAsString(), xyz, uv, colors));
                }
                // Parts are drawn in file order.
                return parts.toArray(Part[]::new);
            } catch (Exception exception) {
                throw new IllegalStateException("Cannot load Jogo mesh " + key, exception);
            }
        });
    }

    /** Draw the named mesh, flapping any wing bones with age. */
    public static void draw(String name, VertexConsumer buffer, PoseStack pose,
                            float age, float visibility) {
        for (var part : load(name)) {
            pose.pushPose();
            // Wing bones rotate about Z by 0.2 + 0.7·sin(age·1.65), so the angle swings between
            // -0.5 and 0.9. Bones ending in "left" use the negated angle, which mirrors the flap.
            if (part.bone().startsWith("wing")) {
                pose.mulPose(Axis.ZP.rotation((part.bone().endsWith("left") ? -1 : 1)
                        * (0.2F + 0.7F * (float) Math.sin(age * 1.65D))));
            }
            var entry = pose.last();
            for (int face = 0; face < part.colors().length; face++) {
                // The face color's alpha is set from visibility.
                int color = OrbMath.argb(part.colors()[face], visibility);
                for (int vertex = 0; vertex < 4; vertex++) {
                    int source = face * 12 + vertex * 3;
                    OrbGeometry.vertex(buffer, entry, part.xyz()[source],
                            part.xyz()[source + 1], part.xyz()[source + 2],
                            part.uv()[face * 8 + vertex * 2],
                            part.uv()[face * 8 + vertex * 2 + 1], color);
                }
            }
            // Pops per part, so one wing's rotation never carries over to the next part.
            pose.popPose();
        }
    }

    @SubscribeEvent
    public static void reload(AddClientReloadListenersEvent event) {
        // The listener does no preparation work. After the barrier it clears every cached mesh on
        // the apply executor, so each name loads again on its next draw.
        event.addListener(ValmeTra.id("jogo_meshes"), (shared, prep, barrier, apply) ->
                barrier.wait(null).thenRunAsync(CACHE::clear, apply));
    }

    private JogoMesh() {}
}
