// Stand-in for Minecraft's Font: plain, not the game (a fixed 6-pixel advance per character, 9-pixel lines).
package net.minecraft.client.gui;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
public class Font {
    public static final int ADVANCE = 6;
    public final int lineHeight = 9;
    public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE; }
    public int width(FormattedText text) { return width(text.getString()); }
    public int width(FormattedCharSequence text) { return width(FormattedCharSequence.toPlainString(text)); }
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / ADVANCE);
        if (text.codePointCount(0, text.length()) <= chars) return text;
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }
    /**
     * Each line is rebuilt from plain text, so colours and styles are dropped and wrapping counts
     * characters, while the game's split measures glyph widths and keeps each line's styling.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : wrap(text.getString(), maxWidth)) out.add(Component.literal(line).getVisualOrderText());
        return out;
    }
    public List<String> wrap(String text, int maxWidth) {
        int per = Math.max(1, maxWidth / ADVANCE);
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                if (line.length() > 0 && line.length() + 1 + word.length() > per) { lines.add(line.toString()); line.setLength(0); }
                while (word.length() > per) { if (line.length() > 0) { lines.add(line.toString()); line.setLength(0); } lines.add(word.substring(0, per)); word = word.substring(per); }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
