// Stand-in for Minecraft's GuiEventListener: plain, not the game.
package net.minecraft.client.gui.components.events;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
public interface GuiEventListener {
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }
    default boolean mouseReleased(MouseButtonEvent event) { return false; }
    default boolean mouseScrolled(double x, double y, double scrollX, double scrollY) { return false; }
    default boolean keyPressed(KeyEvent event) { return false; }
    default boolean keyReleased(KeyEvent event) { return false; }
    default boolean isMouseOver(double x, double y) { return false; }
    /**
     * Focus is ignored and never stored here, unlike Minecraft, where setFocused and isFocused are
     * abstract.
     */
    default void setFocused(boolean focused) {}
    default boolean isFocused() { return false; }
}
