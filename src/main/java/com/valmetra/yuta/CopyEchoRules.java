/*
 * Supplies per-technique rules for copied-technique echoes: family checks for blue, red, grid and
 * slash techniques, how long an echo lives, on which ages it hits, and its base damage. Ice, light
 * and blood-art damage is read from those techniques' own move tables, while the rest are fixed
 * figures. The three constants set the echo period, the sword count and the sword damage scale
 * that MutualLove uses.
 */
package com.valmetra.yuta;

import com.valmetra.ability.BlackFlash;
import com.valmetra.ability.SlashGridStats;
import com.valmetra.ability.SlashStats;
import com.valmetra.choso.BloodArt;
import com.valmetra.dabura.LightMove;
import com.valmetra.progression.Technique;
import com.valmetra.uraume.IceMove;

public final class CopyEchoRules {
    /**
     * Gap in domain age between domain-wide echoes; MutualLove fires them at ages 180, 280, 380
     * and so on.
     */
    public static final int INTERVAL = 100;
    public static final int MAX_SWORDS = 20;
    /**
     * Scales a sword strike, so an original damage of 10 lands as 5.6.
     */
    public static final float SWORD_MULTIPLIER = 0.56f;

    public static boolean blue(Technique t) {
        return t == Technique.BLUE || t == Technique.AMPLIFIED_BLUE;
    }

    public static boolean red(Technique t) {
        return t == Technique.RED || t == Technique.AMPLIFIED_RED;
    }

    public static boolean grid(Technique t) {
        return t == Technique.SLASH_GRID || t == Technique.AMPLIFIED_SLASH_GRID;
    }

    public static boolean slash(Technique t) {
        return grid(t)
                || t == Technique.DISMANTLE
                || t == Technique.AMPLIFIED_DISMANTLE
                || t == Technique.SLASH_STORM;
    }

    /**
     * Checks run top to bottom and the first match wins; blue() sends BLUE to 60 and
     * AMPLIFIED_BLUE to 146, and every unlisted technique lives 18.
     */
    public static int lifetime(Technique t) {
        if (t == Technique.DARKNESS) return 42;
        if (t == Technique.MAX_ELEPHANT) return 38;
        if (t == Technique.BLUE_FISTS) return 22;
        if (t == Technique.BLACK_FLASH) return 68;
        if (t == Technique.DIVERGENT_FIST) return 24;
        if (t == Technique.NUE) return 38;
        if (t == Technique.TOAD) return 62;
        if (blue(t)) return t == Technique.BLUE ? 60 : 146;
        if (t == Technique.BLOOD_BEAM) return 24;
        if (t == Technique.SLASH_STORM) return 24;
        return 18;
    }

    /**
     * MAX_ELEPHANT hits at ages 4, 10, 16, 22, 28 and 34; BLUE at 20 and 40, below its lifetime of
     * 60; BLOOD_BEAM at 4, 9, 14 and 19; any unlisted technique only at 4.
     */
    public static boolean hitDue(Technique t, int age) {
        if (t == Technique.DARKNESS) return age == 31;
        if (t == Technique.MAX_ELEPHANT) return age >= 4 && age % 6 == 4;
        if (t == Technique.NUE) return age == 4 || age == 16 || age == 28;
        if (t == Technique.TOAD) return age == 12 || age == 32 || age == 52;
        if (blue(t)) return age > 4 && age % 20 == 0;
        if (t == Technique.BLOOD_BEAM || t == Technique.SLASH_STORM) return age >= 4 && age % 5 == 4;
        if (t == Technique.DIVERGENT_FIST) return age == 10;
        return age == 4;
    }

    /**
     * Switching on a null technique throws NullPointerException; unlisted techniques get 0.
     */
    public static float baseDamage(Technique t) {
        return switch (t) {
            case PIERCING_BLOOD, SLICING_EXORCISM, SUPERNOVA -> BloodArt.of(t).damage;
            case LIGHT_BARRAGE -> 4.8f;
            case LIGHT, SOLID_LIGHT, DARKNESS -> LightMove.of(t).damage;
            case FROST_CALM, ICEFALL, MAXIMUM_FROST_CALM -> IceMove.of(t).damage;
            case BLUE -> 0f;
            case AMPLIFIED_BLUE -> 2.2f;
            case RED -> 14.52f;
            case AMPLIFIED_RED -> 31.46f;
            case DISMANTLE -> SlashStats.NORMAL.damage();
            case AMPLIFIED_DISMANTLE -> SlashStats.AMPLIFIED.damage();
            case SLASH_GRID -> SlashGridStats.NORMAL.damage();
            case AMPLIFIED_SLASH_GRID -> SlashGridStats.AMPLIFIED.damage();
            case SLASH_STORM -> 2.0f;
            case BLOOD_BEAM -> 3.888f;
            case BLACK_FLASH -> BlackFlash.damage(8f, false);
            case BODY_REINFORCEMENT -> 2.5f;
            case BLUE_FISTS, DIVERGENT_FIST, TOAD -> 4.0f;
            case NUE -> 4.8f;
            case MAX_ELEPHANT -> 1.2f;
            case TIGER_FUNERAL -> 9.6f;
            case DIVINE_DOG_BLACK, DIVINE_DOG_WHITE -> 8f;
            default -> 0f;
        };
    }

    private CopyEchoRules() {
    }
}
