// Stand-in for Minecraft's BlockModelRenderState: plain, not the game.
package net.minecraft.client.renderer.block;
import net.minecraft.world.level.block.state.BlockState;
public class BlockModelRenderState {
    private BlockState state;
    public void set(BlockState state) { this.state = state; }
    public void clear() { state = null; }
    public boolean isEmpty() { return state == null; }
    public BlockState blockState() { return state; }
    /** Submits the block model (the stand-in draws nothing; a non-empty state counts as one submit). */
    public void submit(com.mojang.blaze3d.vertex.PoseStack poses, net.minecraft.client.renderer.SubmitNodeCollector nodes, int light, int overlay, int outlineColor) {
        if (state != null) nodes.submitMovingBlock(poses, new MovingBlockRenderState(), outlineColor);
    }
}
