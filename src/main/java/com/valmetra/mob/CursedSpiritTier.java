package com.valmetra.mob;

/** Cursed spirit grades, from the weakest (Tier-3) to special grade. */
public enum CursedSpiritTier {
    TIER_3(3), TIER_2(2), TIER_1(1), SPECIAL(0);

    /** Numeric grade; lower is stronger. */
    public final int rank;

    CursedSpiritTier(int rank) {
        this.rank = rank;
    }

    /** Stat multiplier applied for this tier. */
    public double statScale() {
        // Tier-2 is 1.3, Tier-1 is 1.3 × 1.3, and special is 1.69 × 1.1 rather than 1.3 cubed.
        return this == SPECIAL ? 1.8590000000000004 : this == TIER_1 ? 1.6900000000000002 : this == TIER_2 ? 1.3 : 1.0;
    }
}
