// Stand-in for Minecraft's NumericTag: plain, not the game.
package net.minecraft.nbt;

import java.util.Optional;

public interface NumericTag extends Tag {
    Number box();

    @Override default Optional<Number> asNumber() { return Optional.of(box()); }

    @Override default Object toPlain() { return box(); }
}
