/*
 * Turns cast-effect ages in ticks into size and strength factors, each eased by a clamped quintic
 * smoothstep.
 */
package com.valmetra.visual;

/** Pure timing functions for cast effects. */
public final class EffectTiming {
    public static final float RED_FORM_TICKS = 12f;

    private EffectTiming() {}

    public static float smooth(float t) {
        double x = Math.max(0, Math.min(1, t));
        return (float) (x * x * x * (x * (x * 6 - 15) + 10));
    }

    public static float launchSize(float frozenSize, float elapsedTicks) {
        // Eases from frozenSize to 1 over 6 ticks; frozenSize 0.4 at 3 ticks gives
        // 0.4+0.6*0.5=0.7.
        return frozenSize + (1f - frozenSize) * smooth(elapsedTicks / 6f);
    }

    public static float recoil(float agedTicks) {
        if (agedTicks < 0 || agedTicks >= RED_FORM_TICKS) return 0f;
        float in = smooth(agedTicks / 2f);
        // Rises over ticks 0-2, then decays to zero at tick 12, matching the RED_FORM_TICKS
        // cutoff.
        float decay = 1f - smooth((agedTicks - 2f) / 10f);
        return in * decay;
    }

    public static float afterglow(float agedTicks) {
        if (agedTicks < 0) return 0f;
        return 1f - smooth(agedTicks / 7f);
    }
}
