/*
 * Reads a bundled mesh JSON file, which is an array of parts whose faces list [x, y, z] vertices.
 * Each part is reduced to the axis-aligned box that encloses all its vertices. The box list is
 * built once, on the first collisions call. Each query then returns the boxes that intersect the
 * given box, using the mesh's own coordinates.
 */
package com.valmetra.jogo;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

/// Collision boxes built from the bounds of each part of the chamber mesh.
public final class IronMountainGeometry {
    private static List<AABB> load() {
        try (var stream = IronMountainGeometry.class.getResourceAsStream(
                "/assets/valmetra/meshes/iron_mountain.json")) {
            // A missing resource produces a null stream. That case, and any parse or type error,
            // is rethrown by the catch below as one IllegalStateException.
            if (stream == null) throw new IllegalStateException("Missing volcanic chamber mesh");
            ArrayList<AABB> boxes = new ArrayList<>();
            for (JsonElement part : JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonArray()) {
                // The minimums start at +infinity and the maximums at −infinity, so the first
                // vertex sets both. For example, vertices (0,0,0) and (2,3,1) give a box spanning
                // 0 to 2, 0 to 3 and 0 to 1.
                double x = Double.POSITIVE_INFINITY, y = x, z = x;
                double X = Double.NEGATIVE_INFINITY, Y = X, Z = X;
                for (JsonElement face : part.getAsJsonObject().getAsJsonArray("faces")) {
                    for (JsonElement vertex : face.getAsJsonObject().getAsJsonArray("v")) {
                        var v = vertex.getAsJsonArray();
                        double a = v.get(0).getAsDouble();
                        double b = v.get(1).getAsDouble();
                        double c = v.get(2).getAsDouble();
                        x = Math.min(x, a); y = Math.min(y, b); z = Math.min(z, c);
                        X = Math.max(X, a); Y = Math.max(Y, b); Z = Math.max(Z, c);
                    }
                }
                boxes.add(new AABB(x, y, z, X, Y, Z));
            }
            // The list is made immutable so callers cannot change the shared cache.
            return List.copyOf(boxes);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load volcanic collision geometry", e);
        }
    }

    public static List<AABB> collisions(AABB local) {
        // Loaded lazily on first use.
        record Cache() {
            static final List<AABB> BOXES = load();
        }
        // The intersection test is strict, so boxes that only touch the query box along a face are
        // not returned.
        return Cache.BOXES.stream().filter(local::intersects).toList();
    }

    private IronMountainGeometry() {}
}
