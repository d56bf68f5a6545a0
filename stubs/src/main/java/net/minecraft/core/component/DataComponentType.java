// Stand-in for Minecraft's DataComponentType: plain, not the game.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    public static <T> DataComponentType<T> named(String name) { return new DataComponentType<>(name); }

    @Override public String toString() { return name; }
}
