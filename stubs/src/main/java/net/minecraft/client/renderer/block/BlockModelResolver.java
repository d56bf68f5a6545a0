// Stand-in for Minecraft's BlockModelResolver: plain, not the game (records which block a state shows).
package net.minecraft.client.renderer.block;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.world.level.block.state.BlockState;
public class BlockModelResolver {
    public void update(BlockModelRenderState out, BlockState state, BlockDisplayContext context) { if (state == null) out.clear(); else out.set(state); }
}
