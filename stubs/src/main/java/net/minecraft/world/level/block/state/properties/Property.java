// Stand-in for Minecraft's block state Property: plain, not the game.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;
    protected Property(String name, Class<T> type) { this.name = name; this.type = type; }
    public String getName() { return name; }
    public abstract List<T> getPossibleValues();
    @Override public String toString() { return name; }
}
