// Stand-in for Minecraft's BaseFireBlock: plain, not the game.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BaseFireBlock extends Block {
    public BaseFireBlock(BlockBehaviour.Properties properties) { super(properties.noCollision()); }
    /**
     * Always gives plain fire and ignores the level and position, unlike the game, which gives
     * soul fire above soul-fire base blocks.
     */
    public static BlockState getState(BlockGetter level, BlockPos pos) { return Blocks.FIRE.defaultBlockState(); }
    @Override public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.box(0, 0, 0, 1, 1.0 / 16, 1); }
    /** Fire stays only on top of a block with a collision shape. */
    @Override public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        return !level.getBlockState(below).getCollisionShape(level, below).isEmpty();
    }
}
