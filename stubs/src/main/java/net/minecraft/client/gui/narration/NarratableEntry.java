// Stand-in for Minecraft's NarratableEntry: plain, not the game.
package net.minecraft.client.gui.narration;
public interface NarratableEntry {}
