/*
 * Derives Fuga's numbers from one flag and times its burst. of builds the stats, shrineEmpowered
 * raises an amplified set, and burstRadius and fade turn an age in ticks into the current radius
 * and opacity.
 */
package com.valmetra.ability;

/** Complete application-neutral Fuga calculation and timed lifecycle. */
public record FugaStats(
        boolean amplified, float energy, float damage, double radius, double range,
        double speed, int cooldownTicks, int castTicks) {
    public static final int CAST_TICKS = 100;
    public static final int AMPLIFIED_CAST_TICKS = 120;
    public static final int BEAM_TICKS = 12;
    public static final int EXPAND_TICKS = 30;
    public static final int HOLD_TICKS = 22;
    public static final int FADE_TICKS = 34;
    public static final int BURST_TICKS = EXPAND_TICKS + HOLD_TICKS + FADE_TICKS;

    /**
     * Normal stats are 400 energy, damage 65*1.21 ≈ 78.65, radius 12 and range ≈ 58.85; amplified
     * scales by 1.3 to 560 energy, damage ≈ 102.2, radius 15.6 and range ≈ 86.5.
     */
    public static FugaStats of(boolean amplified) {
        double boost = amplified ? 1.3 : 1.0;
        return new FugaStats(
                amplified,
                amplified ? 560.0f : 400.0f,
                (float) (65.0 * boost * 1.1 * 1.1),
                12.0 * boost,
                50.0 * boost * (amplified ? 1.1 * 1.1 : 1.07) * 1.1,
                2.5 * boost,
                amplified ? 600 : 400,
                amplified ? AMPLIFIED_CAST_TICKS : CAST_TICKS);
    }

    /** Malevolent Shrine's 10% damage and 30% radius bonus for the amplified Fuga. */
    public FugaStats shrineEmpowered() {
        // Non-amplified stats come back unchanged; for the amplified set, a radius of 15.6 becomes
        // 20.28.
        return !amplified ? this : new FugaStats(true, energy,
                damage * 1.10f, radius * 1.30, range, speed, cooldownTicks, castTicks);
    }

    public double burstRadius(float age) {
        // Ease-out cubic over the 30 expand ticks: age 15 gives 87.5% of the radius, and from age
        // 30 on it stays at full size.
        double p = Math.clamp(age / EXPAND_TICKS, 0.0f, 1.0f);
        return radius * (1.0 - Math.pow(1.0 - p, 3.0));
    }

    public float fade(float age) {
        // Stays at 1 through age 52 (expand plus hold), then falls linearly to 0 at age 86; age 69
        // gives 0.5.
        return 1.0f - Math.clamp((age - EXPAND_TICKS - HOLD_TICKS) / FADE_TICKS, 0.0f, 1.0f);
    }
}
