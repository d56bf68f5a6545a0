package com.valmetra.domain;

public final class HometownRules {
    /** Length of a clash in ticks (ten seconds). */
    public static final int CLASH_TICKS = 200;
    public static final float DAMAGE = 2.64f;
    public static final float ENERGY_PER_TICK = 0.13f;

    /**
     * Hometown uses the same damage timing as ShrineRules.
     */
    public static boolean damageDue(int age, int closingAt) {
        return ShrineRules.damageDue(age, closingAt);
    }

    private HometownRules() {}
}
