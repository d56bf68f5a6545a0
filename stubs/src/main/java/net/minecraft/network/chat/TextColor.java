// Stand-in for Minecraft's TextColor: plain, not the game.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record TextColor(int value) {
    public static TextColor fromRgb(int rgb) { return new TextColor(rgb & 0xFFFFFF); }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.isColor() ? new TextColor(format.getColor()) : null;
    }

    /**
     * Always hex here; Minecraft names legacy colors.
     */
    public String serialize() { return String.format(java.util.Locale.ROOT, "#%06X", value); }
}
