/*
 * Constants and pure functions for prison radius, timing, deadlines, cell positions and animation
 * easing.
 */
package com.valmetra.prison;

public final class PrisonRules {
	public static final double RADIUS = 12.0D;
	public static final double HEALTH = 500.0D;
	public static final int OPEN_TICKS = 112;
	public static final int SEAL_TICKS = 80;
	public static final int WAKE_TICKS = 90;
	public static final int RELEASE_TICKS = 60;
	public static final long SENTENCE_TICKS = 2400000L;

	public static boolean inside(double distanceSquared) {
		// Compares squared values, so 12 becomes 144 and no square root is needed.
		return distanceSquared <= RADIUS * RADIUS;
	}

	public static boolean expires(long now, long deadline) {
		// A deadline of 0 or less never expires.
		return deadline > 0L && now >= deadline;
	}

	/**
	 * Cells fill rows of 1024 spaced 64 blocks apart: cell 1025 gives x 64 and z 64.
	 */
	public static int cellX(int cell) {
		return cell % 1024 * 64;
	}

	public static int cellZ(int cell) {
		return cell / 1024 * 64;
	}

	public static float opening(int phase, float age) {
		if (phase == 5) {
			// Phase 5 rises over ages 0 to 18 and fades out between 45 and 60.
			return smooth(0.0F, 18.0F, age) * (1.0F - smooth(45.0F, 60.0F, age));
		}
		// Phase 1 eases open over 112 ticks and phase 4 closes over 30; phase 1 at age 56 gives t
		// 0.5 and smoothstep 0.5.
		float t = Math.clamp(age / (phase == 4 ? 30.0F : OPEN_TICKS), 0.0F, 1.0F);
		float smooth = t * t * (3.0F - 2.0F * t);
		return switch (phase) {
			case 1 -> smooth;
			case 2 -> 1.0F;
			case 4 -> 1.0F - smooth;
			default -> 0.0F;
		};
	}

	public static float releaseBody(float age) {
		return smooth(12.0F, 48.0F, age);
	}

	/** Smootherstep easing of value between from and to. */
	public static float smooth(float from, float to, float value) {
		float t = Math.clamp((value - from) / (to - from), 0.0F, 1.0F);
		return t * t * t * (t * (t * 6.0F - 15.0F) + 10.0F);
	}

	private PrisonRules() {
	}
}
