/*
 * Shared timing and size constants for domains, plus pure functions of a domain's age and closing
 * tick. Ages run in ticks: casting for 40, opening for 40, fully open from 80. closingAt is
 * negative until closing begins. The easing helpers all pass through smooth, which clamps to [0,
 * 1].
 */
package com.valmetra.domain;

public final class DomainRules {
    private DomainRules() {}

    public static final float MODEL_SCALE = 1.2F;
    public static final double RADIUS = 22.8D;
    public static final int CAST_TICKS = 40;
    public static final int OPEN_TICKS = 40;
    public static final int FULLY_OPEN_TICK = CAST_TICKS + OPEN_TICKS;
    public static final int CLOSE_TICKS = 40;
    public static final int DAMAGE_INTERVAL = 40;
    public static final int BURNOUT_TICKS = 600;
    public static final int COOLDOWN_TICKS = 1200;
    public static final float ENERGY_PER_TICK = .02F;
    public static final float QUICK_COST = 200F;
    public static final int QUICK_TICKS = 4;
    public static final int QUICK_STUN_TICKS = 200;
    public static final int MOVEMENT_SLOW_TICKS = 200;
    public static final int VOID_TICKS = 800;

    public static boolean contains(double x, double y, double z) {
        return x * x + y * y + z * z <= RADIUS * RADIUS;
    }

    /**
     * Lowest block row at or above the feet, tolerating tiny floating-point error.
     */
    public static int firstClearedBlockY(double feetY) {
        // E.g. feet at 64.0000004 give 64, and feet at 64.2 give 65.
        return (int) Math.ceil(feetY - 1.0E-6D);
    }

    public static boolean fullyOpen(int age, int closingAt) {
        return closingAt < 0 && age >= FULLY_OPEN_TICK;
    }

    public static boolean damageDue(int age, int closingAt) {
        int exposure = age - FULLY_OPEN_TICK;
        // Damage lands every 40 ticks after fully opening, first at age 120, never at age 80
        // itself.
        return fullyOpen(age, closingAt) && exposure > 0 && exposure % DAMAGE_INTERVAL == 0;
    }

    public static float floor(float age) {
        return smooth((age - OPEN_TICKS) / 12F);
    }

    public static float walls(float age) {
        return smooth((age - OPEN_TICKS - 12F) / 28F);
    }

    public static float cosmos(float age) {
        return smooth((age - OPEN_TICKS - 16F) / 24F);
    }

    public static float visualStage(float age) {
        // Before age 80 this follows cosmos; afterwards it grows by 1 per 20 ticks, capped at 9
        // from age 240.
        return age < FULLY_OPEN_TICK ? cosmos(age) : 1F + Math.min(8F, (age - FULLY_OPEN_TICK) / 20F);
    }

    public static float hand(float age) {
        return smooth(age / 16F) * (1F - smooth((age - OPEN_TICKS) / 12F));
    }

    public static float visibility(float age, int closingAt) {
        // While closing, visibility holds at 1 for the first 30% of CLOSE_TICKS (12 ticks), then
        // fades to 0 by tick 40.
        return closingAt < 0 ? 1F : 1F - smooth(((age - closingAt) / CLOSE_TICKS - .3F) / .7F);
    }

    public static float fracture(float age, int closingAt) {
        return closingAt < 0 ? 0F : smooth((age - closingAt) / CLOSE_TICKS);
    }

    public static float smooth(float value) {
        double t = Math.max(0, Math.min(1, value));
        // 6t^5 − 15t^4 + 10t^3, whose slope and curvature are both zero at 0 and 1.
        return (float) (t * t * t * (t * (t * 6 - 15) + 10));
    }
}
