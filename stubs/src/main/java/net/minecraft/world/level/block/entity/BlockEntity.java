// Stand-in for Minecraft's BlockEntity: plain, not the game.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    private boolean removed;

    public BlockEntity(BlockPos pos, BlockState state) { this.worldPosition = pos.immutable(); this.blockState = state; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    /**
     * Does nothing here, whereas the game marks the chunk as needing a save and updates
     * neighbouring comparators.
     */
    public void setChanged() {}
    public boolean isRemoved() { return removed; }
    public void setRemoved() { removed = true; }
}
