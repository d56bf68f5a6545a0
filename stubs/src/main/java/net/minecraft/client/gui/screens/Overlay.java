// Stand-in for Minecraft's Overlay: plain, not the game.
package net.minecraft.client.gui.screens;
public abstract class Overlay {
    public boolean isPauseScreen() { return true; }
}
