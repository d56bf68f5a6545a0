// Stand-in for Minecraft's FeatureFlagSet: plain, not the game (no experimental features exist here).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet(0L);
    private final long mask;
    private FeatureFlagSet(long mask) { this.mask = mask; }
    public static FeatureFlagSet of() { return EMPTY; }
    public boolean isEmpty() { return mask == 0L; }
    public FeatureFlagSet join(FeatureFlagSet other) { return new FeatureFlagSet(mask | other.mask); }
    @Override public boolean equals(Object o) { return o instanceof FeatureFlagSet f && f.mask == mask; }
    @Override public int hashCode() { return Long.hashCode(mask); }
}
