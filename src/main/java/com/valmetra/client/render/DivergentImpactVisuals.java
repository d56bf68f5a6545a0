/*
 * Draws a short impact burst at a world point for ages from 0 up to, but not including,
 * LIFE_TICKS. The public draw builds a camera-facing frame and several time curves from age, then
 * submits two batches to the target. The glow batch holds a stretched card, a core billboard and a
 * flare line. The filament batch holds broken ring arcs, radial spikes and flying sparks, plus,
 * when a usable punch vector is given, the rings and jets that through draws along that direction.
 * All variation comes from hashing the seed, so one seed gives the same shape for a given age, and
 * each decorative piece is skipped when ClientConfig.decorative rejects its index.
 */
package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Short detonation pass lasting {@link #LIFE_TICKS} ticks. */
public final class DivergentImpactVisuals {
    public static final int LIFE_TICKS = 14;

    private static final int BLUE = 0x1763ff;
    private static final int AZURE = 0x3087ff;
    private static final int LIGHT = 0x42bcff;
    private static final int CORE = 0xe2f6ff;
    private static final float TAU = 6.2831855f;

    /**
     * Overload without a punch direction, so the through pass is never drawn.
     */
    public static void draw(RedVisuals.Target target, Vector3f at, Vector3f camera, float age, int seed) {
        draw(target, at, camera, age, seed, null);
    }

    public static void draw(RedVisuals.Target target, Vector3f at, Vector3f camera, float age, int seed,
            Vector3fc punch) {
        // Outside the life window nothing is submitted; age is fractional, so the burst animates
        // between ticks.
        if (age < 0f || age >= LIFE_TICKS) return;
        Vector3f axis = new Vector3f(camera).sub(at);
        // With the camera on the impact point the direction is undefined, so +Z is used to keep
        // normalize from dividing by zero.
        if (axis.lengthSquared() < 0.0001f) axis.set(0f, 0f, 1f);
        axis.normalize();
        Vector3f[] frame = OrbGeometry.basis(axis);
        float progress = age / LIFE_TICKS;
        // attack ramps in over the first 0.24 ticks so the burst does not pop in at full strength;
        // fade also multiplies by (1 - progress)², e.g. age 7 gives progress 0.5 and fade 0.25
        // once attack is 1.
        float attack = OrbMath.smoothstep(0f, 0.24f, age);
        float fade = attack * (1f - progress) * (1f - progress);
        // spread eases on age/8, whose input reaches 1 at age 8; radius then runs from 0.14 at
        // spread 0 to 0.97 at spread 1.
        float spread = OrbMath.easeOutCubic(age / 8f);
        // flash keeps the bright core only early, fading it out between ages 0.5 and 3.4.
        float flash = attack * (1f - OrbMath.smoothstep(0.5f, 3.4f, age));
        float radius = 0.14f + 0.83f * spread;
        // Per-seed rotation so separate impacts do not line up.
        float spin = OrbMath.hash01(seed) * TAU;
        // A second frame whose normal leans off the view axis toward frame[0] and frame[1]; arcs
        // 0, 3 and 6 use it to break up the flat ring.
        Vector3f[] tilted = OrbGeometry.basis(new Vector3f(axis)
            .fma(0.65f, frame[0]).fma(0.25f, frame[1]).normalize());

        target.draw(GojoShaders.glow(), (pose, vc) -> {
            // The card grows more along frame[0] than frame[1], giving an elliptical glow that
            // widens with spread.
            OrbGeometry.card(vc, pose, at,
                new Vector3f(frame[0]).mul(0.32f + 0.42f * spread),
                new Vector3f(frame[1]).mul(0.13f + 0.19f * spread), 1f, OrbMath.argb(BLUE, 0.58f * fade));
            OrbGeometry.billboard(vc, pose, at, frame[0], frame[1], 0.10f + 0.08f * spread,
                OrbMath.argb(CORE, 0.88f * flash));
            OrbGeometry.flareLine(vc, pose, at, frame[0], frame[1], 0.26f + 0.43f * spread,
                0.022f + 0.045f * flash, OrbMath.argb(LIGHT, 0.80f * flash));
        });

        target.draw(GojoShaders.filament(), (pose, vc) -> {
            // Seven arcs, checked against decorative indices 40 to 46.
            for (int k = 0; k < 7; k++) {
                if (!ClientConfig.decorative(k + 40)) continue;
                // Arcs are spaced by TAU/7 from the seed's spin, each nudged by up to 0.35 of its
                // slot.
                float start = spin + TAU * (k + 0.35f * OrbMath.hash01(seed + k * 31)) / 7f;
                float length = 0.30f + 0.28f * OrbMath.hash01(seed + k * 97 + 5);
                Vector3f[] basis = k % 3 == 0 ? tilted : frame;
                Vector3f[] points = new Vector3f[15];
                float[] widths = new float[points.length];
                float[] cores = new float[points.length];
                int[] colors = new int[points.length];
                int[] lights = new int[points.length];
                float scale = 0.63f + 0.40f * OrbMath.hash01(seed + k * 71);
                for (int j = 0; j < points.length; j++) {
                    float u = (float) j / (points.length - 1);
                    float angle = start + length * u;
                    float tooth = (OrbMath.hash01(seed + k * 113 + j * 17) - 0.5f) * 0.22f;
                    // Each point's radius is radius × per-arc scale × (1 + tooth jitter of ±0.11 +
                    // a 0.16 sine ripple), so arcs come out jagged.
                    float r = radius * scale * (1f + tooth + 0.16f * (float) Math.sin(angle * 3 + spin));
                    points[j] = new Vector3f(at)
                        .fma(r * (float) Math.cos(angle), basis[0])
                        .fma(r * (float) Math.sin(angle), basis[1]);
                    // edge = sin(πu) is 0 at both ends and 1 in the middle, tapering width and
                    // alpha to nothing at arc tips.
                    float edge = (float) Math.sin(u * Math.PI);
                    widths[j] = (0.012f + 0.034f * (1f - spread)) * edge;
                    cores[j] = widths[j] * 0.28f;
                    colors[j] = OrbMath.argb(AZURE, 0.85f * fade * edge);
                    lights[j] = OrbMath.argb(LIGHT, 0.70f * fade * edge);
                }
                // A wide azure streak is drawn first, then a light core at 0.28 of its width over
                // it.
                OrbGeometry.streak(vc, pose, points, widths, colors, points.length, camera);
                OrbGeometry.streak(vc, pose, points, cores, lights, points.length, camera);
            }

            // Twenty spikes, decorative indices 0 to 19.
            for (int i = 0; i < 20; i++) {
                if (!ClientConfig.decorative(i)) continue;
                float h = OrbMath.hash01(seed + i * 73);
                float angle = spin + TAU * OrbMath.hash01(seed + i * 139 + 23);
                Vector3f radial = new Vector3f(frame[0]).mul((float) Math.cos(angle))
                    .fma((float) Math.sin(angle), frame[1]);
                Vector3f tangent = new Vector3f(frame[0]).mul(-(float) Math.sin(angle))
                    .fma((float) Math.cos(angle), frame[1]);
                float reach = radius * (0.65f + 1.05f * h);
                // Sideways bend shrinks to zero as progress nears 1, so spikes straighten while
                // fading.
                float bend = (h - 0.5f) * 0.38f * (1f - progress);
                Vector3f p0 = new Vector3f(at).fma(radius * 0.22f, radial);
                Vector3f p1 = new Vector3f(at).fma(reach * 0.53f, radial)
                    .fma(bend, tangent)
                    .fma(0.035f * (i % 3 - 1), axis);
                Vector3f p2 = new Vector3f(at).fma(reach, radial)
                    .fma(bend * 0.30f, tangent)
                    .fma(0.10f * (i % 3 - 1) * spread, axis);
                Vector3f[] points = {p0, p1, p2};
                // The tip gets a near-zero width and a colour of 0, so each spike tapers to an
                // invisible point.
                OrbGeometry.streak(vc, pose, points, new float[] {0.038f * fade, 0.026f * fade, 0.001f},
                    new int[] {OrbMath.argb(BLUE, 0.90f * fade), OrbMath.argb(AZURE, 0.85f * fade), 0},
                    3, camera);
                OrbGeometry.streak(vc, pose, points, new float[] {0.012f * fade, 0.008f * fade, 0.0004f},
                    new int[] {OrbMath.argb(LIGHT, 0.82f * fade), OrbMath.argb(LIGHT, 0.65f * fade), 0},
                    3, camera);
            }

            // Eighteen sparks, decorative indices 20 to 37.
            for (int i = 0; i < 18; i++) {
                if (!ClientConfig.decorative(i + 20)) continue;
                float h = OrbMath.hash01(seed + i * 97 + 29);
                float angle = spin + TAU * OrbMath.hash01(seed + i * 53 + 11);
                Vector3f radial = new Vector3f(frame[0]).mul((float) Math.cos(angle))
                    .fma((float) Math.sin(angle), frame[1]);
                // Sparks tilt off the frame plane by up to ±0.325 along the view axis before
                // normalizing.
                Vector3f dir = new Vector3f(radial).fma((h - 0.5f) * 0.65f, axis).normalize();
                // Each spark settles over 9 to 13 ticks depending on h, so some are still moving
                // late in the burst.
                float motion = OrbMath.easeOutCubic(age / (9f + 4f * h));
                float distance = 0.09f + (0.62f + 0.62f * h) * motion;
                Vector3f head = new Vector3f(at).fma(distance, dir)
                    .fma(-0.13f * progress * progress, frame[1]);
                // The tail trails 0.135 behind the head at launch and shortens to 0.035 once
                // motion reaches 1.
                Vector3f tail = new Vector3f(head).fma(-(0.035f + 0.10f * (1f - motion)), dir);
                // Alpha scales with (1 - progress)^1.5, outlasting fade's square.
                float alpha = attack * (1f - progress) * (float) Math.sqrt(1f - progress);
                OrbGeometry.streak(vc, pose, new Vector3f[] {tail, head}, new float[] {0.002f, 0.012f * (1f - 0.55f * progress)},
                    new int[] {OrbMath.argb(BLUE, 0f), OrbMath.argb(LIGHT, 0.90f * alpha)}, 2, camera);
            }

            // A punch shorter than 0.01 is ignored, which also avoids normalizing a zero vector.
            if (punch != null && punch.lengthSquared() > 0.0001f) {
                through(vc, pose, at, camera, age, seed, new Vector3f(punch).normalize(), attack, progress);
            }
        });
    }

    /**
     * Adds rings and jets travelling along dir, in a frame built around that direction.
     */
    private static void through(VertexConsumer vc, PoseStack.Pose pose, Vector3f at, Vector3f camera, float age,
            int seed, Vector3f dir, float attack, float progress) {
        Vector3f[] axes = OrbGeometry.basis(dir);
        float spin = OrbMath.hash01(seed + 7) * TAU;
        float travel = OrbMath.easeOutCubic(age / 9f);
        float fade = attack * (1f - progress) * (1f - progress);

        for (int k = 0; k < 4; k++) {
            if (!ClientConfig.decorative(k + 60)) continue;
            float h = OrbMath.hash01(seed + k * 59 + 3);
            // Each ring starts 0.7 ticks after the previous; until then local is 0 and the ring is
            // skipped.
            float lag = k * 0.7f;
            float local = OrbMath.clamp01((age - lag) / 9f);
            if (local <= 0f) continue;
            float move = OrbMath.easeOutCubic(local);
            float start = spin + TAU * (k / 4f + 0.12f * h);
            // Arc length of 42 to 66 degrees if hash01 stays in 0..1, converted to radians.
            float length = (42f + 24f * OrbMath.hash01(seed + k * 83)) * 3.1415927f / 180f;
            Vector3f c = new Vector3f(at).fma(0.08f + (0.75f + 0.35f * h) * move, dir);
            float width = (0.16f + 0.50f * move) * (0.8f + 0.4f * h);
            // A ring fades out over the last 45% of its own local time.
            float alpha = fade * (1f - OrbMath.smoothstep(0.55f, 1f, local));
            Vector3f[] points = new Vector3f[13];
            float[] widths = new float[points.length];
            float[] cores = new float[points.length];
            int[] colors = new int[points.length];
            int[] lights = new int[points.length];
            for (int j = 0; j < points.length; j++) {
                float u = j / (float) (points.length - 1);
                float angle = start + length * u;
                float wobble = 1f + (OrbMath.hash01(seed + k * 31 + j * 13) - 0.5f) * 0.18f;
                points[j] = new Vector3f(c)
                    .fma(width * wobble * (float) Math.cos(angle), axes[0])
                    .fma(width * wobble * (float) Math.sin(angle), axes[1])
                    .fma(-0.12f * width * (float) Math.sin(u * Math.PI), dir);
                float edge = (float) Math.sin(u * Math.PI);
                widths[j] = (0.020f + 0.045f * (1f - move)) * edge;
                cores[j] = widths[j] * 0.30f;
                colors[j] = OrbMath.argb(AZURE, 0.85f * alpha * edge);
                lights[j] = OrbMath.argb(CORE, 0.75f * alpha * edge);
            }
            OrbGeometry.streak(vc, pose, points, widths, colors, points.length, camera);
            OrbGeometry.streak(vc, pose, points, cores, lights, points.length, camera);
        }

        // Nine jets, decorative indices 70 to 78.
        for (int i = 0; i < 9; i++) {
            if (!ClientConfig.decorative(i + 70)) continue;
            float h = OrbMath.hash01(seed + i * 41 + 17);
            float ang = spin + TAU * OrbMath.hash01(seed + i * 67 + 5);
            float spread = 0.12f + 0.38f * h;
            Vector3f side = new Vector3f(axes[0]).mul((float) Math.cos(ang)).fma((float) Math.sin(ang), axes[1]);
            Vector3f jet = new Vector3f(dir).fma(spread, side).normalize();
            float reach = (0.45f + 0.85f * OrbMath.hash01(seed + i * 29)) * travel;
            // The tail catches up to the reach between ages 2.5 and 11; jets with under 0.02 of
            // visible length are dropped.
            float tail = reach * OrbMath.smoothstep(2.5f, 11f, age);
            if (reach - tail < 0.02f) continue;
            // Bending happens in the plane across both side and jet.
            Vector3f tangent = new Vector3f(side).cross(jet).normalize();
            float bend = (h - 0.5f) * 0.25f;
            Vector3f p0 = new Vector3f(at).fma(0.05f + tail, jet);
            Vector3f p1 = new Vector3f(at).fma(0.05f + (tail + reach) * 0.5f, jet).fma(bend, tangent);
            Vector3f p2 = new Vector3f(at).fma(0.05f + reach, jet).fma(bend * 0.4f, tangent);
            float a = fade * (0.6f + 0.4f * h);
            Vector3f[] points = {p0, p1, p2};
            OrbGeometry.streak(vc, pose, points, new float[] {0.001f, 0.030f * a, 0.004f},
                new int[] {OrbMath.argb(BLUE, 0f), OrbMath.argb(AZURE, 0.90f * a), OrbMath.argb(LIGHT, 0.80f * a)},
                3, camera);
            OrbGeometry.streak(vc, pose, points, new float[] {0.0005f, 0.009f * a, 0.0015f},
                new int[] {OrbMath.argb(LIGHT, 0f), OrbMath.argb(CORE, 0.85f * a), OrbMath.argb(CORE, 0.6f * a)},
                3, camera);
        }
    }

    private DivergentImpactVisuals() {}
}
