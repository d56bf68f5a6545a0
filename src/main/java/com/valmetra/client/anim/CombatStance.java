/*
 * Turns a punch progress value into fist and arm poses for bare-fisted combat. Both pose methods
 * pick a guard key (lead or plain). For non-negative progress they run it through sample, a
 * five-key Hermite spline from guard through wind-up, strike and follow-through back to guard.
 * Negative progress yields a copy of the guard. First-person results are nine packed shoulder,
 * fist and pole coordinates; third-person results are six arm angles with head follow folded in.
 * The blocking overloads then lerp every value toward a fixed guard that recoil nudges.
 */
package com.valmetra.client.anim;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Leading hand and combined attack/defence pose for bare-fisted combat.
 *
 * <p>One continuous spline runs through guard, wind-up, strike and
 * follow-through back to the guard, and a separate blocking guard can be
 * blended over it.
 */
public final class CombatStance {
    /**
     * Progress at which each key is reached. TENSION scales the tangent at each interior key; the
     * first and last keys always get a zero tangent, whatever their TENSION entry.
     */
    private static final float[] TIMES = {0.0f, 0.22f, 0.43f, 0.60f, 1.0f};
    private static final float[] TENSION = {0.0f, 0.30f, 0.85f, 0.90f, 0.0f};

    // First-person keys: shoulder, fist and elbow pole positions, x mirrored
    // to the arm side.
    private static final float[] FP_GUARD = {
        0.31f, -0.539f, -0.385f,
        0.247f, -0.262f, -0.852f,
        0.032f, -0.120f, -0.141f
    };
    private static final float[] FP_LEAD = {
        0.30f, -0.509f, -0.445f,
        0.237f, -0.232f, -0.912f,
        0.032f, -0.120f, -0.141f
    };
    private static final float[] FP_WIND = {
        0.50f, -0.60f, -0.20f,
        0.580f, -0.280f, -0.560f,
        0.220f, -0.570f, -0.260f
    };
    private static final float[] FP_STRIKE = {
        0.29f, -0.560f, -0.680f,
        -0.035f, -0.070f, -1.210f,
        0.460f, -0.600f, -0.280f
    };
    private static final float[] FP_FOLLOW = {
        0.17f, -0.590f, -0.640f,
        -0.270f, -0.160f, -1.100f,
        0.420f, -0.660f, -0.180f
    };

    // Third-person keys: six arm angles (the 2nd, 3rd and 6th are mirrored for
    // the left arm), then head-pitch and head-yaw follow weights.
    private static final float[] TP_GUARD = {
        -0.890f, -0.280f, 0.120f, 1.660f, 0.0f, 0.0f,
        0.30f, 0.0f
    };
    private static final float[] TP_LEAD = {
        -1.256f, -0.313f, 0.006f, 1.298f, -0.50f, 0.0f,
        0.30f, 0.0f
    };
    private static final float[] TP_WIND = {
        -0.360f, 0.240f, 1.140f, 1.940f, 0.950f, 0.280f,
        0.30f, 0.0f
    };
    private static final float[] TP_STRIKE = {
        -1.940f, -0.560f, 0.170f, 0.160f, -0.450f, -0.620f,
        1.00f, 0.60f
    };
    private static final float[] TP_FOLLOW = {
        -1.670f, -0.930f, 0.290f, 0.480f, -0.200f, -0.700f,
        1.00f, 0.60f
    };

    private CombatStance() {}

    public static float punch(Entity entity, HumanoidArm arm, float partialTick) {
        return PunchTracker.progress(entity, arm, partialTick);
    }

    public static float strikeWeight(float progress) {
        if (progress < 0.0f) return 0.0f;
        // Maps progress 0.03 to 0.83 onto half a sine wave and squares it. It peaks at 1 for
        // progress 0.43: (0.43 - 0.03) / 0.80 = 0.5, and sin(π/2) = 1. Progress below 0.03 or
        // above 0.83 gives 0.
        float s = Mth.sin(Mth.clamp((progress - 0.03f) / 0.80f, 0.0f, 1.0f) * (float) Math.PI);
        return s * s;
    }

    public static float[] firstPerson(boolean lead, float progress, float otherPunch) {
        float[] guard = lead ? FP_LEAD : FP_GUARD;
        // The guard is cloned because the keys are shared static arrays and the lines below write
        // into the pose. sample already returns a new array.
        float[] pose = progress < 0.0f ? guard.clone()
            : sample(progress, guard, FP_WIND, FP_STRIKE, FP_FOLLOW, guard);
        // Shift slightly while the other fist is punching.
        pose[1] -= 0.02f * otherPunch;
        pose[2] += 0.05f * otherPunch;
        pose[4] += 0.03f * otherPunch;
        pose[5] += 0.07f * otherPunch;
        return pose;
    }

    public static float[] thirdPerson(HumanoidArm arm, boolean lead, float headPitch,
                                      float headYaw, float progress, float otherPunch) {
        float[] guard = lead ? TP_LEAD : TP_GUARD;
        // Keys hold eight values. Entries 6 and 7 are weights that feed head pitch and yaw into
        // angles 0 and 1, and they are dropped from the six-value result.
        float[] k = progress < 0.0f ? guard.clone()
            : sample(progress, guard, TP_WIND, TP_STRIKE, TP_FOLLOW, guard);
        // Mirroring flips the sign of angles 1, 2 and 5 for the left arm.
        float side = arm == HumanoidArm.RIGHT ? 1.0f : -1.0f;
        return new float[] {
            k[0] + k[6] * headPitch + 0.12f * otherPunch,
            side * k[1] + k[7] * headYaw,
            side * k[2],
            k[3] + 0.15f * otherPunch,
            k[4] + 0.60f * otherPunch,
            side * k[5]
        };
    }

    /** Blends the attack pose toward a blocking guard by {@code block}, clamped to 0..1. */
    public static float[] firstPerson(boolean lead, float progress, float otherPunch,
                                      float block, float recoil) {
        float[] attack = firstPerson(lead, progress, otherPunch);
        float[] guard = {
            0.31f, -0.53f, -0.40f,
            0.055f, lead ? -0.080f : -0.055f, -0.690f,
            0.280f, -0.270f, -0.210f
        };
        guard[5] += 0.09f * recoil;
        guard[4] -= 0.025f * recoil;
        for (int i = 0; i < attack.length; i++) {
            // Clamping keeps block values outside 0..1 from extrapolating past either pose.
            attack[i] = Mth.lerp(Mth.clamp(block, 0.0f, 1.0f), attack[i], guard[i]);
        }
        return attack;
    }

    /** Third-person blocking keeps both hands compact and close to the torso. */
    public static float[] thirdPerson(HumanoidArm arm, boolean lead, float headPitch,
                                      float headYaw, float progress, float otherPunch,
                                      float block, float recoil) {
        float[] attack = thirdPerson(arm, lead, headPitch, headYaw, progress, otherPunch);
        float side = arm == HumanoidArm.RIGHT ? 1.0f : -1.0f;
        float[] guard = {
            -1.18f + 0.25f * headPitch - 0.10f * recoil, side * -0.52f, side * 0.16f,
            1.98f + 0.08f * recoil, -0.45f + 0.25f * recoil, 0.0f
        };
        // Only six entries are blended here, since the third-person attack result has six,
        // matching the guard.
        for (int i = 0; i < attack.length; i++) {
            attack[i] = Mth.lerp(Mth.clamp(block, 0.0f, 1.0f), attack[i], guard[i]);
        }
        return attack;
    }

    /** Tensioned Hermite interpolation through the keys with flat endpoints. */
    private static float[] sample(float p, float[]... keys) {
        p = Mth.clamp(p, 0.0f, 1.0f);
        // Finds the segment holding p. The loop stops at index 3, so p = 1 falls in the last
        // segment with t = 1. For p = 0.5 it stops at i = 2, where h = 0.17 and t ≈ 0.41.
        int i = 0;
        while (i < TIMES.length - 2 && p >= TIMES[i + 1]) i++;
        float h = TIMES[i + 1] - TIMES[i];
        float t = (p - TIMES[i]) / h;
        float t2 = t * t;
        float t3 = t2 * t;
        // These are the cubic Hermite basis weights. The tangents below are multiplied by h to
        // rescale them from per-progress units to the segment's 0..1 parameter.
        float h00 = 2.0f * t3 - 3.0f * t2 + 1.0f;
        float h10 = t3 - 2.0f * t2 + t;
        float h01 = -2.0f * t3 + 3.0f * t2;
        float h11 = t3 - t2;

        // Callers must pass one key per TIMES entry, all of the same length, or indexing fails.
        float[] a = keys[i];
        float[] b = keys[i + 1];
        float[] out = new float[a.length];
        for (int j = 0; j < a.length; j++) {
            out[j] = h00 * a[j]
                + h10 * h * tangent(keys, i, j)
                + h01 * b[j]
                + h11 * h * tangent(keys, i + 1, j);
        }
        return out;
    }

    private static float tangent(float[][] keys, int i, int j) {
        if (i == 0 || i == keys.length - 1) return 0.0f;
        // Interior tangent is the scaled central difference of the neighbouring keys. For the
        // strike key it is 0.85 × (follow − wind) / (0.60 − 0.22).
        return TENSION[i] * (keys[i + 1][j] - keys[i - 1][j]) / (TIMES[i + 1] - TIMES[i - 1]);
    }
}
