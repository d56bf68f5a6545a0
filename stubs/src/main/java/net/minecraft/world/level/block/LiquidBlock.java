// Stand-in for Minecraft's LiquidBlock: plain, not the game.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LiquidBlock extends Block {
    protected final FlowingFluid fluid;
    public LiquidBlock(FlowingFluid fluid, BlockBehaviour.Properties properties) {
        super(properties.liquid());
        this.fluid = fluid;
        addProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.LEVEL, 0);
    }
    @Override public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.empty(); }
    @Override public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.empty(); }
    /** Level 0 is the source, 1..7 flowing (amount 8 - level), 8 and up falling (amount 8). */
    @Override public FluidState getFluidState(BlockState state) {
        int level = state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LEVEL);
        // States with level 8 and up get amount 8 but are not marked as falling, unlike the game,
        // which marks them as falling fluid.
        return level == 0 ? fluid.defaultFluidState() : new FluidState(fluid, level >= 8 ? 8 : 8 - level, false);
    }
}
