// Stand-in for Minecraft's FlowingFluid: plain, not the game. A fluid block ticks after a change near it: it falls
// into the cell below when that cell may take it, else spreads sideways one amount lower; flowing cells that nothing
// feeds any more dry up. Amount 8 is a source (or a falling column), 7..1 is flowing water further out.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class FlowingFluid extends Fluid {
    private static final Direction[] SIDES = { Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST };

    public FlowingFluid(String id, Set<String> tags) { super(id, tags); }
    public FluidState getSource(boolean falling) { return defaultFluidState(); }
    /** Whether a cell may take this fluid: air, or the same fluid already. */
    protected static boolean canHoldSpecificFluid(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        return state.isAir() || state.getFluidState().getType() == fluid;
    }
    /** Ticks between a change and the flow it causes. */
    public int getTickDelay() { return id().equals("lava") ? 30 : 5; }

    /** One flow step of the fluid block at pos. */
    public void tick(ServerLevel level, BlockPos pos, BlockState blockState, FluidState fluidState) {
        if (!(blockState.getBlock() instanceof LiquidBlock)) return;
        int amount = fluidState.getAmount();
        if (!fluidState.isSource()) {
            int fed = level.getFluidState(pos.above()).getType() == this ? 8 : 0;
            for (Direction d : SIDES) {
                FluidState n = level.getFluidState(pos.relative(d));
                if (n.getType() == this && (n.isSource() || level.getFluidState(pos.relative(d).above()).getType() == this || n.getAmount() > 1)) fed = Math.max(fed, Math.min(7, n.getAmount() - 1));
            }
            if (fed <= 0) { level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3); return; }
            if (fed != amount) { level.setBlock(pos, fed == 8 ? falling(blockState) : flowing(blockState, fed), 3); return; }
        }
        BlockPos below = pos.below();
        BlockState under = level.getBlockState(below);
        if (canHoldSpecificFluid(level, below, under, this)) {
            if (!under.getFluidState().isSource()) level.setBlock(below, falling(blockState), 3);
            return;
        }
        if (amount <= 1) return;
        for (Direction d : SIDES) {
            BlockPos side = pos.relative(d);
            BlockState there = level.getBlockState(side);
            FluidState f = there.getFluidState();
            if (canHoldSpecificFluid(level, side, there, this) && !f.isSource() && (f.isEmpty() || f.getAmount() < amount - 1))
                level.setBlock(side, flowing(blockState, amount - 1), 3);
        }
    }

    private static BlockState falling(BlockState state) { return state.setValue(BlockStateProperties.LEVEL, 8); }
    private static BlockState flowing(BlockState state, int amount) { return state.setValue(BlockStateProperties.LEVEL, 8 - amount); }
}
