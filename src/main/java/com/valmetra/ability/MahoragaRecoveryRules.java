package com.valmetra.ability;

/** Pure timing/eligibility functions for destructible Mahoraga limb visuals. */
public final class MahoragaRecoveryRules {
    public static final int LEFT_ARM = 0;
    public static final int RIGHT_ARM = 1;
    public static final int LEFT_LEG = 2;
    public static final int RIGHT_LEG = 3;
    public static final int HEAD = 4;
    /**
     * Part indices run from 0 to PARTS - 1.
     */
    public static final int PARTS = 5;

    // Phases of a severed part in ticks: missing, regrowing, then settling.
    public static final int MISSING_TICKS = 8;
    public static final int GROW_TICKS = 64;
    public static final int SETTLE_TICKS = 16;
    public static final int RECOVERY_TICKS = MISSING_TICKS + GROW_TICKS + SETTLE_TICKS;
    public static final int ADAPT_FLAME_TICKS = 48;
    public static final int DEBRIS_TICKS = 40;

    private MahoragaRecoveryRules() {
    }

    /**
     * A negative age means no severed part, so the part is full. Otherwise it stays at 0 for
     * MISSING_TICKS and eases to 1 by tick 72.
     */
    public static float growth(float age) {
        if (age < 0f) {
            return 1f;
        }
        return smooth((age - MISSING_TICKS) / GROW_TICKS);
    }

    public static float smooth(float value) {
        float clamped = Math.clamp(value, 0f, 1f);
        return clamped * clamped * (3f - 2f * clamped);
    }

    public static float flame(float age) {
        if (age < 0f) {
            return 0f;
        }
        // Rises over the first ticks and fades out over the last 16 ticks of the flame.
        final float peak = 4f;
        // Example: age 2 → smooth(0.5) × smooth(2.875) = 0.5 × 1 = 0.5.
        return smooth(age / peak) * smooth((ADAPT_FLAME_TICKS - age) / 16f);
    }

    /** Convert one confirmed server-health-damage event into a discrete loss chance. */
    public static float woundChance(float healthDamage, float maxHealth) {
        // Hits under 2.5 never wound; hits of at least 15% of max health always do. Example: 5 of
        // 79.56 → 0.12 + 0.126 ≈ 0.246.
        if (healthDamage < 2.5f) {
            return 0f;
        }
        if (healthDamage >= maxHealth * 0.15f) {
            return 1f;
        }
        return Math.min(0.75f, 0.12f + (healthDamage / maxHealth) * 2f);
    }
}
