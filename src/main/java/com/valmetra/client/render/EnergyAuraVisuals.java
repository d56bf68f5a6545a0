/*
 * Sizes and colours a cursed-energy aura from an energy value and draws it as animated wisps
 * rising from an elliptical footprint. power compresses energy onto a square-root scale, and
 * height and the full draw derive reach, footprint and wisp width from it. Each strand's position,
 * speed and start height come from hashes of the seed and strand index, so one seed gives a fixed
 * pattern that moves only through age. The full draw refills one set of sample arrays for every
 * strand and emits two streaks per strand, a coloured glow and a paler core.
 */
package com.valmetra.client.render;

import com.valmetra.energy.CursedAuraPalette;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Cursed-energy aura geometry drawn as rising wisps around a body. */
public final class EnergyAuraVisuals {
    /**
     * Non-finite energy gives 0; otherwise energy is clamped to 0..10000 and mapped to sqrt(e /
     * 1000), so 250 gives 0.5, 1000 gives 1 and the cap gives about 3.16.
     */
    public static float power(float energy) {
        return Float.isFinite(energy) ? (float) Math.sqrt(Math.clamp(energy, 0f, 10_000f) / 1_000f) : 0f;
    }

    /**
     * Effect 0 scales power by 2.1, effect 1 by 3.2 and every other id by 3; energy 1000 with
     * effect 1 reaches 3.2.
     */
    public static float height(float energy, byte effect) {
        return power(energy) * (effect == 0 ? 2.1f : effect == 1 ? 3.2f : 3f);
    }

    public static int color(byte effect) {
        return CursedAuraPalette.byId(effect).rgb;
    }

    /** Draws with the depth equal to the width, no yaw and full detail. */
    public static void draw(VertexConsumer consumer, PoseStack.Pose pose, Vector3f base, float intrinsicWidth,
            float intrinsicHeight, float energy, byte effect, int seed,
            Vector3fc camLeft, Vector3fc camUp, float age, float alpha) {
        draw(consumer, pose, base, intrinsicWidth, intrinsicHeight, intrinsicWidth, 0f, energy,
                CursedAuraPalette.byId(effect), seed, age, alpha, 1f);
    }

    /** Draws the aura around an elliptical body footprint rotated by the yaw; amount scales the detail. */
    public static void draw(VertexConsumer consumer, PoseStack.Pose pose, Vector3f base, float intrinsicWidth,
            float intrinsicHeight, float intrinsicDepth, float yawRadians, float energy,
            CursedAuraPalette palette, int seed, float age, float alpha, float amount) {
        float p = power(energy);
        // Negligible power or alpha draws nothing, and the TOJI palette never gets an aura.
        if (p <= 0.001f || alpha <= 0.002f || palette == CursedAuraPalette.TOJI) {
            return;
        }
        float reach = height(energy, palette.id());
        // Footprint grows with power; width 0.6 at energy 1000 gives 0.6 * 0.495 + 0.09 = 0.387.
        float radius = intrinsicWidth * (0.44f + p * 0.055f) + 0.09f * p;
        float depth = intrinsicDepth * (0.44f + p * 0.055f) + 0.09f * p;
        // Bending and wisp width follow the narrower axis, so a long thin footprint does not make
        // wide wisps.
        float bendRadius = Math.min(radius, depth);
        float sx = Mth.sin(yawRadians);
        float sz = Mth.cos(yawRadians);
        int color = palette.rgb;
        int core = OrbMath.mixRgb(color, 0xfff5f2, 0.34f);
        int fullStrands = palette == CursedAuraPalette.ORDINARY ? 9 : 23;
        // Amount scales strand and sample counts with floors of 4 and 5; amount 0.5 with a
        // non-ORDINARY palette gives round(11.5) = 12 strands and 7 samples.
        int strandCount = Math.max(4, Math.round(fullStrands * amount));
        int samples = Math.max(5, Math.round(14f * amount));
        // Allocated once and filled again for each strand.
        Vector3f[] spine = new Vector3f[samples];
        float[] widths = new float[samples];
        int[] colors = new int[samples];
        float[] coreWidths = new float[samples];
        int[] coreColors = new int[samples];
        for (int k = 0; k < samples; k++) {
            spine[k] = new Vector3f();
        }
        Vector3f scratch = new Vector3f();
        for (int strand = 0; strand < strandCount; strand++) {
            // Distinct primes keep keys apart between seeds and strands; key + 1 to key + 4 feed
            // separate hash draws.
            int key = seed * 7919 + strand * 977;
            // Phase loops 0..1 at 0.38 to 0.64 cycles per unit of age from a random offset;
            // lifeCurve, sin(phase * pi), is zero at both ends of the loop, so each wisp fades in
            // and out as it climbs.
            float phase = OrbMath.frac(age * (0.38f + 0.26f * OrbMath.hash01(key)) + OrbMath.hash01(key + 1));
            float lifeCurve = Mth.sin(phase * 3.1415927f);
            float spiral = OrbMath.hash01(key + 2) * 6.2831855f;
            float ox = Mth.cos(spiral) * radius;
            float oz = Mth.sin(spiral) * depth;
            // Rotates the ellipse point (ox, oz) by the yaw into world x and z.
            float wx = ox * sz + oz * sx;
            float wz = ox * sx - oz * sz;
            float hOff = reach * (0.45f + 0.55f * OrbMath.hash01(key + 3));
            // Every third strand starts high, at 81% to 97% of the body height; the rest start
            // between 9% and 73%.
            float yShift = intrinsicHeight * (strand % 3 == 0
                    ? 0.81f + 0.16f * OrbMath.hash01(key + 4) : 0.09f + 0.64f * OrbMath.hash01(key + 4));
            for (int k = 0; k < samples; k++) {
                float t = k / (float) (samples - 1);
                float taper = Mth.sin(t * 3.1415927f);
                float lateralBend = bendRadius * 0.42f * t
                        * Mth.sin(t * 6.4f - age * 3.6f + strand * 1.71f);
                float lateralSway = bendRadius * 0.24f * t
                        * Mth.sin(age * 2.8f + t * 4.0f + strand);
                // Toward the tip the wisp pulls 23% inward and rises by hOff * (0.22 * phase +
                // 0.85 * t), so later phases start higher.
                spine[k].set(base)
                        .add(wx * (1f - t * 0.23f) + lateralBend, yShift + hOff * (phase * 0.22f + t * 0.85f),
                                wz * (1f - t * 0.23f) + lateralSway);
                // taper and lifeCurve both vanish at the ends, so wisps come to points; the core
                // streak is 34% as wide.
                widths[k] = (bendRadius * 0.16f + p * 0.10f) * taper * lifeCurve;
                coreWidths[k] = widths[k] * 0.34f;
                // Colour shifts toward the pale core along the wisp, up to a 63% mix at the tip;
                // ORDINARY auras are fainter at 0.14 against 0.32.
                colors[k] = OrbMath.argb(OrbMath.mixRgb(color, core, t * t * 0.63f),
                        alpha * lifeCurve * taper * (palette == CursedAuraPalette.ORDINARY ? 0.14f : 0.32f));
                coreColors[k] = OrbMath.argb(core, alpha * lifeCurve * taper * 0.09f);
            }
            OrbGeometry.streak(consumer, pose, spine, widths, colors, samples, scratch);
            OrbGeometry.streak(consumer, pose, spine, coreWidths, coreColors, samples, scratch);
        }
    }

    private EnergyAuraVisuals() {
    }
}
