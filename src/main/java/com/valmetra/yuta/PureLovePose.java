package com.valmetra.yuta;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Arm pose and beam origin math for the two-handed beam cast. */
public final class PureLovePose {
    public static final float BODY_Y = -1.3f;

    private PureLovePose() {}

    /** Smootherstep ease over the first 28 ticks of the cast. */
    public static float prepare(float age) {
        float t = Mth.clamp(age / 28f, 0f, 1f);
        // Smootherstep 6t^5 - 15t^4 + 10t^3 has zero slope at both ends. For example, age 14 gives
        // t = 0.5 and a result of 0.5, and age 28 or more gives 1.
        return t * t * t * (t * (t * 6f - 15f) + 10f);
    }

    public static float armX(float age, float pitch) {
        return Mth.lerp(prepare(age), 0.05f, -1.10f + pitch);
    }

    /**
     * Side 0 uses the positive roll and any other side is mirrored.
     */
    public static float armZ(float age, int side) { return (side == 0 ? 1 : -1) * Mth.lerp(prepare(age), -0.12f, 0.52f); }
    public static float foreX(float age) { return Mth.lerp(prepare(age), -0.12f, -0.62f); }
    public static float handX(float age) { return Mth.lerp(prepare(age), -0.045f, 0.2f); }

    /**
     * The clamp keeps asin from returning NaN when a direction's y drifts slightly past ±1.
     */
    public static float pitch(Vec3 direction) { return (float) -Math.asin(Mth.clamp(direction.y, -1d, 1d)); }
    public static float yaw(Vec3 direction) { return (float) Math.atan2(-direction.x, direction.z); }

    /** Palm position in body space for the given {@code side} (0 or 1, mirrored on X). */
    public static Vector3f palm(float age, float pitch, int side) {
        int mirror = side == 0 ? 1 : -1;
        // This chain works in model units of 1/16 block: body, shoulder, upper arm, forearm, then
        // hand.
        return new Matrix4f()
                .translate(0f, BODY_Y, 0f)
                .translate(mirror * 11, -12f, 0f)
                .rotateZ(armZ(age, side))
                .rotateX(armX(age, pitch))
                .translate(mirror, 13f, 0f)
                .rotateX(foreX(age))
                .translate(0f, 13.2f, -0.5f)
                .rotateX(handX(age))
                .transformPosition(new Vector3f(0f, 2f, -0.5f));
    }

    public static Vec3 origin(Vec3 rika, Vec3 direction, float age) {
        float pitch = pitch(direction);
        float yaw = yaw(direction);
        // Summing both palms and scaling by 1/32 halves for the midpoint and divides by 16 to turn
        // model units into blocks.
        Vector3f mid = palm(age, pitch, 0).add(palm(age, pitch, 1)).mul(0.03125f);
        // Rotate into world space, mirroring X and Y as the model renders.
        Vector3f local = new Matrix4f().rotateY((float) Math.PI - yaw).scale(-1f, -1f, 1f)
                .translate(0f, -1.501f, 0f).transformPosition(mid);
        // The origin is pushed 0.3 blocks forward along the aim.
        return rika.add(local.x, local.y, local.z).add(direction.scale(0.3d));
    }
}
