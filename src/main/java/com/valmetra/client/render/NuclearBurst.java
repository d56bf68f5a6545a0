/*
 * Holds the tick timing of the nuclear finale and turns an age in ticks, which may be fractional,
 * into fade weights, sizes and a stage number. Every boundary is an offset from START, so moving
 * START shifts the whole sequence. Renderers pass the same age to several of these functions so
 * that the flash, core, rays, particles and lightning stay in step.
 */
package com.valmetra.client.render;

/**
 * Shared timing for the large nuclear finale.
 */
public final class NuclearBurst {
    public static final int START = 34;

    /**
     * DETAIL_END is 74, where detailFade's argument (age - 53) / 21 reaches 1.
     */
    public static final int DETAIL_END = START + 40;
    public static final int CORE_END = START + 9;
    public static final int LIGHTNING_PULL_START = START + 21;
    public static final int LIGHTNING_END = START + 40;
    public static final int RAYS_END = DETAIL_END;
    public static final int PARTICLES_END = DETAIL_END;
    public static final int WHITE_WAKE_START = START + 11;
    public static final int WHITE_WAKE_END = DETAIL_END;
    public static final int AFTERGLOW_START = CORE_END;

    public static final int COLLAPSE_START = START + 28;
    public static final int FAR_RAYS_END = START + 52;
    public static final int STATIC_END = START + 84;
    public static final int MIST_END = START + 90;

    private NuclearBurst() {}

    /** Brief white flash at detonation. */
    public static float flash(float age) {
        // Rises over ages 33.75 to 34.65, just before START, then decays as (age - 35.35) / 4.5
        // runs from 0 to 1, which is ages 35.35 to 39.85.
        return OrbMath.smoothstep(33.75F, 34.65F, age)
            * (1.0F - OrbMath.smootherstep((age - START - 1.35F) / 4.5F));
    }

    /** Shared stellar detail envelope. */
    public static float detailFade(float age) {
        return 1.0F - OrbMath.smootherstep((age - START - 19.0F) / 21.0F);
    }

    public static float coreRadius(float age) {
        float local = age - START;
        // Zero before START and from AFTERGLOW_START (43) on; grows to 4.2 over the first 6 ticks.
        if (local < 0.0F || age >= AFTERGLOW_START) return 0.0F;
        return 4.2F * OrbMath.easeOutCubic(Math.min(1.0F, local / 6.0F));
    }

    public static float coreAlpha(float age) {
        if (age < START) return 0.0F;
        // Fades out over ages 39 to 43, the last four ticks before AFTERGLOW_START.
        return 1.0F - OrbMath.smoothstep(AFTERGLOW_START - 4.0F, AFTERGLOW_START, age);
    }

    public static float front(float age) {
        // The clamp keeps the front at 35.88 · easeOutCubic(0) before START; it reaches 35.88 at
        // age 42.
        float t = OrbMath.easeOutCubic(Math.clamp((age - START) / 8.0F, 0.0F, 1.0F));
        return 35.88F * t;
    }

    public static float rays(float age) {
        return age < START ? 0.0F : detailFade(age);
    }

    public static float particles(float age) {
        return age < START ? 0.0F : detailFade(age);
    }

    public static float lightning(float age) {
        if (age < START) {
            return 0.0F;
        }
        return OrbMath.smoothstep(START, START + 1.5F, age) * detailFade(age);
    }

    public static float lightningScale(float age) {
        if (age < START) return 0.0F;
        // Shrinks from age 55 across 19 ticks, ending at 74, which is also LIGHTNING_END.
        return 1.0F - OrbMath.smootherstep((age - LIGHTNING_PULL_START) / 19.0F);
    }

    /**
     * Stages by age: 1 below 28, 2 below 34, 3 below 43, 4 below 118, then 0.
     */
    public static int photonStage(int age) {
        if (age < START - 6) return 1;
        if (age < START) return 2;
        if (age < AFTERGLOW_START) return 3;
        if (age < STATIC_END) return 4;
        return 0;
    }
}
