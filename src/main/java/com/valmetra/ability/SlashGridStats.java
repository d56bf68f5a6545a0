package com.valmetra.ability;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record SlashGridStats(float damage, float energy, int cooldownTicks, float size, double range,
		double speed, int castTicks, float thickness, float widthScale) {
	public static final double RED_SPEED = 1.5;
	public static final SlashGridStats NORMAL = new SlashGridStats(8.0f, 40.0f, 180,
			5.0f, 17.28, 1.0714285714285714, 0, 0.26f, 1.0f);
	/**
	 * Against NORMAL: damage is x1.56, size is x1.69 (1.3 squared), thickness and speed are x1.3,
	 * and the cooldown is round(138.6) = 139 ticks.
	 */
	public static final SlashGridStats AMPLIFIED = new SlashGridStats(12.4800005f, 56.0f,
			Math.round(180.0f * 0.77f), 8.45f, 25.945920000000005,
			1.3928571428571428, 6, 0.33799997f, 1.2f);
	/** True form scales the grid's size and thickness; everything else stays the same. */
	public static final float TRUE_FORM_SCALE = 1.3f;
	/**
	 * These must stay below NORMAL and AMPLIFIED. Static fields initialise in order, so moving
	 * them up would scale null.
	 */
	private static final SlashGridStats TRUE_FORM_NORMAL = NORMAL.scaledGeometry(TRUE_FORM_SCALE);
	private static final SlashGridStats TRUE_FORM_AMPLIFIED = AMPLIFIED.scaledGeometry(TRUE_FORM_SCALE);
	public static final int LINES = 3;
	public static final int FADE_TICKS = 10;
	public static final int UNFOLD_TICKS = 3;
	public static final double SPAWN_DISTANCE = 0.8;
	public static final double CAST_DISTANCE = 2.2;
	public static final double SAMPLE_STEP = 0.2;

	public static SlashGridStats of(boolean amplified) { return amplified ? AMPLIFIED : NORMAL; }
	public static SlashGridStats of(boolean amplified, boolean trueForm) {
		return trueForm ? (amplified ? TRUE_FORM_AMPLIFIED : TRUE_FORM_NORMAL) : of(amplified);
	}

	private SlashGridStats scaledGeometry(float scale) {
		return new SlashGridStats(damage, energy, cooldownTicks, size * scale, range, speed,
				castTicks, thickness * scale, widthScale);
	}

	public float half() { return size / 2.0f; }
	public float width() { return size * widthScale; }
	/**
	 * Half thickness plus a 0.08 margin, e.g. 0.13 + 0.08 = 0.21 for NORMAL.
	 */
	public float hitRadius() { return thickness / 2.0f + 0.08f; }
	/**
	 * Extent is clamped to [0.3, 1], so a line is never thinner than 30% of full thickness.
	 */
	public float thicknessAt(float extent) { return thickness * Math.max(0.3f, Math.min(1.0f, extent)); }
	public float hitRadiusAt(float extent) { return thicknessAt(extent) / 2.0f + 0.08f; }

	/** Endpoints of one grid line: indices 0-2 run along `right`, 3-5 along `up`,
	 * each offset across the other axis by -half, 0 or +half. */
	public static Vec3[] line(int index, Vec3 right, Vec3 up, double half) {
		// index % 3 - 1 gives -1, 0 or 1, so indices 0 and 3 sit at +half across, because mid
		// negates the offset.
		double offset = (index % 3 - 1) * half;
		Vec3 along = index < 3 ? right : up;
		Vec3 across = index < 3 ? up : right;
		Vec3 mid = across.scale(-offset);
		return new Vec3[]{mid.add(along.scale(half)), mid.subtract(along.scale(half))};
	}

	/** Sampled swept test of the six grid lines moving from `from` to `to` against a box.
	 * Returns 0 if a line starts inside the box, otherwise the shortest travel before contact,
	 * or positive infinity when there is none. */
	public static double contact(AABB box, Vec3 from, Vec3 to, Vec3 right, Vec3 up, double half) {
		double best = Double.POSITIVE_INFINITY;
		for (int line = 0; line < 6; line++) {
			Vec3[] endpoints = line(line, right, up, half);
			Vec3 a0 = from.add(endpoints[0]);
			Vec3 a1 = from.add(endpoints[1]);
			AABB swept = new AABB(a0, a1).minmax(new AABB(to.add(endpoints[0]), to.add(endpoints[1])));
			// This is a cheap broad-phase skip: the box around both end positions of the line must
			// touch the target.
			if (!swept.intersects(box)) continue;
			// One sample per 0.2 blocks, at least 2. A 5-block line takes 25 intervals, which is
			// 26 points.
			int samples = Math.max(2, (int) Math.ceil(a0.distanceTo(a1) / SAMPLE_STEP));
			for (int i = 0; i <= samples; i++) {
				double t = (double) i / samples;
				Vec3 a = a0.lerp(a1, t);
				Vec3 b = to.add(endpoints[0].lerp(endpoints[1], t));
				if (box.contains(a)) return 0;
				Vec3 point = box.clip(a, b).orElse(null);
				// Each point's distance is measured from its own start point, so best is the
				// shortest travel over all lines.
				if (point != null) best = Math.min(best, a.distanceTo(point));
			}
		}
		return best;
	}

	public static float unfold(float flightAge) {
		float t = Math.clamp(flightAge / UNFOLD_TICKS, 0.0f, 1.0f);
		// Smoothstep from 0.22 to 1 over 3 ticks. Age 1.5 gives t = 0.5, which gives 0.61.
		return 0.22f + 0.78f * t * t * (3.0f - 2.0f * t);
	}
}
