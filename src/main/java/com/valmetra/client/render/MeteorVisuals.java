/*
 * Draws a meteor impact in three pieces: a fire-colored blast impulse at the origin, an expanding
 * ground wave of two rings, and a burst of fire streaks that arc outward while the age lies
 * between 0 and 36. All variation comes from OrbMath.hash01 of values derived from seed, so the
 * same seed and age give the same frame. Sizes scale with fieldRadius, and the streak count goes
 * through ClientConfig.effectCount.
 */
package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** Fire visuals for a meteor impact. */
public final class MeteorVisuals {
    public static void impact(RedVisuals.Target target, Vector3f eye, float age, float fieldRadius, int seed) {
        Vector3f impact = new Vector3f();
        // The blast is centred at the origin and reaches 1.9 times the field radius.
        BlastImpulse.draw(target, impact, eye, age, fieldRadius * 1.9f, 23f, BlastImpulse.Color.FIRE);
        groundWave(target, age, fieldRadius, seed);
        // Only the streaks are limited to ages between 0 and 36; the blast and the ground wave
        // handle their own timing above.
        if (age <= 0f || age >= 36f) return;
        target.draw(NuclearIgnition.LINES, (pose, vc) -> {
            for (int i = 0; i < ClientConfig.effectCount(68); i++) {
                // Each streak gets its own hash base s, a start delay of up to 3.8 and, below, a
                // life of 16 to 31, so the streaks are staggered.
                int s = seed * 919 + i * 811; float start = OrbMath.hash01(s + 2) * 3.8f, local = age - start;
                float life = 16f + 15f * OrbMath.hash01(s + 3); if (local <= 0f || local >= life) continue;
                // Fades in over the first 6% of the streak's life; the fade-out input (u - .27) /
                // .73 starts at u = .27 and reaches 1 at the end of the life.
                float u = local / life, alpha = OrbMath.smoothstep(0f, .06f, u) * (1f - OrbMath.smootherstep((u - .27f) / .73f));
                // Stepping by 2.399963 radians per streak spreads the directions evenly, and the
                // seeded offset turns the whole pattern for each impact; reach ranges from .70 to
                // 1.63 times fieldRadius.
                float angle = i * 2.399963f + OrbMath.hash01(seed) * (float) (Math.PI * 2), reach = fieldRadius * (.70f + .93f * OrbMath.hash01(s + 5));
                float hill = fieldRadius * (.12f + .53f * OrbMath.hash01(s + 6)), finger = .11f + .08f * OrbMath.hash01(s + 7);
                Vector3f[] points = new Vector3f[5];
                for (int p = 0; p < points.length; p++) {
                    // Point 4 sits at progress u and point 0 trails by finger, with the points
                    // between spread evenly and clamped at 0; the height .32 + hill·4t(1 − t) is a
                    // parabola that peaks at .32 + hill when t = .5.
                    float t = Math.max(0f, u - finger * (1f - p / (float) (points.length - 1)));
                    float r = reach * OrbMath.easeOutCubic(t);
                    points[p] = new Vector3f(Mth.cos(angle) * r, .32f + hill * 4f * t * (1f - t), Mth.sin(angle) * r);
                }
                // Every sixth streak is wider; width shrinks with alpha so streaks thin as they
                // fade.
                float width = (i % 6 == 0 ? .24f : .11f) * alpha;
                // The outer glow tube is 2.4 times wider at 47% alpha, and the core drawn next
                // uses a pale color on every third streak.
                WorldEnergyMesh.tube(vc, pose, points, width * 2.4f, 0x00f13a07, alpha * .47f);
                WorldEnergyMesh.tube(vc, pose, points, width, i % 3 == 0 ? 0x00fff3b5 : 0x00ffb232, alpha);
            }
        });
    }

    private static void groundWave(RedVisuals.Target target, float age, float fieldRadius, int seed) {
        float alpha = BlastImpulse.opacity(age, 26f);
        if (alpha < .003f) return;
        // The radius grows toward 1.65 times fieldRadius over 26, and the band widens with the
        // radius but narrows as it fades.
        float radius = BlastImpulse.radius(age, fieldRadius * 1.65f, 26f), width = (.35f + radius * .034f) * alpha;
        Vector3f right = new Vector3f(1f, 0f, 0f), forward = new Vector3f(0f, 0f, 1f);
        float phase = age * .18f + OrbMath.hash01(seed) * (float) (Math.PI * 2);
        target.draw(BlastImpulse.TYPE, (pose, vc) -> {
            // A broad, dim band at height .29 lies under a narrow, bright band at .36, each with
            // 72 segments and both sharing the same phase.
            OrbGeometry.ring(vc, pose, new Vector3f(0f, .29f, 0f), right, forward, radius, width * 2.4f, 72,
                    OrbMath.argb(0x00f34e13, alpha * .40f), .13f, 7f, phase);
            OrbGeometry.ring(vc, pose, new Vector3f(0f, .36f, 0f), right, forward, radius, width * .75f, 72,
                    OrbMath.argb(0x00ffe1a0, alpha * .91f), .07f, 5f, phase);
        });
    }
    private MeteorVisuals() {}
}
