/*
 * Holds the Simple Domain tuning values and pure helpers that SimpleDomain uses for blocking,
 * durability and cooldown math.
 */
package com.valmetra.domain;

/** Pure Simple Domain tuning and state rules. */
public final class SimpleDomainRules {
    public static final float ENERGY_PER_SECOND = 1.0F;
    public static final float ENERGY_PER_TICK = ENERGY_PER_SECOND / 20.0F;
    public static final int COOLDOWN_TICKS = 6 * 20;
    public static final float RADIUS = 2.4F;
    public static final int FADE_TICKS = 7;
    public static final float DURABILITY_SHARE = 0.6F;
    public static final float BROKEN_DAMAGE_MULTIPLIER = 0.5F;

    private SimpleDomainRules() { }

    public static boolean blocks(boolean active, float durability, boolean physicalSureHit) {
        return active && durability > 0.0F && physicalSureHit;
    }

    public static float capacity(float maximumHealth) {
        return Math.max(0.0F, maximumHealth) * DURABILITY_SHARE;
    }

    public static int remaining(long now, long readyAt) {
        // Clamps the tick difference to the int range before casting: readyAt 1000 with now 1030
        // gives 0.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, readyAt - now));
    }

    /**
     * Rounds up to whole seconds: 21 ticks give 2, 20 give 1, and 0 or negative gives 0.
     */
    public static int seconds(int ticks) { return (Math.max(0, ticks) + 19) / 20; }
}
