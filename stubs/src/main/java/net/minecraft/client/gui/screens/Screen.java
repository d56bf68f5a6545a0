// Stand-in for Minecraft's Screen: plain, not the game (widgets are kept; init builds them; input goes to children).
package net.minecraft.client.gui.screens;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    protected final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    protected Screen(Component title) { this.title = title; this.minecraft = Minecraft.getInstance(); this.font = minecraft.font; }
    public Component getTitle() { return title; }
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width; this.height = height;
        clearWidgets();
        init();
    }
    protected void init() {}
    protected void rebuildWidgets() { clearWidgets(); init(); }
    protected void clearWidgets() { renderables.clear(); children.clear(); focused = null; }
    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) { renderables.add(widget); children.add(widget); return widget; }
    public List<? extends GuiEventListener> children() { return children; }
    public List<Renderable> renderables() { return renderables; }
    public void setFocused(GuiEventListener listener) { if (focused != null) focused.setFocused(false); focused = listener; if (listener != null) listener.setFocused(true); }
    public void added() {}
    public void removed() {}
    public void tick() {}
    public boolean isPauseScreen() { return true; }
    public boolean shouldCloseOnEsc() { return true; }
    public void onClose() { Minecraft.getInstance().gui.setScreen(null); }
    /**
     * extractBackground draws a black fill only while no level is loaded and nothing once one is,
     * while the game draws a menu background or blurred world behind the screen.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable r : List.copyOf(renderables)) r.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (minecraft != null && minecraft.level == null) graphics.fill(0, 0, width, height, 0xFF000000);
    }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children)) if (child.mouseClicked(event, doubleClick)) { setFocused(child); return true; }
        return false;
    }
    @Override public boolean mouseReleased(MouseButtonEvent event) { return focused != null && focused.mouseReleased(event); }
    @Override public boolean mouseScrolled(double x, double y, double sx, double sy) {
        for (GuiEventListener child : List.copyOf(children)) if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, sx, sy)) return true;
        return false;
    }
    /**
     * Only Escape and the focused child are handled here, while the game's screen also moves focus
     * with Tab and the arrow keys.
     */
    @Override public boolean keyPressed(KeyEvent event) {
        if (event.isEscape() && shouldCloseOnEsc()) { onClose(); return true; }
        return focused != null && focused.keyPressed(event);
    }
    @Override public boolean keyReleased(KeyEvent event) { return focused != null && focused.keyReleased(event); }
    @Override public boolean isMouseOver(double x, double y) { return true; }
}
