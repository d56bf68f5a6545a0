package com.valmetra.entity;

import net.minecraft.util.Mth;

/** Pure helpers for the nuclear Red/Blue collision timeline. */
public final class NukeTimeline {
    /** Beat 1: both spheres converge. */
    public static final int MERGE_TICKS = 28;
    /** Beat 2: the purple point that launches the expansion. */
    public static final int FLASH_TICKS = 6;
    /** Beat 3: the expansion starts after MERGE_TICKS + FLASH_TICKS (= 34). */
    public static final int EXPAND_START = MERGE_TICKS + FLASH_TICKS;
    /**
     * The expansion ends at tick 76.
     */
    public static final int EXPAND_TICKS = 42;
    /** Beat 4: the completed purple sphere persists before it fades. */
    public static final int HOLD_TICKS = 30;
    public static final int FADE_TICKS = 34;
    /**
     * Tick 106 is 34 + 42 + 30.
     */
    public static final int FADE_START = EXPAND_START + EXPAND_TICKS + HOLD_TICKS;
    /** Beat 5: the core has fully faded. */
    public static final int CORE_END = FADE_START + FADE_TICKS;
    /** Beat 6: the only lingering element: the purple afterglow. */
    public static final int AFTERGLOW_TICKS = 20;
    public static final int LIGHTNING_FADE_TICKS = 12;
    /**
     * Tick 172 is 140 + 20 + 12.
     */
    public static final int LIFETIME = CORE_END + AFTERGLOW_TICKS + LIGHTNING_FADE_TICKS;

    public static final double REFERENCE_RADIUS = 27.6;
    /**
     * This is written out, not computed: 27.6 × 1.3 = 35.88. Changing BLAST_SCALE leaves it as is.
     */
    public static final double RADIUS = 35.88; // REFERENCE_RADIUS scaled by BLAST_SCALE
    public static final float BLAST_SCALE = 1.3f;
    private NukeTimeline() { }

    /** 0 when the spheres start converging, 1 once they have merged. */
    public static float mergeProgress(float age) {
        return Mth.clamp(age / MERGE_TICKS, 0, 1);
    }

    public static float radius(float age) {
        return (float) RADIUS * expansion(age);
    }

    /** OutCubic ease of the expansion. */
    public static float expansion(float age) {
        // At the halfway mark (t = 0.5, age 55) this gives 0.875, so most of the growth comes
        // early.
        float t = Mth.clamp((age - EXPAND_START) / EXPAND_TICKS, 0, 1);
        float inv = 1 - t;
        return 1 - inv * inv * inv;
    }

    /** The complete purple sphere holds, then smoothly fades. */
    public static float fade(float age) {
        // This is 1 until tick 106 and 0 from tick 140 on.
        return 1 - smooth((age - FADE_START) / FADE_TICKS);
    }

    /** The drawn expanded radius, shrinking as the sphere fades. */
    public static float visualRadius(float age) {
        return radius(age) * (1 - smooth((age - FADE_START) / FADE_TICKS));
    }

    /** The thunder tapers off after the afterglow. */
    public static float lightningFade(float age) {
        // This is 1 through tick 160 and reaches 0 at 172, the end of LIFETIME.
        return 1 - smooth((age - CORE_END - AFTERGLOW_TICKS) / LIGHTNING_FADE_TICKS);
    }

    private static float smooth(float value) {
        float t = Mth.clamp(value, 0, 1);
        // Smoothstep: 0 → 0, 0.5 → 0.5, 1 → 1, with zero slope at both ends.
        return t * t * (3 - 2 * t);
    }
}
