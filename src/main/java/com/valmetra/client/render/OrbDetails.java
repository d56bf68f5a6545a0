/*
 * Draws four kinds of animated detail around a sphere of radius r at center: dashed rings that
 * orbit it, bent filaments that run outward from an inner radius, small crosses that drift around
 * it, and arches over its surface. Each public method works only with local values. Positions,
 * tilts and timings come from hashing seed with the item index, and age animates them. Each method
 * fills per-point position, width and color arrays and passes them to OrbGeometry.streak; motes
 * instead calls OrbGeometry.flareLine twice. Each method returns early when the alpha a or the
 * radius r is near zero.
 */
package com.valmetra.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Gojo orb — detail strokes drawn around the orb.
 */
public final class OrbDetails {

    private OrbDetails() {}

    /**
     * Ring k gets a hashed tilt whose inclination grows by 0.35 per ring, a radius of
     * r*(1.25+0.28k), and 5+k evenly spaced dashes. Even rings turn one way and odd rings the
     * other, and the spin factor drops by 0.25 per ring, so ring 4 holds its hashed phase and
     * rings past 4 reverse.
     */
    public static void accretion(VertexConsumer vc, PoseStack.Pose pose, Vector3f center,
                                 Vector3f cam, float r, float a, float age,
                                 int seed, int rings, int deep, int hot, float speed) {
        if (a <= 0.01f || r <= 0.001f) return;
        final int seg = 7;
        // These scratch arrays are reused for every dash; each pass rewrites all seg slots before
        // streak reads them.
        Vector3f[] pts = new Vector3f[seg];
        float[] widths = new float[seg];
        int[] colors = new int[seg];

        for (int k = 0; k < rings; k++) {
            int h = seed * 613 + k * 7919;
            float incl = 0.5f + 0.6f * OrbMath.hash01(h) + 0.35f * k;
            float node = OrbMath.hash01(h + 1) * (float) (Math.PI * 2) + age * 0.01f * (k + 1);
            Vector3f axis = new Vector3f(
                    Mth.cos(node) * Mth.sin(incl),
                    Mth.cos(incl),
                    Mth.sin(node) * Mth.sin(incl));
            Vector3f[] basis = OrbGeometry.basis(axis);
            float orbR = r * (1.25f + 0.28f * k);
            float phase0 = age * speed * (1.0f - 0.25f * k) * (k % 2 == 0 ? 1 : -1) + OrbMath.hash01(h + 2) * 6.0f;
            int dashes = 5 + k;
            for (int d = 0; d < dashes; d++) {
                float dphase = phase0 + d * (float) (Math.PI * 2) / dashes;
                // Each dash fills part of its 2π/dashes slot: with 5 dashes and a hash of 0.5, the
                // arc is 2π/5*0.575 ≈ 0.72 rad.
                float arc = (float) (Math.PI * 2) / dashes * (0.45f + 0.25f * OrbMath.hash01(h + 10 + d));
                for (int i = 0; i < seg; i++) {
                    float t = (float) i / (seg - 1);
                    float ang = dphase + arc * t;
                    pts[i] = new Vector3f(center)
                            .add(new Vector3f(basis[0]).mul(Mth.cos(ang) * orbR))
                            .add(new Vector3f(basis[1]).mul(Mth.sin(ang) * orbR));
                    // thick at bright head, thin at tail
                    float head = t * t; // fade toward one end
                    // Width runs from 0.012r at t=0 to 0.042r at t=1, and alpha runs from 0.15a to
                    // 0.9a.
                    widths[i] = r * (0.012f + 0.03f * head);
                    colors[i] = OrbMath.argb(OrbMath.mixRgb(deep, hot, head), a * (0.15f + 0.75f * head));
                }
                OrbGeometry.streak(vc, pose, pts, widths, colors, seg, cam);
            }
        }
    }

    /**
     * Each filament runs from radius core at t=0 out to r at t=1 along a hashed direction. It is
     * bowed sideways by bend, which is scaled by sin(tπ) and so peaks at mid-length.
     */
    public static void filaments(VertexConsumer vc, PoseStack.Pose pose, Vector3f center,
                                 Vector3f cam, float core, float r, float a, float age,
                                 int seed, int count, int inner, int outer) {
        if (a <= 0.01f || r <= 0.001f) return;
        final int seg = 8;
        Vector3f[] pts = new Vector3f[seg];
        float[] widths = new float[seg];
        int[] colors = new int[seg];

        for (int k = 0; k < count; k++) {
            int h = seed * 977 + k * 131;
            float theta = OrbMath.hash01(h) * 6.2831855f + age * (0.02f + 0.03f * OrbMath.hash01(h + 1));
            float phi = 0.4f + 2.3f * OrbMath.hash01(h + 2) + 0.3f * Mth.sin(age * 0.05f + k);
            Vector3f tip = new Vector3f(
                    Mth.sin(phi) * Mth.cos(theta),
                    Mth.cos(phi),
                    Mth.sin(phi) * Mth.sin(theta));
            // control bend axis
            Vector3f bend = OrbGeometry.basis(tip)[0].mul(0.35f * Mth.sin(age * 0.11f + k * 1.3f));
            float flash = 0.7f + 0.3f * Mth.sin(age * 0.9f + k * 2.1f);

            for (int i = 0; i < seg; i++) {
                float t = (float) i / (seg - 1);
                float rr = core + (r - core) * t;
                Vector3f dir = new Vector3f(tip)
                        .add(new Vector3f(bend).mul(Mth.sin(t * Mth.PI)))
                        .normalize();
                pts[i] = new Vector3f(center).add(dir.mul(rr));
                // Width tapers from 0.038r at the root to 0.008r at the tip.
                widths[i] = r * (0.03f * (1.0f - t) + 0.008f);
                colors[i] = OrbMath.argb(OrbMath.mixRgb(inner, outer, t), a * flash * (0.9f - 0.5f * t));
            }
            OrbGeometry.streak(vc, pose, pts, widths, colors, seg, cam);
        }
    }

    /**
     * Each mote is a cross of two flare lines with left and up swapped, placed on a circle in a
     * hashed plane.
     */
    public static void motes(VertexConsumer vc, PoseStack.Pose pose, Vector3f center,
                             Vector3fc left, Vector3fc up, float r, float a, float age,
                             int seed, int count, int color, boolean inward) {
        if (a <= 0.01f || r <= 0.001f) return;
        for (int k = 0; k < count; k++) {
            int h = seed * 4099 + k * 977;
            Vector3f localAxis = new Vector3f(
                    OrbMath.hash01(h) * 2f - 1f,
                    OrbMath.hash01(h + 1) * 2f - 1f,
                    OrbMath.hash01(h + 2) * 2f - 1f);
            Vector3f[] b = OrbGeometry.basis(localAxis);
            float life = 26.0f + 20.0f * OrbMath.hash01(h + 3);
            // t is the mote's phase within its own cycle of life age units; the hashed offset
            // keeps the motes out of step.
            float t = OrbMath.frac(age / life + OrbMath.hash01(h + 4));
            // Inward motes shrink quadratically from 1.6r to 0.35r; for example, t=0.5 gives
            // r*(0.35+1.25*0.25) = 0.6625r.
            float rad = inward ? r * (0.35f + 1.25f * (1.0f - t) * (1.0f - t)) : r * (1.1f + 0.5f * OrbMath.hash01(h + 5));
            // Inward motes spin up to three times faster as t nears 1.
            float ang = OrbMath.hash01(h + 6) * 6.2831855f + age * (0.08f + 0.1f * OrbMath.hash01(h + 7)) * (inward ? 1.0f + 2.0f * t : 1.0f);
            Vector3f wp = new Vector3f(center)
                    .add(new Vector3f(b[0]).mul(Mth.cos(ang) * rad))
                    .add(new Vector3f(b[1]).mul(Mth.sin(ang) * rad));
            float twinkle = 0.6f + 0.4f * Mth.sin(age * 1.3f + k * 2.7f);
            // Fading in over the first 15% and out over the last 15% hides the jump when t wraps
            // from 1 to 0.
            float fade = inward ? OrbMath.smoothstep(0.0f, 0.15f, t) * (1.0f - OrbMath.smoothstep(0.85f, 1.0f, t)) : 1.0f;
            float len = r * (0.05f + 0.05f * OrbMath.hash01(h + 8));
            int col = OrbMath.argb(color, a * twinkle * fade);
            OrbGeometry.flareLine(vc, pose, wp, left, up, len, r * 0.008f + 0.003f, col);
            OrbGeometry.flareLine(vc, pose, wp, up, left, len, r * 0.008f + 0.003f, col);
        }
    }

    public static void prominences(VertexConsumer vc, PoseStack.Pose pose, Vector3f center,
                                   Vector3f cam, float r, float a, float age, int seed,
                                   int count, int base, int tip) {
        if (a <= 0.01f || r <= 0.001f) return;
        final int seg = 9;
        Vector3f[] pts = new Vector3f[seg];
        float[] widths = new float[seg];
        int[] colors = new int[seg];

        for (int k = 0; k < count; k++) {
            float cycleLen = 24.0f + 10.0f * OrbMath.hash01(seed * 31 + k);
            // The cycle count is mixed into h, so each new cycle picks a fresh direction and span.
            // The k*0.37 offset staggers the items.
            int cycle = (int) Math.floor(age / cycleLen + k * 0.37f);
            float t = OrbMath.frac(age / cycleLen + k * 0.37f);
            int h = seed * 7919 + k * 131 + cycle * 104729;
            // life goes 0→1→0 over a cycle and scales both lift and alpha, so the arch grows and
            // fades before it jumps elsewhere.
            float life = Mth.sin(t * (float) Math.PI);
            Vector3f a0 = randomDir(h);
            Vector3f tang = OrbGeometry.basis(a0)[0];
            float span = 0.35f + 0.4f * OrbMath.hash01(h + 9);
            // s0 and s1 are the two footpoints on either side of a0 along the tangent.
            Vector3f s0 = new Vector3f(a0).add(new Vector3f(tang).mul(-span)).normalize();
            Vector3f s1 = new Vector3f(a0).add(new Vector3f(tang).mul(span)).normalize();
            float lift = r * (0.25f + 0.35f * OrbMath.hash01(h + 8)) * (0.4f + 0.6f * life);

            for (int i = 0; i < seg; i++) {
                float lt = (float) i / (seg - 1);
                Vector3f dir = new Vector3f(s0).lerp(s1, lt).normalize();
                // Points interpolated between the footpoints are renormalized onto the surface and
                // then raised by lift*sin(ltπ), so the arch is highest in the middle.
                pts[i] = new Vector3f(center).add(dir.mul(r + lift * Mth.sin(lt * (float) Math.PI)));
                // thick arching ribbon
                float arch = Mth.sin(lt * (float) Math.PI);
                // Width grows from 0.035r at the ends to 0.06r at the apex.
                widths[i] = r * (0.035f + 0.025f * arch);
                colors[i] = OrbMath.argb(OrbMath.mixRgb(base, tip, arch), a * life * (0.55f + 0.45f * arch));
            }
            OrbGeometry.streak(vc, pose, pts, widths, colors, seg, cam);
        }
    }

    private static Vector3f randomDir(int h) {
        Vector3f v = new Vector3f(
                OrbMath.hash01(h + 1001) * 2f - 1f,
                OrbMath.hash01(h + 1002) * 2f - 1f,
                OrbMath.hash01(h + 1003) * 2f - 1f);
        // A near-zero vector is replaced by the up axis so that normalize does not divide by
        // almost nothing.
        if (v.lengthSquared() < 1.0e-4f) v.set(0, 1, 0);
        return v.normalize();
    }
}
