// Stand-in for Minecraft's KeybindContents: plain, not the game. The client sets the resolver that
// names the key bound to a mapping; until then the mapping name is shown.
package net.minecraft.network.chat.contents;

import java.util.function.Function;
import net.minecraft.network.chat.ComponentContents;

public record KeybindContents(String name) implements ComponentContents {
    public static volatile Function<String, String> nameResolver = Function.identity();

    public String getName() { return name; }

    @Override public String text() { return nameResolver.apply(name); }
}
