/*
 * Pure numeric rules for one character path, mostly driven by a finger count clamped to 0 through
 * 20: step values switch at 10 or 20 fingers, and health scales with a bonus-hearts count.
 */
package com.valmetra.ability;

import com.valmetra.progression.ProgressionRules;
import com.valmetra.progression.Technique;

public final class YujiRules {
    public static final float DOMAIN_BLACK_FLASH_BONUS = 0.10F;
    public static final double MAX_HEALTH_BONUS = 0.20;
    public static final double MAX_HEALTH_EXTRA = 6.0;

    private YujiRules() {}

    public static int armorPoints(int tier) {
        // Tiers of 5 and above are fixed at 24; lower tiers use ProgressionRules.
        return tier >= 5 ? 24 : ProgressionRules.armorPoints(tier);
    }

    public static int fingers(int value) {
        return Math.clamp(value, 0, 20);
    }
    public static int threshold(Technique t) { return switch (t) {
        case SLASH_GRID -> 20; case BLOOD_BEAM, AMPLIFIED_DISMANTLE -> 15;
        // Techniques not listed return 0.
        case DISMANTLE -> 5; default -> 0; }; }
    public static int energy(int fingers) { return fingers >= 10 ? 800 : 500; }
    public static float chance(int fingers) { return fingers >= 20 ? 0.18F : 0.08F; }
    /**
     * At 20 fingers inside their own domain the chance is 0.18 + 0.10 = 0.28.
     */
    public static float chance(int fingers, boolean ownDomain) {
        return chance(fingers) + (ownDomain ? DOMAIN_BLACK_FLASH_BONUS : 0.0F);
    }
    public static double fistBonus(int fingers) { return fingers >= 10 ? 1.50 : 1.45; }
    public static float damageMultiplier(int fingers) { return fingers >= 10 ? 0.65F : 0.70F; }

    public static double healthBonus(int gojoBonusHearts) {
        return gojoBonusHearts * 2 * 0.85;
    }

    public static double passiveHealthBonus(int gojoBonusHearts) {
        return healthBonus(gojoBonusHearts) + 5.0;
    }

    /**
     * With 0 hearts this is (20 + 5) * 1.2 = 30; with 2 hearts it is (20 + 3.4 + 5) * 1.2 = 34.08.
     */
    public static double maxHealth(int gojoBonusHearts) {
        return (20.0 + passiveHealthBonus(gojoBonusHearts)) * (1.0 + MAX_HEALTH_BONUS);
    }
}
