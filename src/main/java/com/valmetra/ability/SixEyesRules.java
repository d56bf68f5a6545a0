package com.valmetra.ability;

/** Gameplay constants for Six Eyes. */
public final class SixEyesRules {
	public static final double RANGE = 40.0;
	public static final float COST_MULTIPLIER = 0.7F;
	public static final float COOLDOWN_MULTIPLIER = 0.9F;
	/** 4% chance to deflect an eligible hit. */
	public static final float DEFLECT_CHANCE = 0.04F;

	public static float cost(float base, boolean enabled) {
		return enabled ? base * COST_MULTIPLIER : base;
	}

	/** Infinity drain is base × 5.746 without Six Eyes; with it, only the cost multiplier applies. */
	public static float infinityDrain(float base, boolean enabled) {
		// Base 1 drains 5.746 without Six Eyes and 0.7 with it.
		return cost(base * (enabled ? 1F : 5.746F), enabled);
	}

	public static int cooldown(int base, boolean enabled) {
		// Rounds to whole ticks: base 200 gives 180, base 5 gives 5 (4.5 rounds up).
		return enabled ? Math.round(base * COOLDOWN_MULTIPLIER) : base;
	}

	public static boolean deflect(float roll) {
		// Accepts rolls in [0, 0.04). Negative rolls never deflect.
		return roll >= 0F && roll < DEFLECT_CHANCE;
	}

	private SixEyesRules() {}
}
