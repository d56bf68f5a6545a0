/*
 * Collision helpers for boxes whose coordinates are relative to the sphere's centre at the origin,
 * against a sphere of DomainRules.RADIUS. clip moves a box one axis at a time, can hold it on a
 * floor disc at FLOOR, and can keep it inside or outside the shell through clipSphereAxis. near
 * and far give the squared distance from the centre to an interval's closest and farthest point;
 * intersects, fits and crossesSphere sum these over the three axes.
 */
package com.valmetra.domain;

import java.util.Arrays;

public final class DomainGeometry {
    public static final double FLOOR = .012;

    public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double min(int axis) { return axis == 0 ? minX : axis == 1 ? minY : minZ; }
        double max(int axis) { return axis == 0 ? maxX : axis == 1 ? maxY : maxZ; }
        Box move(int axis, double d) {
            return new Box(minX + (axis == 0 ? d : 0), minY + (axis == 1 ? d : 0), minZ + (axis == 2 ? d : 0),
                    maxX + (axis == 0 ? d : 0), maxY + (axis == 1 ? d : 0), maxZ + (axis == 2 ? d : 0));
        }
    }
    public record Motion(double x, double y, double z) {}

    private DomainGeometry() {}

    public static Motion clip(Box box, Motion wanted, boolean inside, boolean shell, double floorRadius) {
        double[] move = {wanted.x, wanted.y, wanted.z};
        int first = Math.abs(wanted.x) >= Math.abs(wanted.z) ? 0 : 2;
        // Y moves first, then the larger horizontal component, then the other. The box is moved
        // after each step, so later axes see the new position.
        for (int axis : new int[]{1, first, 2 - first}) {
            double d = move[axis];
            // A downward move stops the bottom at FLOOR while the box already rests at or above it
            // and its horizontal footprint comes within floorRadius of the centre.
            if (axis == 1 && floorRadius > 0 && box.minY >= FLOOR - 1e-5 && d < 0
                    && near(box.minX, box.maxX) + near(box.minZ, box.maxZ) < floorRadius * floorRadius)
                d = Math.max(d, FLOOR - box.minY);
            if (shell) d = clipSphereAxis(box, axis, d, inside);
            move[axis] = d;
            box = box.move(axis, d);
        }
        return new Motion(move[0], move[1], move[2]);
    }

    /**
     * Limits motion using the sphere's chord through the box's position on the other two axes:
     * inside uses their far corners, outside their near ones. E.g. with nothing off-axis the
     * half-chord is 22.8, so an inside box with max 22 asked to move +2 gets 0.8. Motion is
     * shortened but never reversed.
     */
    private static double clipSphereAxis(Box box, int axis, double delta, boolean inside) {
        if (delta == 0) return 0;
        double other = 0;
        for (int a = 0; a < 3; a++) if (a != axis)
            other += inside ? far(box.min(a), box.max(a)) : near(box.min(a), box.max(a));
        double remaining = DomainRules.RADIUS * DomainRules.RADIUS - other;
        // Inside, a box wider than any chord here cannot move along this axis; outside, the line
        // misses the sphere, so motion is free.
        if (remaining < 0) return inside ? 0 : delta;
        double extent = Math.sqrt(remaining);
        if (inside) return delta > 0
                ? Math.min(delta, Math.max(0, extent - box.max(axis)))
                : Math.max(delta, Math.min(0, -extent - box.min(axis)));
        // Outside, only a box wholly beyond the chord on the side it is leaving is stopped at the
        // surface; one already overlapping is not pushed out.
        if (delta > 0 && box.max(axis) <= -extent + 1e-7)
            return Math.min(delta, Math.max(0, -extent - box.max(axis)));
        if (delta < 0 && box.min(axis) >= extent - 1e-7)
            return Math.max(delta, Math.min(0, extent - box.min(axis)));
        return delta;
    }

    private static double near(double min, double max) {
        return min > 0 ? min * min : max < 0 ? max * max : 0;
    }
    private static double far(double min, double max) { return Math.max(min * min, max * max); }
    public static boolean intersects(Box box) {
        return near(box.minX, box.maxX) + near(box.minY, box.maxY) + near(box.minZ, box.maxZ) < DomainRules.RADIUS * DomainRules.RADIUS;
    }

    public static boolean fits(Box box) {
        return far(box.minX, box.maxX) + far(box.minY, box.maxY) + far(box.minZ, box.maxZ)
                <= DomainRules.RADIUS * DomainRules.RADIUS + 1e-7;
    }

    /**
     * Sweeps the box over t in [0, 1]. Cuts split the path where a face crosses a centre plane, so
     * within each span the squared distance is one quadratic whose minimum −ab/aa is clamped to
     * the span and tested. Eight slots hold the two ends plus at most six face crossings.
     */
    public static boolean crossesSphere(Box box, Motion motion) {
        double[] d = {motion.x, motion.y, motion.z};
        double[] cuts = new double[8];
        int count = 2;
        cuts[1] = 1;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(d[axis]) < 1e-12) continue;
            for (double edge : new double[]{box.min(axis), box.max(axis)}) {
                double t = -edge / d[axis];
                if (t > 0 && t < 1) cuts[count++] = t;
            }
        }
        Arrays.sort(cuts, 0, count);
        for (int i = 0; i < count - 1; i++) {
            double lo = cuts[i], hi = cuts[i + 1], middle = (lo + hi) * .5;
            double aa = 0, ab = 0;
            for (int axis = 0; axis < 3; axis++) {
                double min = box.min(axis) + d[axis] * middle;
                double max = box.max(axis) + d[axis] * middle;
                if (min <= 0 && max >= 0) continue;
                double edge = min > 0 ? box.min(axis) : box.max(axis);
                aa += d[axis] * d[axis];
                ab += edge * d[axis];
            }
            double t = aa > 0 ? Math.max(lo, Math.min(hi, -ab / aa)) : middle;
            double distance = 0;
            for (int axis = 0; axis < 3; axis++)
                distance += near(box.min(axis) + d[axis] * t, box.max(axis) + d[axis] * t);
            if (distance < DomainRules.RADIUS * DomainRules.RADIUS - 1e-7) return true;
        }
        return false;
    }
}
