package com.valmetra.visual;

/**
 * Pure timing curves for the purple-form fade. Each curve uses a smoothstep
 * ramp so it eases in and out instead of jumping.
 */
public final class PurpleFade {
    /** Core fade duration in ticks. */
    public static final float CORE_TICKS = 36f;

    private static float smooth(float t) {
        double x = Math.clamp(t, 0f, 1f);
        return (float) Math.clamp(x * x * x * (x * (x * 6 - 15) + 10), 0.0, 1.0);
    }

    /**
     * Core ball size multiplier: swells by up to 10% early on, then shrinks
     * smoothly to zero by the end of the fade.
     */
    public static float coreSize(float progress) {
        float grow = 1f + 0.10f * smooth(progress / 0.22f);
        // Shrinking starts at 0.12, before the swell ends at 0.22, so the peak stays under 1.10:
        // about 1.087 at progress 0.22. Size reaches zero at progress 1.
        float shrink = 1f - smooth((progress - 0.12f) / 0.88f);
        return grow * shrink;
    }

    /** Core opacity: full until 15% progress, then a smooth fade to zero. */
    public static float coreAlpha(float progress) {
        return 1f - smooth((progress - 0.15f) / 0.85f);
    }

    /** Lightning fade duration in ticks. */
    public static final float LIGHTNING_TICKS = 52f;

    /** Trail fade duration in ticks. */
    public static final float TRAIL_TICKS = 48f;

    public static float lightningAlpha(float ticks) {
        // Takes raw ticks rather than progress, unlike the other curves. It reaches zero at 52
        // ticks.
        return 1f - smooth(ticks / LIGHTNING_TICKS);
    }

    public static float trailAlpha(float progress) {
        return 1f - smooth(progress);
    }

    private PurpleFade() {}
}
