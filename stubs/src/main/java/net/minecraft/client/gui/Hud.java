// Stand-in for Minecraft's HUD state: plain, not the game.
package net.minecraft.client.gui;
public class Hud {
    public int leftHeight = 39, rightHeight = 39;
    private boolean hidden;
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
}
