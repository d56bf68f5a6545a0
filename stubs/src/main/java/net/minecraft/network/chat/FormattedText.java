// Stand-in for Minecraft's FormattedText: plain, not the game.
package net.minecraft.network.chat;

public interface FormattedText {
    FormattedText EMPTY = () -> "";

    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
