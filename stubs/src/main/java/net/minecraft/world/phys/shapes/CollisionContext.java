// Stand-in for Minecraft's CollisionContext: plain, not the game.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() { return EntityCollisionContext.EMPTY; }
    static CollisionContext of(Entity entity) { return entity == null ? empty() : new EntityCollisionContext(entity); }
    boolean isAbove(VoxelShape shape, BlockPos pos, boolean canAscend);
}
