/*
 * Builds lightning bolts from seeded jagged point chains and draws a four-ray star flare. bolt
 * gets a chain from path, passes it to draw, then adds side forks that go through the same path
 * and draw pair. draw turns a chain into two camera-facing streaks, a wide faint glow and a narrow
 * bright core. Every random choice comes from OrbMath.hash01 on integers built from the seed, so
 * one seed always gives the same shape.
 */
package com.valmetra.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class EnergyBolts {
    private EnergyBolts() {
    }

    public static void bolt(VertexConsumer vc,
                            PoseStack.Pose pose,
                            Vector3f from,
                            Vector3f to,
                            Vector3f cam,
                            int seed,
                            float width,
                            int core,
                            int glow,
                            float alpha,
                            int depth,
                            float rough,
                            int forks) {
        float length = from.distance(to);
        if (length < 1.0E-4F || alpha <= 0.01F || width <= 0.0F) {
            return;
        }

        Vector3f[] pts = path(from, to, seed, depth, rough);
        draw(vc, pose, pts, cam, width, core, glow, alpha, true);
        for (int f = 0; f < forks; f++) {
            int h = seed * 31 + f * 977;
            // Forks whose first hash exceeds 0.75 are dropped, so only some of the requested forks
            // appear.
            if (OrbMath.hash01(h) > 0.75F) {
                continue;
            }
            // Picks the branch point from the chain: with depth 3 the chain has 9 points, so hash
            // values below 1 give at = 1 + 0..5, which is point 1 to 6.
            int at = 1 + (int) (OrbMath.hash01(h + 1) * (pts.length - 3));
            Vector3f base = pts[at];
            Vector3f along = new Vector3f(to).sub(from).normalize();
            Vector3f side = new Vector3f(OrbMath.hash01(h + 2) - 0.5F, OrbMath.hash01(h + 3) - 0.5F, OrbMath.hash01(h + 4) - 0.5F);
            // Removes the part of the random side vector that runs along the bolt, leaving a
            // sideways direction. If the side was nearly parallel, almost nothing is left and the
            // fork is skipped.
            side.sub(new Vector3f(along).mul(side.dot(along)));
            if (side.lengthSquared() < 1.0E-6F) {
                continue;
            }
            side.normalize();
            // The fork's length is 22 to 42 percent of the bolt and shrinks the later it branches.
            // Length 10, hash 0.5 and at 4 of 9 give 10 * 0.32 * (1 - 0.5 * 4/9) ≈ 2.49.
            float forkLength = length * (0.22F + 0.2F * OrbMath.hash01(h + 5)) * (1.0F - 0.5F * (float) at / pts.length);
            Vector3f end = new Vector3f(base).add(new Vector3f(along).mul(0.6F * forkLength)).add(side.mul(0.8F * forkLength));
            Vector3f[] child = path(base, end, h + 7, Math.max(1, depth - 1), rough * 1.1F);
            draw(vc, pose, child, cam, width * 0.55F, core, glow, alpha * 0.85F, true);
        }
    }

    /**
     * Midpoint displacement with 2^depth + 1 points and fixed ends; each pass offsets the
     * midpoints of the current spans along the first two vectors of OrbGeometry.basis(dir). Depth
     * 3 fills index 4, then 2 and 6, then 1, 3, 5 and 7, while depth 0 leaves a straight two-point
     * line.
     */
    public static Vector3f[] path(Vector3f from, Vector3f to, int seed, int depth, float rough) {
        int n = (1 << depth) + 1;
        Vector3f[] pts = new Vector3f[n];
        pts[0] = new Vector3f(from);
        pts[n - 1] = new Vector3f(to);
        Vector3f dir = new Vector3f(to).sub(from);
        float length = dir.length();
        Vector3f[] basis = OrbGeometry.basis(dir);
        float amp = rough * length;
        int step = n - 1;
        while (step > 1) {
            for (int i = step / 2; i < n; i += step) {
                Vector3f mid = new Vector3f(pts[i - step / 2]).lerp(pts[i + step / 2], 0.5F);
                int h = seed * 7919 + i * 104729 + step * 31;
                float a = (OrbMath.hash01(h) - 0.5F) * 2.0F * amp;
                float b = (OrbMath.hash01(h + 1) - 0.5F) * 2.0F * amp;
                pts[i] = mid.add(new Vector3f(basis[0]).mul(a)).add(new Vector3f(basis[1]).mul(b));
            }
            step /= 2;
            // Finer passes get 55 percent of the previous offset range, so large bends come first
            // and small jitter last.
            amp *= 0.55F;
        }
        return pts;
    }

    public static void draw(VertexConsumer vc,
                            PoseStack.Pose pose,
                            Vector3f[] pts,
                            Vector3f cam,
                            float width,
                            int core,
                            int glow,
                            float alpha,
                            boolean taper) {
        int n = pts.length;
        float[] w = new float[n];
        float[] gw = new float[n];
        int[] c = new int[n];
        int[] g = new int[n];
        // With taper, widths fall from full at the first point to 30 percent at the last. The glow
        // is 3.2 times wider, at 30 percent of alpha or less.
        for (int i = 0; i < n; i++) {
            float t = (float) i / (n - 1);
            float k = taper ? 1.0F - 0.7F * t : 1.0F;
            w[i] = width * k;
            gw[i] = width * 3.2F * k;
            c[i] = OrbMath.argb(OrbMath.mixRgb(0xFFFFFF, core, 0.25F + 0.6F * t), alpha * (1.0F - 0.4F * t));
            g[i] = OrbMath.argb(glow, 0.3F * alpha * (1.0F - 0.5F * t));
        }
        OrbGeometry.streak(vc, pose, pts, gw, g, n, cam);
        OrbGeometry.streak(vc, pose, pts, w, c, n, cam);
    }

    public static void star(VertexConsumer vc,
                            PoseStack.Pose pose,
                            Vector3f c,
                            Vector3fc left,
                            Vector3fc up,
                            float size,
                            float spin,
                            int rgb,
                            float alpha) {
        if (size <= 1.0E-4F || alpha <= 0.005F) {
            return;
        }
        // Draws four rays pi/4 apart starting at spin. Even k are full-size white rays, each with
        // a wider, shorter tinted underlay. Odd k are shorter, thinner tinted diagonals.
        for (int k = 0; k < 4; k++) {
            float ang = spin + k * 1.5707964F * 0.5F;
            Vector3f dir = new Vector3f(left).mul(Mth.cos(ang)).add(new Vector3f(up).mul(Mth.sin(ang)));
            Vector3f perp = new Vector3f(left).mul(-Mth.sin(ang)).add(new Vector3f(up).mul(Mth.cos(ang)));
            boolean main = k % 2 == 0;
            OrbGeometry.flareLine(vc, pose, c, dir, perp, size * (main ? 1.0F : 0.45F),
                    size * (main ? 0.022F : 0.014F),
                    OrbMath.argb(main ? 0xFFFFFF : rgb, alpha * (main ? 1.0F : 0.8F)));
            if (main) {
                OrbGeometry.flareLine(vc, pose, c, dir, perp, size * 0.55F, size * 0.06F,
                        OrbMath.argb(rgb, alpha * 0.55F));
            }
        }
    }
}
