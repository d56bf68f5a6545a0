package com.valmetra.ability;

/** Pure Mahoraga balance values and rules. */
public final class MahoragaRules {
    public static final float HEALTH = 79.560005F;
    public static final float DAMAGE = 15f;
    public static final float MOVEMENT_SPEED = 0.19500001F;
    public static final int ATTACK_INTERVAL = 16;
    public static final float HEIGHT_SCALE = 1.08f;
    public static final float WIDTH = 1.1F;
    public static final float HEIGHT = 3.2400002F;
    public static final float EYE_HEIGHT = 2.9160001F;
    // Blue pull adaptation gained per second of contact.
    public static final float BLUE_PULL_PER_SECOND = 0.02f;
    public static final int CAST_TICKS = 60;
    public static final int HIDE_TICKS = 40;
    public static final int TOGGLE_COOLDOWN_TICKS = 300;
    public static final int HIDE_COOLDOWN_TICKS = 400;
    // Cooldown after Mahoraga dies: two minutes.
    public static final int DEATH_COOLDOWN_TICKS = 120 * 20;
    // Infinity adaptation per blocked hit; twenty hits complete it.
    public static final float INFINITY_PER_HIT = 0.05f;
    public static final float ENERGY_PER_TICK = 0.025f;
    public static final float HEAL_PER_TICK = 0.1345344F;
    public static final float PASSIVE_HEAL_PER_TICK = 0.05F;
    public static final float TOTAL_HEAL_PER_TICK = 0.22144128F;
    public static final int VOID_BREAK_TICKS = 100;

    /**
     * Example: a wearer hit by a vanilla type gets 0.05 × 1.10 = 0.055; Mahoraga hit by a
     * technique gets 0.10, so ten hits complete it.
     */
    public static float learningStep(boolean passive, boolean vanilla, boolean playerMelee) {
        return (passive ? 0.05f : 0.10f) * (vanilla ? 1.10f : 1f) * (playerMelee ? 0.5f : 1f);
    }

    /**
     * Same as learningStep, but with no melee factor.
     */
    public static float advance(float current, boolean passive, boolean vanilla) {
        float step = passive ? 0.05f : 0.10f;
        return advanceBy(current, step * (vanilla ? 1.10f : 1f));
    }

    public static float advanceBy(float current, float step) {
        float next = Math.min(1f, current + step);
        // Treat a near-complete adaptation as complete so rounding cannot leave it just short of full.
        return next >= 0.9999f ? 1f : next;
    }

    /**
     * Action cooldowns are set from the later of the current ready tick and the fresh duration, so a longer running
     * cooldown is never shortened.
     */
    public static long readyAfter(long currentReadyTick, long now, int cooldownTicks) {
        // Example: ready at 500, now 100, cooldown 300 → stays 500.
        return Math.max(currentReadyTick, now + cooldownTicks);
    }

    /** Damage multiplier for an adaptation level; a complete adaptation makes incoming harm exactly zero. */
    public static float multiplier(float resistance) {
        // Example: resistance 0.55 → 0.45. Out-of-range resistance is clamped first.
        return Math.max(0f, 1f - Math.clamp(resistance, 0f, 1f));
    }

    /** Lang-key suffix for an attack id: plain ids stay as they are, damage-type ids keep only their path. */
    public static String attackLabel(String attack) {
        // Example: "minecraft:player_attack" → "player_attack"; "blue" stays "blue".
        if (attack == null || attack.isEmpty()) return "unknown";
        return attack.substring(attack.indexOf(':') + 1).replace('/', '.');
    }

}
