// Stand-in for Minecraft's TranslatableContents: plain, not the game. Translation goes through
// Language; without an entry the text is the key followed by its arguments.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public record TranslatableContents(String key, String fallback, Object[] args) implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    public String getKey() { return key; }

    private static String argText(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    @Override public String text() {
        Language language = Language.getInstance();
        String format = language.has(key) ? language.getOrDefault(key) : fallback;
        // With no entry and no fallback, this stub shows the key and then the bracketed arguments,
        // where Minecraft uses the key itself as the format.
        if (format == null) {
            if (args.length == 0) return key;
            List<String> parts = new ArrayList<>();
            for (Object a : args) parts.add(argText(a));
            return key + " " + parts;
        }
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(format);
        int next = 0;
        int last = 0;
        while (m.find()) {
            out.append(format, last, m.start());
            last = m.end();
            if (m.group(2).equals("%")) {
                out.append('%');
                continue;
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // An index out of range gives empty text here; Minecraft fails the format and shows
            // its raw text.
            out.append(index >= 0 && index < args.length ? argText(args[index]) : "");
        }
        out.append(format.substring(last));
        return out.toString();
    }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && java.util.Objects.equals(fallback, t.fallback)
                && java.util.Arrays.equals(args, t.args);
    }

    @Override public int hashCode() { return key.hashCode() * 31 + java.util.Arrays.hashCode(args); }

    @Override public String toString() { return "translation{key='" + key + "', args=" + java.util.Arrays.toString(args) + "}"; }
}
