// Stand-in for Minecraft's ByteTag: plain, not the game.
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }

    public static ByteTag valueOf(boolean value) { return new ByteTag((byte) (value ? 1 : 0)); }

    @Override public ByteTag copy() { return this; }

    @Override public Number box() { return value; }

    /**
     * Unlike the game, prints no SNBT b suffix.
     */
    @Override public String toString() { return String.valueOf(value); }
}
