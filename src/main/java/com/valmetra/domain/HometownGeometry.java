package com.valmetra.domain;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Street layout and collision boxes of the Hometown domain. Y is always local. */
public final class HometownGeometry {
    private HometownGeometry() {}

    /** Buildings of the district, placed around the domain centre. */
    public record Building(float x, float z, float width, float depth, float height, int style) {}
    public static final List<Building> BUILDINGS = List.of(
            new Building(0f, -12.0f, 10.0f, 4.0f, 5.5f, 0),
            new Building(-10f, -4f, 5.0f, 5.0f, 4.7f, 1), new Building(10f, -4f, 5.0f, 5.0f, 4.5f, 2),
            new Building(-10f, 5f, 5.0f, 5.0f, 5.1f, 3), new Building(10f, 5f, 5.0f, 5.0f, 4.7f, 1),
            new Building(-7f, 12f, 5.0f, 4.0f, 4.1f, 2), new Building(7f, 12f, 5.0f, 4.0f, 4.6f, 3));
    public static final List<AABB> COLLISIONS;

    static {
        ArrayList<AABB> c = new ArrayList<>();
        // Each building's footprint is centred on (x, z) and runs from the floor to 0.8 above its
        // height.
        for (Building b : BUILDINGS) c.add(new AABB(b.x - b.width/2, DomainGeometry.FLOOR, b.z - b.depth/2, b.x + b.width/2, b.height + 0.8, b.z + b.depth/2));
        // Posts, low barriers and poles on both sides of the street.
        for (int side : new int[] {-1, 1}) {
            // Two 0.2-wide posts on each side at x ±4.3, z −6 and 4.
            for (int i : new int[] {-6, 4}) c.add(new AABB(side * 4.3 - .1, 0.03, i - .1, side * 4.3 + .1, 5.4, i + .1));
            c.add(new AABB(side * 5.4 - 1, 0.03, 8.3, side * 5.4 + 1, 0.8, 8.9));
            c.add(new AABB(side * 14.0 - .3, 0.03, -.3, side * 14.0 + .3, 5.7, .3));
        }
        COLLISIONS = List.copyOf(c);
    }

    /**
     * If the box touches any collision piece placed at the origin, the proposed
     * horizontal offset is clamped to the street corridor; otherwise it is
     * returned unchanged.
     */
    public static Vec3 safeFeet(AABB box, Vec3 origin, Vec3 attempted) {
        for (AABB piece : COLLISIONS) {
            if (piece.move(origin).intersects(box)) {
                // The limits apply to offsets from origin. For example, an x step of 5 becomes 3.
                // Y passes through unchanged.
                return new Vec3(origin.x + Math.clamp(attempted.x - origin.x, -3.0, 3.0), attempted.y,
                        origin.z + Math.clamp(attempted.z - origin.z, -8.0, 14.0));
            }
        }
        return attempted;
    }
}
