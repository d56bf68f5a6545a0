// Stand-in for Minecraft's Fluids: plain, not the game.
package net.minecraft.world.level.material;

import java.util.Set;

public final class Fluids {
    private Fluids() {}
    public static final Fluid EMPTY = new Fluid("empty", Set.of()) { @Override public boolean isEmpty() { return true; } };
    /**
     * This stub has no FLOWING_WATER or FLOWING_LAVA, unlike Minecraft's Fluids.
     */
    public static final FlowingFluid WATER = new FlowingFluid("water", Set.of("water"));
    public static final FlowingFluid LAVA = new FlowingFluid("lava", Set.of("lava"));
}
