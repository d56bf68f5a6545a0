/*
 * Holds fixed tuning for the single slash: damage, energy, cooldown, blade length and thickness
 * for each strength, plus shared timing, range, speed and hold-volley constants. growth and edge
 * shape the blade over its age, and hitRadius and targetRadius turn thickness into collision
 * radii.
 */
package com.valmetra.ability;

import net.minecraft.world.phys.Vec3;

public record SlashStats(float damage, float energy, int cooldownTicks,
						 float length, float thickness) {
	public static final SlashStats NORMAL = new SlashStats(6.6f, 20.0f, 40, 2.8f, 0.26f);
	public static final SlashStats AMPLIFIED = new SlashStats(13.200001f, 40.0f, 120, 4.862f, 0.352f);
	public static final double HIT_SCALE = 1.3;
	public static final int CAST_TICKS = 4;
	public static final int FADE_TICKS = 12;
	public static final int ANIMATION_TICKS = 13;
	public static final double RANGE = 14.399999999999999;
	public static final double SPEED = 1.25;
	public static final int HOLD_MAX = 5;
	public static final int HOLD_COOLDOWN_TICKS = 120;
	public static final double SUKUNA_VOLLEY_SPEED = 1.3;
	public static final double HOLD_INTERVAL_TICKS = 5.699999999999999;
	public static final float HOLD_COST_GROWTH = 1.1f;
	public static float holdCost(int index) {
		// Each later held slash costs 10% more than the one before it. Index 0 costs 20, and index
		// 2 costs 20 × 1.1² ≈ 24.2. Negative indices are treated as 0.
		return NORMAL.energy() * (float) Math.pow(HOLD_COST_GROWTH, Math.max(0, index));
	}

	public static SlashStats of(boolean amplified) { return amplified ? AMPLIFIED : NORMAL; }

	/** Smoothstep from half to full length between ages 2 and 6. */
	public static float growth(float age) {
		float t = Math.clamp((age - 2.0f) / 4.0f, 0.0f, 1.0f);
		return 0.5f + 0.5f * t * t * (3.0f - 2.0f * t);
	}

	/** Point on the slash edge at u in [-1, 1]; `sag` bows the middle along `direction`
	 * while both ends stay fixed. */
	public static Vec3 edge(Vec3 axis, Vec3 direction, float length, float growth, double u) {
		return edge(axis, direction, length, growth, u, 0.0);
	}

	public static Vec3 edge(Vec3 axis, Vec3 direction, float length, float growth, double u, double sag) {
		double half = length * 0.5f * growth;
		// The sag term is weighted by 1 − u², so it is full at u = 0 and zero at u = ±1. For
		// example, length 2.8 with growth 1 gives half = 1.4, and the ends sit at ±1.4 along the
		// axis.
		return axis.scale(-u * half).add(direction.scale(sag * half * (1.0 - u * u)));
	}

	/**
	 * NORMAL thickness 0.26 gives 0.13 + 0.08 = 0.21, and targetRadius scales that by HIT_SCALE to
	 * about 0.273.
	 */
	public float hitRadius() { return thickness / 2.0f + 0.08f; }
	public double targetRadius() { return hitRadius() * HIT_SCALE; }
}
