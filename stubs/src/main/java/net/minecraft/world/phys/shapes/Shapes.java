// Stand-in for Minecraft's Shapes: plain, not the game.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Inverted bounds give an empty shape here; Minecraft's Shapes.box throws
        // IllegalArgumentException when a minimum exceeds its maximum.
        return x1 >= x2 || y1 >= y2 || z1 >= z2 ? EMPTY : new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }
    public static VoxelShape create(AABB b) { return box(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ); }
    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) { return box(x1, y1, z1, x2, y2, z2); }
    public static VoxelShape or(VoxelShape a, VoxelShape... more) {
        // Boxes are only concatenated, not merged into one optimized shape as Minecraft does.
        List<AABB> all = new ArrayList<>(a.boxes); for (VoxelShape s : more) all.addAll(s.boxes); return new VoxelShape(all);
    }

    static Direction face(AABB box, Vec3 at, Vec3 dir) {
        double e = 1.0E-7;
        if (Math.abs(at.x - box.minX) < e && dir.x > 0) return Direction.WEST;
        if (Math.abs(at.x - box.maxX) < e && dir.x < 0) return Direction.EAST;
        if (Math.abs(at.y - box.minY) < e && dir.y > 0) return Direction.DOWN;
        if (Math.abs(at.y - box.maxY) < e && dir.y < 0) return Direction.UP;
        if (Math.abs(at.z - box.minZ) < e && dir.z > 0) return Direction.NORTH;
        if (Math.abs(at.z - box.maxZ) < e && dir.z < 0) return Direction.SOUTH;
        return Direction.UP;
    }

    public interface DoubleLineConsumer { void consume(double x1, double y1, double z1, double x2, double y2, double z2); }
}
