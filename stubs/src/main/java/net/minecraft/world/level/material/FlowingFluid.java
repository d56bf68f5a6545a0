// Stand-in for Minecraft's FlowingFluid: plain, not the game.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class FlowingFluid extends Fluid {
    public FlowingFluid(String id, Set<String> tags) { super(id, tags); }
    public FluidState getSource(boolean falling) { return defaultFluidState(); }
    /** Whether a cell may take this fluid: air, or the same fluid already. */
    protected static boolean canHoldSpecificFluid(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        return state.isAir() || state.getFluidState().getType() == fluid;
    }
}
