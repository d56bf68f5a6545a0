/*
 * Answers, for one block position, whether the block there is one of a fixed set of interactive
 * block classes or can open a menu. It reads the block state once and checks both the block's
 * class and its menu sources.
 */
package com.valmetra.ability;

import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractChestBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Decides which blocks keep their normal right-click use. */
public final class CombatInteractions {

    /** True for interactive blocks and for blocks or block entities that open
     *  a menu. */
    public static boolean prefersUse(Level level, BlockPos position) {
        BlockState state = level.getBlockState(position);
        Block block = state.getBlock();
        // The class checks come first and the two menu checks last, and any single match returns
        // true. A block whose class is not listed still counts if either its block entity or its
        // state supplies a menu provider.
        return block instanceof DoorBlock
                || block instanceof TrapDoorBlock
                || block instanceof FenceGateBlock
                || block instanceof AbstractChestBlock<?>
                || block instanceof ButtonBlock
                || block instanceof LeverBlock
                || block instanceof BedBlock
                || block instanceof BellBlock
                || level.getBlockEntity(position) instanceof MenuProvider
                || state.getMenuProvider(level, position) != null;
    }

    private CombatInteractions() {
    }
}
