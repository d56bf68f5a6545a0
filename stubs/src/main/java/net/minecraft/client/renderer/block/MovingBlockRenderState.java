// Stand-in for Minecraft's MovingBlockRenderState: plain, not the game.
package net.minecraft.client.renderer.block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.core.Holder;
public class MovingBlockRenderState {
    public BlockPos randomSeedPos = BlockPos.ZERO, blockPos = BlockPos.ZERO;
    public BlockState blockState;
    public Holder<Biome> biome;
    public Object lightEngine;
    public Object cardinalLighting;
}
