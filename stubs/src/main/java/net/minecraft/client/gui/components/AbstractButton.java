// Stand-in for Minecraft's AbstractButton: plain, not the game.
package net.minecraft.client.gui.components;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }
    public abstract void onPress(InputWithModifiers input);
    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { onPress(event); }
    @Override public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused()) return false;
        if (event.key() == 257 || event.key() == 32 || event.key() == 335) { onPress(event); return true; }
        return false;
    }
    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { extractContents(graphics, mouseX, mouseY, partialTick); }
    /**
     * Only a grey rectangle is counted here, with no button sprite and no message text, while the
     * game draws both.
     */
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), isHoveredOrFocused() ? 0xFF707070 : 0xFF404040);
    }
}
