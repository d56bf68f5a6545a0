/*
 * Draws a ModelPart tree straight into a vertex consumer, sending each cube reached by
 * ModelPart.visit out as polygons with transformed positions and normals. A cube is skipped when
 * its part or any ancestor on its path is hidden. When a local-from-render matrix is given, each
 * polygon's corners are cut by clip against a floor height in that local space. The rest is then
 * fanned into triangles.
 */
package com.valmetra.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Draws a model part tree with its per-part pose transforms, optionally clipped above a floor level. */
public final class MahoragaMesh {
    /**
     * A null matrix turns clipping off, so the floor is ignored.
     */
    public static void draw(ModelPart root, PoseStack poses, VertexConsumer buffer, int light, int overlay, int color) {
        draw(root, poses, buffer, light, overlay, color, null, 0);
    }

    public static void draw(ModelPart root, PoseStack poses, VertexConsumer buffer, int light, int overlay, int color,
            Matrix4f localFromRender, float floor) {
        // Caches visibility per path so the walk from root runs once per part per call; a path a/b
        // checks root, then a, then b, skipping empty segments.
        HashMap<String, Boolean> visible = new HashMap<>();
        Vector3f scratch = new Vector3f();
        root.visit(poses, (pose, path, index, cube) -> {
            if (!visible.computeIfAbsent(path, key -> {
                ModelPart part = root;
                if (!part.visible) return false;
                for (String id : key.split("/")) {
                    if (id.isEmpty()) continue;
                    part = part.getChild(id);
                    if (!part.visible) return false;
                }
                return true;
            })) return;
            Matrix4f matrix = pose.pose();
            for (ModelPart.Polygon polygon : cube.polygons) {
                Vector3f normal = pose.transformNormal(polygon.normal(), scratch);
                // Copied out now because the unclipped branch below reuses scratch for positions.
                float nx = normal.x, ny = normal.y, nz = normal.z;
                if (localFromRender != null) {
                    List<Point> face = new ArrayList<>(4);
                    for (ModelPart.Vertex vertex : polygon.vertices()) {
                        // A new vector per corner because Point keeps it; level is the corner's
                        // height in the matrix's local space, where floor is measured.
                        Vector3f at = matrix.transformPosition(vertex.worldX(), vertex.worldY(), vertex.worldZ(), new Vector3f());
                        float level = localFromRender.transformPosition(at, new Vector3f()).y;
                        face.add(new Point(at, vertex.u(), vertex.v(), level));
                    }
                    List<Point> clipped = clip(face, floor);
                    // Fan-triangulate the clipped polygon, emitting each triangle as a degenerate quad.
                    for (int i = 1; i < clipped.size() - 1; i++) {
                        // n points give n-2 triangles of four vertices each: a whole quad yields 8
                        // vertices, a fully clipped face none.
                        for (Point point : List.of(clipped.getFirst(), clipped.get(i), clipped.get(i + 1), clipped.get(i + 1))) {
                            buffer.addVertex(point.position.x, point.position.y, point.position.z, color, point.u,
                                    point.v, overlay, light, nx, ny, nz);
                        }
                    }
                    continue;
                }
                for (ModelPart.Vertex vertex : polygon.vertices()) {
                    Vector3f at = matrix.transformPosition(vertex.worldX(), vertex.worldY(), vertex.worldZ(), scratch);
                    buffer.addVertex(at.x, at.y, at.z, color, vertex.u(), vertex.v(), overlay, light, nx, ny, nz);
                }
            }
        });
    }

    private MahoragaMesh() {
    }

    /**
     * y is the local height, while position stays in render space.
     */
    private record Point(Vector3f position, float u, float v, float y) {
    }

    /** Keeps the part of the polygon whose local height is at or below the floor. */
    private static List<Point> clip(List<Point> face, float floor) {
        if (face.isEmpty()) return face;
        // One plane adds at most one corner, so a quad gives at most five points.
        List<Point> result = new ArrayList<>(5);
        // Starting from the last corner makes the first step check the closing edge.
        Point previous = face.getLast();
        for (Point current : face) {
            boolean visible = current.y <= floor;
            if (visible != previous.y <= floor) {
                // Sides differ, so the denominator is nonzero; previous.y 2, current.y 1, floor
                // 1.5 give t 0.5, a midpoint with UVs blended alike.
                float t = (floor - previous.y) / (current.y - previous.y);
                result.add(new Point(new Vector3f(previous.position).lerp(current.position, t),
                        previous.u + (current.u - previous.u) * t,
                        previous.v + (current.v - previous.v) * t,
                        floor));
            }
            if (visible) result.add(current);
            previous = current;
        }
        return result;
    }
}
