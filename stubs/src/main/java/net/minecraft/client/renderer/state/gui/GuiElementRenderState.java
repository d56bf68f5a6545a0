// Stand-in for Minecraft's GuiElementRenderState: plain, not the game.
package net.minecraft.client.renderer.state.gui;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
public interface GuiElementRenderState {
    void buildVertices(VertexConsumer consumer);
    RenderPipeline pipeline();
    TextureSetup textureSetup();
    ScreenRectangle scissorArea();
    /**
     * Stub defaults to scissor area; the game's is abstract.
     */
    default ScreenRectangle bounds() { return scissorArea(); }
}
