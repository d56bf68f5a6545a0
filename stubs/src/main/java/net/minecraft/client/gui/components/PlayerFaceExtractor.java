// Stand-in for Minecraft's PlayerFaceExtractor: plain, not the game (draws a face as two blits).
package net.minecraft.client.gui.components;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
public final class PlayerFaceExtractor {
    public static void extractRenderState(GuiGraphicsExtractor graphics, Identifier skin, int x, int y, int size, boolean hat, boolean upsideDown, int color) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, skin, x, y, 8.0F, 8.0F, size, size, 8, 8, 64, 64, color);
        if (hat) graphics.blit(RenderPipelines.GUI_TEXTURED, skin, x, y, 40.0F, 8.0F, size, size, 8, 8, 64, 64, color);
    }
    private PlayerFaceExtractor() {}
}
