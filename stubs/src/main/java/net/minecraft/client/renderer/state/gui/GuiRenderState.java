// Stand-in for Minecraft's GuiRenderState: plain, not the game.
package net.minecraft.client.renderer.state.gui;
import java.util.ArrayList;
import java.util.List;
public class GuiRenderState {
    public boolean isHudHidden;
    public final List<GuiElementRenderState> elements = new ArrayList<>();
    public void submitGuiElement(GuiElementRenderState element) { elements.add(element); }
    public void reset() { elements.clear(); }
}
