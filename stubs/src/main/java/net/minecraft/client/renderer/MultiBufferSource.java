// Stand-in for Minecraft's MultiBufferSource: plain, not the game.
package net.minecraft.client.renderer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderType;
@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);
    MultiBufferSource NONE = type -> CountingVertexConsumer.NONE;
}
