// Stand-in for Minecraft's Component: plain, not the game.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends com.mojang.brigadier.Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    @Override default String getString() {
        StringBuilder sb = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) sb.append(sibling.getString());
        return sb.toString();
    }

    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }

    /**
     * Each sibling is copied in turn here, unlike Minecraft, whose copy puts the same sibling
     * objects into a new list.
     */
    default MutableComponent copy() {
        MutableComponent copy = plainCopy().setStyle(getStyle());
        for (Component sibling : getSiblings()) copy.append(sibling.copy());
        return copy;
    }

    FormattedCharSequence getVisualOrderText();

    static MutableComponent empty() { return MutableComponent.create(ComponentContents.EMPTY); }

    static MutableComponent literal(String text) { return MutableComponent.create(new PlainTextContents(text)); }

    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, new Object[0])); }

    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }



    static MutableComponent keybind(String name) { return MutableComponent.create(new KeybindContents(name)); }
}
