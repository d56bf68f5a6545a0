// Stand-in for Minecraft's VoxelShape: plain, not the game (a list of boxes).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    final List<AABB> boxes;
    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    /**
     * Returns the stored list, which is immutable, so adding to it throws; the game's toAabbs
     * instead builds a fresh mutable list from the shape's voxel grid, so boxes may come back
     * merged or split.
     */
    public List<AABB> toAabbs() { return boxes; }
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0); for (AABB o : boxes) b = b.minmax(o); return b;
    }
    public double min(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.POSITIVE_INFINITY;
        AABB b = bounds(); return axis == Direction.Axis.X ? b.minX : axis == Direction.Axis.Y ? b.minY : b.minZ;
    }
    public double max(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        AABB b = bounds(); return axis == Direction.Axis.X ? b.maxX : axis == Direction.Axis.Y ? b.maxY : b.maxZ;
    }
    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> out = new ArrayList<>(); for (AABB b : boxes) out.add(b.move(dx, dy, dz)); return new VoxelShape(out);
    }
    public VoxelShape move(Vec3 v) { return move(v.x, v.y, v.z); }
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        double best = 2; AABB hit = null;
        for (AABB b : boxes) { AABB m = b.move(pos); double t = m.clipFraction(from, to); if (t >= 0 && t < best) { best = t; hit = m; } }
        if (hit == null) return null;
        Vec3 at = from.lerp(to, best);
        return new BlockHitResult(at, Shapes.face(hit, at, to.subtract(from)), pos, best == 0 && hit.contains(from));
    }
}
