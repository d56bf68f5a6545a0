package com.valmetra.dabura;

import com.valmetra.progression.Technique;

/** The three light moves. */
public enum LightMove {
    /**
     * Column order: technique, energy, cooldown, windup, range, damage.
     */
    BEAM(Technique.LIGHT, 50, 49, 9, 36, 17.16F),
    BIND(Technique.SOLID_LIGHT, 65, 101, 12, 20, 9.36F),
    DARK(Technique.DARKNESS, 120, 320, 24, 23, 26.82F);

    /** Technique this move belongs to. */
    public final Technique technique;
    /** Cursed-energy cost. */
    public final int energy;
    /** Cooldown. */
    public final int cooldown;
    /** Delay before the effect. */
    public final int windup;
    /** Range. */
    public final int range;
    /** Base damage. */
    public final float damage;

    LightMove(final Technique technique, final int energy, final int cooldown, final int windup,
              final int range, final float damage) {
        this.technique = technique;
        this.energy = energy;
        this.cooldown = cooldown;
        this.windup = windup;
        this.range = range;
        this.damage = damage;
    }

    /** The move behind one technique, or null. */
    public static LightMove of(Technique technique) {
        if (technique == null) {
            return null;
        }
        return switch (technique) {
            case LIGHT -> BEAM;
            case SOLID_LIGHT -> BIND;
            case DARKNESS -> DARK;
            default -> null;
        };
    }
}
