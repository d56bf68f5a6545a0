// Stand-in for Minecraft's IntTag: plain, not the game.
package net.minecraft.nbt;

public record IntTag(int value) implements NumericTag {
    public static IntTag valueOf(int value) { return new IntTag(value); }

    @Override public IntTag copy() { return this; }

    @Override public Number box() { return value; }

    @Override public String toString() { return String.valueOf(value); }
}
