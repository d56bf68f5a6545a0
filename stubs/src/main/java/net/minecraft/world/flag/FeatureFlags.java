// Stand-in for Minecraft's FeatureFlags: plain, not the game.
package net.minecraft.world.flag;

public final class FeatureFlags {
    private FeatureFlags() {}
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.of();
    public static final FeatureFlagSet DEFAULT_FLAGS = FeatureFlagSet.of();
}
