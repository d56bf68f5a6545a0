/*
 * Fixed stats and timing values for cursed spirits, kept as public constants on a class that
 * cannot be instantiated.
 */
package com.valmetra.mob;

/** Stat and behaviour constants for cursed spirits. */
public final class CursedSpiritRules {
    public static final float HEALTH = 26.0F, ENERGY = 100.0F;
    public static final double MOVEMENT_SPEED = 0.23D, ATTACK_DAMAGE = 4.290000000000001D;
    public static final int ATTACK_INTERVAL = 32, ATTACK_ANIMATION = 12, WINDUP = 4;
    public static final int HEALTH_LEVELS = 3, EXPERIENCE_DROP = 1, VARIANTS = 3;
    public static final int SPAWN_WEIGHT = 12;

    private CursedSpiritRules() {
    }
}
