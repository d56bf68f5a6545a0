/*
 * Fills the gaps at model joints with quad sleeves between pairs of rings, each ring fixed to a
 * named bone. load parses the mesh JSON's seams into immutable Sleeve records once, and draw then
 * runs per frame with a map of each bone's current pose. draw moves each ring's four corners by
 * its bone's pose and joins the two rings with four quads, optionally closing both ends. Every
 * bone a seam names must be in the pose map, or draw throws.
 */
package com.valmetra.client.render;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

/**
 * Quad sleeves stretched between bone-attached rings to cover gaps at model joints.
 * Ring placement and UVs come from the mesh JSON's {@code seams} array.
 */
final class JointSkin {
    /**
     * The centre is in blocks and the size holds the half-extents of a rectangle. vertical lays
     * the rectangle in the XZ plane, and otherwise it lies in the XY plane.
     */
    private record Ring(String bone, float[] center, float[] size, boolean vertical) {}

    /**
     * One uv set serves every quad of the sleeve, caps included.
     */
    record Sleeve(Ring from, Ring to, float[][] uv, boolean caps) {}

    private JointSkin() {}

    static List<Sleeve> load(JsonObject mesh) {
        // A mesh with no seams key yields an empty list, and draw then does nothing.
        if (!mesh.has("seams")) {
            return List.of();
        }
        ArrayList<Sleeve> result = new ArrayList<>();
        for (JsonElement element : mesh.getAsJsonArray("seams")) {
            JsonObject o = element.getAsJsonObject();
            // Four corners of u and v, used in the same order as each quad's four vertices.
            float[][] uv = new float[4][2];
            for (int i = 0; i < 4; i++) {
                for (int axis = 0; axis < 2; axis++) {
                    uv[i][axis] = o.getAsJsonArray("uv").get(i).getAsJsonArray().get(axis).getAsFloat();
                }
            }
            // Each seam needs from, to, uv and caps keys; caps is read straight from get with no
            // default.
            result.add(new Sleeve(ring(o.getAsJsonObject("from")), ring(o.getAsJsonObject("to")), uv, o.get("caps").getAsBoolean()));
        }
        // The copy is immutable, so the sleeves can be shared between frames.
        return List.copyOf(result);
    }

    private static Ring ring(JsonObject o) {
        float[] center = new float[3];
        float[] size = new float[2];
        for (int i = 0; i < 3; i++) {
            // Pixels become blocks, so a centre of 8 becomes 0.5.
            center[i] = o.getAsJsonArray("center").get(i).getAsFloat() / 16.0f;
        }
        for (int i = 0; i < 2; i++) {
            // Dividing by 32 gives half the size in blocks: a size of 8 pixels becomes a
            // half-extent of 0.25, a ring 0.5 blocks wide.
            size[i] = o.getAsJsonArray("size").get(i).getAsFloat() / 32.0f;
        }
        // Only an axis of exactly y makes the ring lie in XZ; a missing axis or any other value
        // leaves it in XY.
        return new Ring(o.get("bone").getAsString(), center, size, o.has("axis") && o.get("axis").getAsString().equals("y"));
    }

    static void draw(
            List<Sleeve> sleeves,
            Map<String, PoseStack.Pose> poses,
            VertexConsumer vertices,
            int light,
            int overlay
    ) {
        for (Sleeve sleeve : sleeves) {
            Vector3f[] a = points(sleeve.from, poses);
            Vector3f[] b = points(sleeve.to, poses);
            // Corner i is joined to the next corner (i+1)%4 on both rings, giving four side quads
            // around the sleeve.
            for (int i = 0; i < 4; i++) {
                int j = (i + 1) % 4;
                quad(vertices, a[i], a[j], b[j], b[i], sleeve.uv, light, overlay);
            }
            if (sleeve.caps) {
                // The caps list their corners in opposite orders so that the two end quads face
                // away from each other.
                quad(vertices, a[3], a[2], a[1], a[0], sleeve.uv, light, overlay);
                quad(vertices, b[0], b[1], b[2], b[3], sleeve.uv, light, overlay);
            }
        }
    }

    private static Vector3f[] points(Ring ring, Map<String, PoseStack.Pose> poses) {
        PoseStack.Pose pose = poses.get(ring.bone);
        if (pose == null) {
            throw new IllegalStateException("Missing seam bone " + ring.bone);
        }
        Vector3f[] result = new Vector3f[4];
        // The sign pairs walk the rectangle's corners in order around it, which the side and cap
        // quads depend on.
        float[][] signs = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (int i = 0; i < 4; i++) {
            float u = signs[i][0] * ring.size[0];
            float v = signs[i][1] * ring.size[1];
            result[i] = new Vector3f(
                    ring.center[0] + u,
                    ring.center[1] + (ring.vertical ? 0.0f : v),
                    ring.center[2] + (ring.vertical ? -v : 0.0f)
            );
            // Transforms in place from bone space into the pose's space; a new array is built on
            // every call.
            pose.pose().transformPosition(result[i]);
        }
        return result;
    }

    private static void quad(
            VertexConsumer vertices,
            Vector3f a,
            Vector3f b,
            Vector3f c,
            Vector3f d,
            float[][] u,
            int light,
            int overlay
    ) {
        // The normal is taken from the already transformed corners, so no separate normal matrix
        // is needed.
        Vector3f normal = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a));
        // A collapsed quad, such as one from a zero-size ring, is skipped rather than given an
        // undefined normal.
        if (normal.lengthSquared() < 1e-12f) {
            return;
        }
        normal.normalize();
        Vector3f[] values = {a, b, c, d};
        for (int i = 0; i < 4; i++) {
            Vector3f p = values[i];
            // Color -1 sets every ARGB bit, giving opaque white, so the texture shows unchanged.
            vertices.addVertex(p.x, p.y, p.z)
                    .setColor(-1)
                    .setUv(u[i][0], u[i][1])
                    .setOverlay(overlay)
                    .setLight(light)
                    .setNormal(normal.x, normal.y, normal.z);
        }
    }
}
