// Stand-in for Minecraft's Direction: plain, not the game.
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public enum Direction {
    DOWN(0, 1, -1, "down", Axis.Y, 0, -1, 0),
    UP(1, 0, -1, "up", Axis.Y, 0, 1, 0),
    NORTH(2, 3, 2, "north", Axis.Z, 0, 0, -1),
    SOUTH(3, 2, 0, "south", Axis.Z, 0, 0, 1),
    WEST(4, 5, 1, "west", Axis.X, -1, 0, 0),
    EAST(5, 4, 3, "east", Axis.X, 1, 0, 0);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};
    private final int data3d;
    private final int oppositeIndex;
    private final int data2d;
    private final String name;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int oppositeIndex, int data2d, String name, Axis axis, int sx, int sy, int sz) {
        this.data3d = data3d;
        this.oppositeIndex = oppositeIndex;
        this.data2d = data2d;
        this.name = name;
        this.axis = axis;
        this.normal = new Vec3i(sx, sy, sz);
    }

    public int get3DDataValue() { return data3d; }

    public int get2DDataValue() { return data2d; }

    public Axis getAxis() { return axis; }

    public AxisDirection getAxisDirection() { return (normal.getX() + normal.getY() + normal.getZ()) > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE; }

    public Direction getOpposite() { return values()[oppositeIndex]; }

    public int getStepX() { return normal.getX(); }

    public int getStepY() { return normal.getY(); }

    public int getStepZ() { return normal.getZ(); }

    public Vec3i getUnitVec3i() { return normal; }

    public Vec3 getUnitVec3() { return new Vec3(normal.getX(), normal.getY(), normal.getZ()); }

    public String getName() { return name; }

    public float toYRot() { return (data2d & 3) * 90; }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }

    public static Direction from2DDataValue(int value) { return BY_2D[Math.abs(value % BY_2D.length)]; }

    public static Direction fromYRot(double yRot) { return from2DDataValue(Mth.floor(yRot / 90.0 + 0.5) & 3); }

    public static Direction byName(String name) {
        for (Direction d : values()) if (d.name.equals(name)) return d;
        return null;
    }

    public static Direction getApproximateNearest(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }

    public static Direction getApproximateNearest(Vec3 v) { return getApproximateNearest(v.x, v.y, v.z); }

    @Override public String toString() { return name; }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) { this.step = step; }

        public int getStep() { return step; }
    }

    public enum Axis {
        X("x"), Y("y"), Z("z");

        private final String name;

        Axis(String name) { this.name = name; }

        public String getName() { return name; }

        public boolean isVertical() { return this == Y; }

        public boolean isHorizontal() { return this != Y; }

        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }

        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }

        public boolean choose(boolean x, boolean y, boolean z) { return this == X ? x : this == Y ? y : z; }
    }
}
