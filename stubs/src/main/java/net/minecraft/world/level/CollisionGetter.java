// Stand-in for Minecraft's CollisionGetter: plain, not the game.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    WorldBorder getWorldBorder();

    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        return getBlockCollisionsFromContext(entity == null ? CollisionContext.empty() : CollisionContext.of(entity), box);
    }
    /** Collision shapes (world coordinates) of the blocks whose shapes meet the box. */
    default Iterable<VoxelShape> getBlockCollisionsFromContext(CollisionContext context, AABB box) {
        // Returns a filled list, where Minecraft returns a lazy iterator.
        List<VoxelShape> out = new ArrayList<>();
        int x0 = (int) Math.floor(box.minX - 1.0E-7) - 1, x1 = (int) Math.floor(box.maxX + 1.0E-7) + 1;
        int y0 = (int) Math.floor(box.minY - 1.0E-7) - 1, y1 = (int) Math.floor(box.maxY + 1.0E-7) + 1;
        int z0 = (int) Math.floor(box.minZ - 1.0E-7) - 1, z1 = (int) Math.floor(box.maxZ + 1.0E-7) + 1;
        for (int x = x0; x <= x1; x++) for (int y = Math.max(y0, getMinY()); y <= Math.min(y1, getMaxY()); y++) for (int z = z0; z <= z1; z++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            if (state.isAir()) continue;
            VoxelShape shape = state.getCollisionShape(this, pos, context);
            if (shape.isEmpty()) continue;
            VoxelShape moved = shape.move(x, y, z);
            for (AABB b : moved.toAabbs()) if (b.intersects(box)) { out.add(moved); break; }
        }
        return out;
    }
    default boolean noCollision(AABB box) { return noCollision(null, box); }
    default boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }
    /**
     * Only block shapes count in this stub; Minecraft's noCollision also fails on colliding
     * entities and, given an entity, on the world border.
     */
    default boolean noCollision(Entity entity, AABB box) {
        for (VoxelShape s : getBlockCollisions(entity, box)) if (!s.isEmpty()) return false;
        return true;
    }
}
