// Stand-in for Minecraft's IntArrayTag: plain, not the game.
package net.minecraft.nbt;

public final class IntArrayTag implements Tag {
    private int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public int[] getAsIntArray() { return data; }

    @Override public IntArrayTag copy() { return new IntArrayTag(data.clone()); }

    @Override public Object toPlain() {
        java.util.List<Object> out = new java.util.ArrayList<>();
        for (int v : data) out.add(v);
        return out;
    }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && java.util.Arrays.equals(data, t.data); }

    @Override public int hashCode() { return java.util.Arrays.hashCode(data); }

    @Override public String toString() { return java.util.Arrays.toString(data); }
}
