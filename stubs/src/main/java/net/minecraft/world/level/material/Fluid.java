// Stand-in for Minecraft's Fluid: plain, not the game.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;

public abstract class Fluid {
    private final String id;
    private final Set<String> tags;
    private FluidState defaultState;
    protected Fluid(String id, Set<String> tags) { this.id = id; this.tags = tags; }
    public String id() { return id; }
    /**
     * Matches on the tag path alone and ignores its namespace, unlike the game.
     */
    public boolean is(TagKey<Fluid> tag) { return tags.contains(tag.location().getPath()); }
    public boolean isSame(Fluid other) { return other == this; }
    public boolean isEmpty() { return false; }
    public final FluidState defaultFluidState() { if (defaultState == null) defaultState = new FluidState(this, isEmpty() ? 0 : 8, true); return defaultState; }
    @Override public String toString() { return "minecraft:" + id; }
}
