/*
 * Renders the Black Flash hit effect. drawImpact, given an age in ticks, layers an expanding
 * double-sphere pulse for the first 12 ticks, a bright billboard flare that fades by 3.5 ticks,
 * and a fan of textured discharge whips. drawAura is a separate entry that draws short three-layer
 * bolts around a sphere. All randomness comes from OrbMath.hash01 on integer seeds derived from
 * the caller's seed, so the same seed and age give the same shapes every frame.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.Mth;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Client visuals for Black Flash: the impact flare, a pressure pulse, discharge whips
 * and a sparking aura.
 */
public final class BlackFlashVisuals {
    private BlackFlashVisuals() {}

    /**
     * Whip texture is sampled clamp-to-edge with linear filtering on the SpearWind pipeline; trace
     * colors every vertex white, so the visible tint comes from this texture.
     */
    static final RenderType DISCHARGE = RenderType.create(
        "valmetra_black_flash_discharge",
            RenderSetup.builder(SpearWind.PIPELINE)
            .withTexture("Sampler0", ValmeTra.id("textures/effect/black_flash_discharge.png"),
            () -> RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR))
            .createRenderSetup());
    private static final RenderType FLARE = GojoShaders.glow();

    private static final int HAZE = 0xB0000C;
    private static final int GLOW = 0xE8101C;
    private static final int GLOW_HOT = 0xFF3A44;
    private static final int BLACK = 0x060000;
    /**
     * drawImpact draws nothing outside ages 0 inclusive to this value exclusive.
     */
    public static final int IMPACT_TICKS = 40;
    /**
     * Complement of OrbMath.smoothstep: 1 while t is at or below in, falling toward 0 as t reaches
     * out.
     */
    private static float ease(float t, float in, float out) { return 1f - OrbMath.smoothstep(in, out, t); }

    /** Draws the impact effect at the given age in ticks. */
    public static void drawImpact(RedVisuals.Target target, Vector3f center, Vector3fc forward,
            float targetY, Vector3fc right, Vector3fc up, Vector3f observer, float age, int seed) {
        if (age < 0 || age >= IMPACT_TICKS) return;
        pressurePulse(target, center, observer, age);
        // Example: at age 2, midway between 0.5 and 3.5, the flare is about half strength; past
        // 3.5 it is skipped by the threshold below.
        float flare = ease(age, 0.5f, 3.5f);
        if (flare > 0.003f) target.draw(FLARE, (pose, vc) -> {
            OrbGeometry.billboard(vc, pose, center, right, up, 1.35f,
                OrbMath.argb(0xEE162E, 0.78f * flare));
            OrbGeometry.billboard(vc, pose, center, right, up, 0.42f,
                OrbMath.argb(0xFFF8F4, flare));
        });
        // A whip's last drawn tick is its delay plus its life, at most 1.4 + 24 = 25.4 when hash01
        // stays below 1, so this cutoff ends the whips without clipping any.
        if (age < 28f) drawWhips(target, center, forward, targetY, observer, age, seed);
    }

    /** Radial skeins share one model origin and curve independently. */
    private static void drawWhips(RedVisuals.Target target, Vector3f center, Vector3fc forward,
            float targetY, Vector3f observer, float age, int seed) {
        // Starting angle is the heading of forward in the xz plane plus a seed-dependent turn, so
        // two impacts in the same direction still fan out differently.
        float base = (float) Math.atan2(forward.z(), forward.x())
            + OrbMath.hash01(seed) * (float) (Math.PI * 2.0);
        int curves = ClientConfig.effectCount(11);
        target.draw(DISCHARGE, (pose, vc) -> {
        for (int i = 0; i < curves; i++) {
            // Per-whip seed; the fixed offsets added to s below (+1, +3, +4, +5, +9, +21) give
            // each property its own hash input.
            int s = seed * 65537 + i * 7919;
            // Whips start in three staggered groups, 0, 0.7 and 1.4 ticks after the impact.
            float delay = i % 3 * 0.7f;
            float local = age - delay;
            if (local <= 0f) continue;
            float life = 15f + 9f * OrbMath.hash01(s + 1);
            if (local >= life) continue;
            // The head reaches the end of the curve within 3.1 to 3.8 ticks; the tail starts at
            // 48% of life and catches up at its end, so each whip shoots out and then retracts
            // from its root.
            float head = OrbMath.easeOutCubic(Math.min(1f, local / (3.1f + i % 3 * 0.35f)));
            float tail = OrbMath.smoothstep(life * 0.48f, life, local);
            float opacity = OrbMath.smoothstep(0f, 0.65f, local) * ease(local, life * 0.62f, life);
            float length = 2.75f + 2.3f * OrbMath.hash01(s + 3);
            // Every fourth whip dips below the center; the rest rise.
            float height = i % 4 == 0 ? -0.65f : 0.21f + 0.86f * OrbMath.hash01(s + 4);
            // Each whip turns by the golden angle, so directions spread around the circle without
            // lining up.
            float theta = base + i * 2.399963f;
            float sweep = (i % 3 == 1 ? -1f : 1f) * (0.82f + 1.22f * OrbMath.hash01(s + 5));

            // With envelope sin(pi t) zero at both ends, point 0 sits exactly on the center and
            // point 8 lands at distance length, lift length * height plus half of forward.y; the
            // middle points carry the wobble, bulge and breathing.
            Vector3f[] points = new Vector3f[9];
            for (int k = 0; k < points.length; k++) {
                float t = k / (points.length - 1f);
                float envelope = Mth.sin((float) Math.PI * t);
                float angle = theta + sweep * t
                    + (0.44f * OrbMath.hash01(s + k * 67) - 0.22f) * envelope;
                float breathe = Mth.sin(local * 0.43f + k * 0.88f + i) * 0.09f * envelope;
                float distance = length * (t + 0.35f * envelope + breathe);
                float lift = length * (height * t + 0.30f * envelope * Mth.sin(t * 6f + i)
                    + 0.16f * envelope * (2f * OrbMath.hash01(s + k * 193) - 1f)) + forward.y() * t * 0.5f;
                // Every point is kept at least 0.07 above targetY, so downward-dipping whips
                // flatten along that level instead of sinking under it.
                points[k] = new Vector3f(
                    center.x + distance * Mth.cos(angle),
                    Math.max(targetY + 0.07f, center.y + lift),
                    center.z + distance * Mth.sin(angle));
            }
            // Whips that dip are drawn about twice as thick as the rising ones.
            float radius = (i % 4 == 0 ? 0.230f : 0.105f) + 0.075f * OrbMath.hash01(s + 9);
            trace(vc, pose, points, observer, tail, head, radius, opacity, s);

            // Side fork from the midpoint, shown only once the head is past 45% and the tail has
            // not passed 69%. Its direction is the chord from point 3 to point 6, shortened and
            // turned about a radian left or right by parity, with the middle raised and the tip
            // held above targetY.
            if (head > 0.45f && tail < 0.69f) {
                Vector3f origin = points[4];
                Vector3f bias = new Vector3f(points[6]).sub(points[3]).mul(0.85f);
                bias.rotateY(i % 2 == 0 ? 1.02f : -0.92f);
                Vector3f mid = new Vector3f(origin).fma(0.52f, bias).add(0f, 0.38f, 0f);
                Vector3f tip = new Vector3f(origin).add(bias);
                tip.y = Math.max(targetY + 0.09f, tip.y);
                trace(vc, pose, new Vector3f[]{origin, mid, tip}, observer, tail,
                    OrbMath.smoothstep(0.45f, 0.82f, head), radius * 0.47f, opacity * 0.84f, s + 21);
            }
        }
        });
    }

    /** Draws the part of a curve between tail and head as one tapered streak. */
    private static void trace(VertexConsumer vc, PoseStack.Pose pose, Vector3f[] points,
            Vector3f observer, float tail, float head, float radius, float opacity, int seed) {
        if (head - tail < 0.006f || opacity < 0.008f) return;
        // Maps tail and head onto point indices. Example with 9 points, tail 0.3 and head 0.8: 2.4
        // to 6.4, first 3, last 6, count 6, giving the sample at 2.4, points 3 to 6, and the
        // sample at 6.4.
        float fromData = tail * (points.length - 1);
        float toData = head * (points.length - 1);
        int first = (int) Math.floor(fromData) + 1;
        int last = (int) Math.ceil(toData) - 1;
        // When both ends fall in one interval, last is first - 1 and count is 2, so only the two
        // interpolated ends are used.
        int count = last - first + 3;
        Vector3f[] visible = new Vector3f[count];
        visible[0] = sample(points, fromData);
        for (int i = first; i <= last; i++) visible[i - first + 1] = points[i];
        visible[count - 1] = sample(points, toData);
        float[] widths = new float[count];
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            // End vertices use their own curve parameter, tail or head, and inner ones their
            // control point's, so width follows the whole curve rather than the visible piece.
            float t = i == 0 ? tail : i == count - 1 ? head : (first + i - 1) / (points.length - 1f);
            float body = 0.12f + 0.88f * Mth.sin(t * (float) Math.PI);
            // Width noise is keyed to the nearest control index, so it stays fixed as the head and
            // tail move.
            body *= 0.68f + 0.65f * OrbMath.hash01(seed + Math.round(t * (points.length - 1)) * 101);
            // The head vertex shrinks to 3.6% for a sharp tip; the tail vertex is narrowed only
            // once the tail has left the root, so the start stays full width.
            if (i == count - 1) body *= 0.036f;
            if (i == 0 && tail > 0.02f) body *= 0.12f;
            widths[i] = 1.85f * radius * body;
            colors[i] = OrbMath.argb(0xFFFFFF, opacity);
        }
        OrbGeometry.streak(vc, pose, visible, widths, colors, count, observer);
    }

    private static Vector3f sample(Vector3f[] points, float at) {
        // Clamping lower to length - 2 lets at equal to the last index interpolate with fraction 1
        // to the final point instead of reading past the array.
        int lower = Math.min((int) at, points.length - 2);
        return new Vector3f(points[lower]).lerp(points[lower + 1], at - lower);
    }

    private static void pressurePulse(RedVisuals.Target target, Vector3f center,
            Vector3f observer, float age) {
        if (age <= 0f || age >= 12f) return;
        // Radius grows from 0.25 to 4.05 over the first 9 ticks and then holds; opacity fades in
        // over 0.65 ticks and out between ticks 3 and 12.
        float radius = 0.25f + 3.80f * OrbMath.easeOutCubic(Math.min(1f, age / 9f));
        float opacity = OrbMath.smoothstep(0f, 0.65f, age) * ease(age, 3.0f, 12.0f);
        int rings = ClientConfig.segments(18, 12), slices = ClientConfig.segments(48, 32);
        target.draw(NuclearShockwave.TYPE, (pose, vc) -> {
            // A slightly larger red shell is drawn behind the paler inner one, with the
            // tessellation taken from the client config.
            OrbGeometry.sphere(vc, pose, center.x, center.y, center.z, radius * 1.018f,
                rings, slices, observer, 0xDC1434, 0.31f * opacity,
                f -> 1f - OrbMath.smoothstep(0.025f, 0.28f, f), 0, 0);
            OrbGeometry.sphere(vc, pose, center.x, center.y, center.z, radius, rings, slices,
                observer, 0xFFC0C8, 0.43f * opacity,
                f -> 1f - OrbMath.smoothstep(0.015f, 0.16f, f), 0, 0);
        });
    }

    /** Jagged sparks around a sphere, re-rolled every two ticks so they crawl. */
    public static void drawAura(RedVisuals.Target target, Vector3f center, float radius,
            Vector3f observer, float age, int seed, float intensity) {
        if (radius <= 0.002f || intensity <= 0.01f) return;
        target.draw(EnergyInk.TYPE, (pose, vc) -> {
        // Integer frame changes every two ticks and is mixed into each seed, so every spark is
        // re-rolled at that rate.
        int frame = (int) (age / 2f);
        for (int i = 0; i < 8; i++) {
            int s = seed * 4099 + i * 977 + frame * 7919;
            // Each of the 8 candidates is dropped when its hash exceeds 0.6, so only some appear
            // in a given frame.
            if (OrbMath.hash01(s + 3) > 0.6f) continue;
            Vector3f dir = randomDir(s);
            Vector3f from = new Vector3f(center).add(new Vector3f(dir).mul(radius * 0.85f));
            // Random perpendicular for the sideways offset; a near-parallel pick falls back to
            // straight up before normalizing.
            Vector3f side = randomDir(s + 101).cross(dir);
            if (side.lengthSquared() < 1.0e-4f) side.set(0, 1, 0);
            side.normalize();
            // Bolts start inside the surface at 0.85 radius and end 1.35 to 1.85 radii out, pushed
            // sideways by up to 0.225 radius.
            Vector3f to = new Vector3f(center)
                .add(new Vector3f(dir).mul(radius * (1.35f + 0.5f * OrbMath.hash01(s + 5))))
                .add(side.mul(radius * 0.45f * (OrbMath.hash01(s + 6) - 0.5f)));
            // Core width has a 0.018 floor so sparks on very small spheres stay visible.
            float coreWidth = Math.max(0.018f, 0.07f * radius);
            bolt(vc, pose, from, to, observer, s, 6, 0.35f,
                coreWidth * 2.8f, coreWidth, intensity * 0.95f, false);
        }
        });
    }

    /** One jagged bolt; its jitter scales with its length. */
    private static void bolt(VertexConsumer vc, PoseStack.Pose pose, Vector3f from, Vector3f to, Vector3f observer,
                             int h, int segments, float jag, float glowWidth, float coreWidth, float opacity, boolean branchy) {
        if (opacity <= 0.01f) return;
        float len = from.distance(to);
        if (len < 1.0e-3f) return;
        Vector3f[] path = new Vector3f[segments];
        float[] haze = new float[segments], glow = new float[segments], core = new float[segments];
        int[] hazeC = new int[segments], glowC = new int[segments], coreC = new int[segments];
        for (int k = 0; k < segments; k++) {
            float t = (float) k / (segments - 1);
            Vector3f p = new Vector3f(from).lerp(to, t);
            if (k > 0 && k < segments - 1) {
                // Displacement is zero at both ends and largest mid-bolt. Example: segments 6, jag
                // 0.35, length 1: at t 0.4, amp is 0.35 * 0.25 * sin(0.4 pi), about 0.083, per
                // axis.
                float amp = jag * len * 0.25f * Mth.sin(t * (float) Math.PI);
                // Each point uses three consecutive hash inputs, one per axis; branchy bolts get
                // no vertical offset and stay in a horizontal plane.
                p.add((OrbMath.hash01(h + k * 3) - 0.5f) * 2f * amp,
                    branchy ? 0f : (OrbMath.hash01(h + k * 3 + 1) - 0.5f) * 2f * amp,
                    (OrbMath.hash01(h + k * 3 + 2) - 0.5f) * 2f * amp);
            }
            path[k] = p;
            // Widths taper to 30% at the far end; the core collapses to 5% on the last point for a
            // pointed tip.
            float taper = 1f - 0.7f * t;
            haze[k] = glowWidth * 2.2f * taper;
            glow[k] = glowWidth * taper;
            core[k] = coreWidth * taper * (k == segments - 1 ? 0.05f : 1f);
            hazeC[k] = OrbMath.argb(HAZE, 0.35f * opacity * (1f - 0.5f * t));
            glowC[k] = OrbMath.argb(OrbMath.mixRgb(GLOW_HOT, GLOW, t), 0.85f * opacity * (1f - 0.4f * t));
            coreC[k] = OrbMath.argb(BLACK, 0.95f * opacity);
        }
        // Haze, glow and black core share one path and are submitted wide to narrow, so the narrow
        // core is drawn last.
        OrbGeometry.streak(vc, pose, path, haze, hazeC, segments, observer);
        OrbGeometry.streak(vc, pose, path, glow, glowC, segments, observer);
        OrbGeometry.streak(vc, pose, path, core, coreC, segments, observer);
        // One forking branch off the middle.
        int k0 = segments / 2;
        Vector3f fork = new Vector3f(path[k0]).add(
            (OrbMath.hash01(h + 91) - 0.5f) * len * 0.6f,
            branchy ? 0f : (OrbMath.hash01(h + 92) - 0.5f) * len * 0.6f,
            (OrbMath.hash01(h + 93) - 0.5f) * len * 0.6f);
        Vector3f[] branch = {path[k0],
            new Vector3f(path[k0]).lerp(fork, 0.5f).add(0f,
                branchy ? 0f : 0.1f * len * (OrbMath.hash01(h + 94) - 0.5f), 0f),
            fork};
        OrbGeometry.streak(vc, pose, branch,
            new float[]{glowWidth * 0.65f, glowWidth * 0.45f, 0.01f},
            new int[]{OrbMath.argb(GLOW, 0.75f * opacity), OrbMath.argb(GLOW, 0.55f * opacity),
                OrbMath.argb(GLOW, 0.0f)}, 3, observer);
        OrbGeometry.streak(vc, pose, branch,
            new float[]{coreWidth * 0.6f, coreWidth * 0.4f, 0f},
            new int[]{OrbMath.argb(BLACK, 0.9f * opacity), OrbMath.argb(BLACK, 0.9f * opacity),
                OrbMath.argb(BLACK, 0.4f * opacity)}, 3, observer);
    }

    private static Vector3f randomDir(int h) {
        Vector3f v = new Vector3f(OrbMath.hash01(h + 1001) * 2f - 1f,
            OrbMath.hash01(h + 1002) * 2f - 1f, OrbMath.hash01(h + 1003) * 2f - 1f);
        if (v.lengthSquared() < 1.0e-4f) v.set(0, 1, 0);
        return v.normalize();
    }
}
