/*
 * Draws one frame of Red's impact burst from its age and lifetime. impact turns age into a life
 * fraction and stops once that reaches 1. From that fraction it derives an eased expansion, a
 * short early flash and a squared fade, and every layer is drawn around the local origin through
 * target.draw. burstThreads builds its thread geometry inside its own draw callback.
 */
package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;

import net.minecraft.util.Mth;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** IMPACT burst for Red: an expanding glow, an origin flash, an optional warp
 *  card, a fading shell sphere and outward threads. */
public final class RedTechniqueVisuals {
    private static final int SCARLET = 0xFF0719;
    private static final int HOT_RED = 0xFF2B22;
    private static final int WHITE_HOT = 0xFFE5DE;

    public static void impact(RedVisuals.Target target, Vector3f camera, Vector3fc left, Vector3fc up,
                              float age, int lifetime, boolean amplified, int seed) {
        // Example: age 10 with lifetime 20 gives life 0.5, so fade is 0.25.
        float life = OrbMath.clamp01(age / lifetime);
        if (life >= 1f) return;
        Vector3f o = new Vector3f();
        // An amplified burst is 1.75 times larger (6.3 against 3.6).
        float scale = amplified ? 6.3f : 3.6f;
        float eased = OrbMath.easeOutCubic(life);
        // The white-hot flash is at full strength only at the very start and drops to zero by
        // about life 0.22.
        float flash = 1f - OrbMath.smoothstep(0.015f, 0.22f, life);
        float fade = (1f - life) * (1f - life);
        glow(target, o, left, up, scale * (0.60f + eased * 0.52f), SCARLET, 0.82f * fade);
        glow(target, o, left, up, scale * (0.35f + eased * 0.35f), WHITE_HOT, flash);
        // Expanding warp card, only when distortion is enabled.
        if (GojoShaders.distortion()) target.draw(GojoShaders.ring(), (pose, b) ->
            OrbGeometry.card(b, pose, o, left, up, scale * (0.19f + 1.02f * eased),
                GojoShaders.warp(0.62f, 0f, 0.55f, fade * 0.9f)));
        // The shell grows from 0.05 to 1.05 times scale. Its alpha falls off as (1 - t) to the
        // fourth power.
        target.draw(GojoShaders.sphere(BlueSphereLayer.WHITE), (pose, b) -> OrbGeometry.sphere(
            b, pose, 0f, 0f, 0f, scale * (0.05f + eased), 14, 28, camera,
            amplified ? HOT_RED : SCARLET, 0.54f * fade, t -> (float) Math.pow(1f - t, 4.0), 0f, 0f));
        burstThreads(target, camera, seed, eased, scale, fade, amplified);
    }

    /** Curved threads shooting out along seeded directions, tapering at both ends. */
    private static void burstThreads(RedVisuals.Target target, Vector3f camera, int seed,
                                     float eased, float scale, float fade, boolean amplified) {
        target.draw(GojoShaders.ribbon(BlueSphereLayer.LINE), (pose, b) -> {
            // The base count of 16 or 8 threads passes through the client config.
            int count = ClientConfig.effectCount(amplified ? 16 : 8);
            for (int i = 0; i < count; i++) {
                // Multiplying the index by 739 spreads the seeds so each thread gets its own
                // direction.
                Vector3f dir = WorldEnergyMesh.direction(seed + i * 739);
                Vector3f[] side = OrbGeometry.basis(dir);
                // Even and odd threads curl toward different perpendicular basis vectors.
                Vector3f across = side[i & 1];
                float start = scale * (0.19f + eased);
                float length = start * (0.62f + 0.55f * OrbMath.hash01(seed + i));
                Vector3f[] pt = new Vector3f[12];
                float[] width = new float[pt.length];
                int[] color = new int[pt.length];
                for (int j = 0; j < pt.length; j++) {
                    float t = j / (pt.length - 1f);
                    float envelope = Mth.sin(t * Mth.PI);
                    // Each point runs from 18% to 100% of the thread length and bends sideways by
                    // up to a quarter of the length.
                    pt[j] = new Vector3f(dir).mul(length * (0.18f + 0.82f * t))
                        .fma(length * 0.25f * t * t, across);
                    // The sine envelope is zero at j = 0 and j = 11, so the width tapers to
                    // nothing at both ends.
                    width[j] = scale * 0.032f * envelope * fade;
                    color[j] = OrbMath.argb(OrbMath.mixRgb(SCARLET, WHITE_HOT, t * t), fade * envelope * 0.73f);
                }
                OrbGeometry.ribbon(b, pose, pt, width, color, pt.length, camera, 1f, seed + i, true);
            }
        });
    }

    private static void glow(RedVisuals.Target target, Vector3f o, Vector3fc left, Vector3fc up,
                             float size, int color, float alpha) {
        target.draw(GojoShaders.glow(), (pose, b) -> OrbGeometry.billboard(
            b, pose, o, left, up, size, OrbMath.argb(color, alpha)));
    }

    private RedTechniqueVisuals() {}
}
