package com.valmetra.ability;

import net.minecraft.world.phys.Vec3;

/** Converts an offset toward Blue's core into a bounded per-tick velocity. */
public final class BluePullMotion {
  public static final float MAX_SPEED = 6f;

  private BluePullMotion() {}

  public static Vec3 velocity(Vec3 offset, double maximumSpeed) {
    double distance = offset.length();
    // Near-zero or non-finite offsets yield no motion.
    if (distance < 0.002 || !Double.isFinite(distance)) return Vec3.ZERO;
    // Speed is limited to MAX_SPEED, and a tick never covers more than 85% of the offset, so the
    // core is not overshot. For example, offset 2 with strength 1 gives a factor of 0.5, a speed
    // of 1.
    return offset.scale(Math.min(0.85, Math.clamp(maximumSpeed, 0.0, MAX_SPEED) / distance));
  }
}
