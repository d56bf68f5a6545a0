// Stand-in for Minecraft's IntegerProperty: plain, not the game.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

public final class IntegerProperty extends Property<Integer> {
    public final int min, max;
    private IntegerProperty(String name, int min, int max) { super(name, Integer.class); this.min = min; this.max = max; }
    /**
     * Unlike the game, this stub accepts a negative min or a max not above min.
     */
    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }
    @Override public List<Integer> getPossibleValues() { List<Integer> l = new ArrayList<>(); for (int i = min; i <= max; i++) l.add(i); return l; }
}
