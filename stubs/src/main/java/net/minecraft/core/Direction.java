// Stand-in for Minecraft's Direction: plain, not the game.
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public enum Direction {
    DOWN(1, Axis.Y, 0, -1, 0),
    UP(0, Axis.Y, 0, 1, 0),
    NORTH(3, Axis.Z, 0, 0, -1),
    SOUTH(2, Axis.Z, 0, 0, 1),
    WEST(5, Axis.X, -1, 0, 0),
    EAST(4, Axis.X, 1, 0, 0);

    /** Horizontal directions by 2D data value: yaw 0 faces south, 90 west, 180 north, 270 east. */
    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};
    private final int oppositeIndex;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int oppositeIndex, Axis axis, int sx, int sy, int sz) {
        this.oppositeIndex = oppositeIndex;
        this.axis = axis;
        this.normal = new Vec3i(sx, sy, sz);
    }

    public Axis getAxis() { return axis; }

    public Direction getOpposite() { return values()[oppositeIndex]; }

    public int getStepX() { return normal.getX(); }

    public int getStepY() { return normal.getY(); }

    public int getStepZ() { return normal.getZ(); }

    public Vec3i getUnitVec3i() { return normal; }

    public Vec3 getUnitVec3() { return new Vec3(normal.getX(), normal.getY(), normal.getZ()); }

    public static Direction fromYRot(double yRot) { return BY_2D[Mth.floor(yRot / 90.0 + 0.5) & 3]; }

    public static Direction getApproximateNearest(double x, double y, double z) {
        Direction best = NORTH;
        // For a zero vector every dot product is 0, which beats negative infinity first at DOWN,
        // so DOWN is returned; the game starts from the smallest positive float and returns NORTH.
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    @Override public String toString() { return name().toLowerCase(java.util.Locale.ROOT); }

    public enum Axis {
        X, Y, Z;

        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
    }
}
