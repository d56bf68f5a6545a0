/*
 * Fixed cast parameters for the Purple variants: timings in ticks, energy cost, damage, speed,
 * range, radii and visual scale. Variant 2 selects TWO_HUNDRED, 1 selects AMPLIFIED, and any other
 * number selects NORMAL. technique maps the same numbers to the matching Technique.
 */
package com.valmetra.ability;

import com.valmetra.progression.Technique;

/** Cast values for each Purple variant; unknown variants fall back to normal Purple. */
public record PurpleStats(int castTicks, int cooldownTicks, float energyCost, float damage,
                          double speed, double range, double eraseRadius, double damageRadius,
                          float visualScale) {
    public static final float VISUAL_GROWTH = 1.25f;
    public static final PurpleStats NORMAL = new PurpleStats(80, 20 * 21, 150f,
            59.280003f, 2.1d, 34.848d,
            7.0d, 14.4d, 1.375f);
    /**
     * NORMAL with 10% more range (34.848 × 1.1 = 38.3328), all other fields unchanged.
     */
    public static final PurpleStats MAX_NORMAL = NORMAL.withRange(NORMAL.range * 1.1d);
    private static final double PREVIOUS_AMPLIFIED_RANGE = 69.621552d;
    public static final PurpleStats AMPLIFIED = new PurpleStats(160, 647, 210f,
            107.88961f, 1.89d,
            88.871911128d,
            9.8d, 20.16d, 2.77725f);
    /**
     * Derived from AMPLIFIED: speed × 0.72 gives 1.3608, and the erase radius, damage radius and
     * visual scale are each × 2.4 (23.52, 48.384 and about 6.665).
     */
    public static final PurpleStats TWO_HUNDRED = new PurpleStats(320, 678,
            300f, 124.92481f, AMPLIFIED.speed * 0.8d * 0.9d,
            136.91078200799996d,
            AMPLIFIED.eraseRadius * 2.4d, AMPLIFIED.damageRadius * 2.4d,
            AMPLIFIED.visualScale * 2.4f);

    public static PurpleStats of(int variant) {
        return variant == 2 ? TWO_HUNDRED : of(variant == 1);
    }

    public static Technique technique(int variant) {
        return variant == 2 ? Technique.PURPLE_200
                : variant == 1 ? Technique.AMPLIFIED_PURPLE : Technique.PURPLE;
    }

    public static PurpleStats of(boolean amplified) {
        return amplified ? AMPLIFIED : NORMAL;
    }

    private PurpleStats withRange(double value) {
        return new PurpleStats(castTicks, cooldownTicks, energyCost, damage, speed, value,
                eraseRadius, damageRadius, visualScale);
    }

    /** Scales this variant's cast age onto normal Purple's cast duration for visuals. */
    public float visualCastAge(float ticks) {
        // Maps this variant's cast age onto NORMAL's 80-tick timeline, clamped to 0–80. For
        // example, AMPLIFIED (160 ticks) at age 80 gives 80 × 80 / 160 = 40.
        return Math.max(0f, Math.min(NORMAL.castTicks, ticks * NORMAL.castTicks / castTicks));
    }
}
