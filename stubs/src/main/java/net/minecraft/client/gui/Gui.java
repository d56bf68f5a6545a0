// Stand-in for Minecraft's Gui: plain, not the game (holds the open screen, the overlay and the HUD).
package net.minecraft.client.gui;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import java.util.ArrayList;
import java.util.List;
public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private Screen screen;
    private Overlay overlay;
    private final List<Component> chat = new ArrayList<>();
    private Component overlayMessage;
    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }
    public Screen screen() { return screen; }
    public Overlay overlay() { return overlay; }
    public void setOverlay(Overlay overlay) { this.overlay = overlay; }
    /**
     * Passing null only clears the screen here, while the game swaps in the title screen when no
     * world is loaded or the death screen when the player is dead.
     */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        minecraft.screen = next;
        if (next != null) {
            next.added();
            KeyMapping.releaseAll();
            next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }
    public void addChat(Component message) { chat.add(message); }
    public List<Component> chat() { return chat; }
    public void setOverlayMessage(Component message) { overlayMessage = message; }
    public Component overlayMessage() { return overlayMessage; }
}
