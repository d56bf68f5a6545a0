// Stand-in for Minecraft's ComponentContents: plain, not the game.
package net.minecraft.network.chat;

public interface ComponentContents {
    ComponentContents EMPTY = () -> "";

    /** The text of these contents alone, translated where that applies. */
    String text();
}
