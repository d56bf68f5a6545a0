/*
 * Holds the constants and pure functions for shrine timing, geometry, damage and erasure pacing; a
 * closingAt below zero means the shrine is not closing. On the timeline, the cast phase runs from
 * age 0 to 40, the opening animation from 40 to 80, the shrine is fully open from 80, and damage
 * falls every 20 ticks after that.
 */
package com.valmetra.domain;

public final class ShrineRules {
    public static final double RADIUS = 81.81627999999999;
    private static final double DAMAGE_REACH_SCALE = 1.3;
    public static final double DAMAGE_RADIUS = 148.90562959999997;
    public static final float VISUAL_SCALE = 1.3F;
    public static final int CAST_TICKS = 40;
    public static final int OPEN_TICKS = CAST_TICKS;
    public static final int FULLY_OPEN_TICK = CAST_TICKS * 2;
    public static final int CLOSE_TICKS = 40;
    public static final float ENERGY_PER_TICK = 0.13F;
    public static final int DAMAGE_INTERVAL = 20;
    public static final float DAMAGE = 2.64F;
    public static final double DAMAGE_DEPTH = 38.22;
    public static final double DAMAGE_HEIGHT = 107.01599999999999;

    public static final int LATE_DOMAIN_TICKS = 60;
    public static final int ERASE_TICKS = 300;
    public static final int RESCAN_TICKS = 40;
    public static final double TEMPLE_BACK = 11.699999570846558;
    public static final int CLASH_TICKS = 200;

    public static float sureHitDamage(boolean closed) {
        return closed
                ? 3.1416004F
                : 2.64F;
    }

    private ShrineRules() {
    }

    public static boolean contains(double x, double y, double z) {
        // Takes coordinates relative to the center and runs a sphere test against a fixed squared
        // limit.
        return x * x + y * y + z * z <= 6693.903673038399;
    }

    public static boolean containsDamage(double x, double feetY, double z) {
        // A cylinder test with feetY relative to the shrine; the vertical bounds sit just past
        // DAMAGE_DEPTH and DAMAGE_HEIGHT, so values equal to those constants pass.
        return feetY >= -38.220000999999996
                && feetY <= 107.01600099999999
                && x * x + z * z <= 22172.886526572387;
    }

    /** The lowest block Y the terrain erasure clears. */
    public static int firstErasedY(double feetY) {
        return DomainRules.firstClearedBlockY(feetY);
    }

    public static boolean fullyOpen(int age, int closingAt) {
        return closingAt < 0 && age >= FULLY_OPEN_TICK;
    }

    /**
     * At age 100 the exposure is 20 and damage is due; at age 80 the exposure is 0 and at 110 it
     * is 30, so neither is due.
     */
    public static boolean damageDue(int age, int closingAt) {
        int exposure = age - FULLY_OPEN_TICK;
        return fullyOpen(age, closingAt)
                && exposure > 0 && exposure % DAMAGE_INTERVAL == 0;
    }

    public static float open(float age) {
        // The fraction passed to smooth is 0 at age 40 and 1 at age 80.
        return DomainRules.smooth((age - CAST_TICKS) / (float) OPEN_TICKS);
    }

    public static float visibility(float age, int closingAt) {
        // Stays at 1 while the shrine is not closing; after that the fraction runs from 0 to 1
        // over CLOSE_TICKS from closingAt.
        return closingAt < 0
                ? 1.0F
                : 1.0F - DomainRules.smooth((age - closingAt) / (float) CLOSE_TICKS);
    }

    /** Strokes to spend this tick so the remaining blocks are cleared
     *  by the deadline, clamped to 2..48. */
    public static int strokes(int remainingBlocks, int ticksLeft, double perStroke) {
        if (remainingBlocks <= 0) {
            return 0;
        }
        // ticksLeft is floored at 10 to avoid spikes near the deadline. For example, 300 blocks
        // with 50 ticks left gives ceil(300 / 150) = 2, while 3000 blocks with 5 ticks left gives
        // 3000 / 30 = 100, clamped to 48.
        int need = (int) Math.ceil(remainingBlocks
                / (Math.max(10, ticksLeft) * Math.max(1.0, perStroke)));
        return Math.max(2, Math.min(48, need));
    }
}
