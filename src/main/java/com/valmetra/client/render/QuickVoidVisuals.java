/*
 * Draws the Quick Void effect for one age value, in ticks, through a RedVisuals.Target. The
 * drawing is split into passes: the cross cells with the quick-window shader, a floor disk, and a
 * filament pass with the cross outline, four tip flares and an expanding pressure ring. Glow
 * billboards follow, plus a distortion card when GojoShaders.distortion() is on. The cross lies on
 * a 9 by 9 cell grid in a basis built from right and up, rotated by a spin that depends on seed
 * and age. Build-in and recede curves derived from age scale both the size and the alpha of every
 * pass. Holds no state between calls.
 */
package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.valmetra.domain.DomainRules;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Draws the Quick Void cross together with its floor disk, outline, tips,
 * pressure ring, glow and optional distortion.
 */
public final class QuickVoidVisuals {
    /**
     * Lifetime in ticks; draw returns for any age outside (0, LIFE).
     */
    public static final float LIFE = 20.0f;
    public static final float SCALE = 1.3f;
    /**
     * Cells run from -HALF to HALF on each axis, a 9 by 9 grid.
     */
    private static final int HALF = 4;

    private QuickVoidVisuals() {}

    /**
     * The hub is 3 by 3, and each arm is three cells wide up to |4|. The end cell at 4 keeps only
     * the centre row or column, so (4,0) is in and (4,1) is out. Corners such as (2,2) are out.
     */
    private static boolean inCross(final int x, final int y) {
        final int ax = Math.abs(x), ay = Math.abs(y);
        if (ax > HALF || ay > HALF) return false;
        if (ay <= 1 && ax <= 1) return true;				// centre hub
        if (ay <= 1) return ax < HALF || ay == 0;		// horizontal arm
        if (ax <= 1) return ay < HALF || ax == 0;		// vertical arm
        return false;
    }

    /**
     * Same as the full overload with viewScale 1.
     */
    public static void draw(final RedVisuals.Target target, final Vector3f center,
        final Vector3fc right, final Vector3fc up, final Vector3f floor,
        final float age, final int seed) {
        draw(target, center, right, up, floor, age, seed, 1.0f);
    }

    public static void draw(final RedVisuals.Target target, final Vector3f center,
                            final Vector3fc right, final Vector3fc up, final Vector3f floor,
                            final float age, final int seed, final float viewScale) {
        if (age <= 0.0f || age >= LIFE) return;
        final float build = DomainRules.smooth(age / 4.0f);
        final float recede = 1.0f - DomainRules.smooth((age - 11.0f) / 9.0f);
        // alive scales sizes; a scales alpha and reaches zero at age 20 through smoothstep(12,
        // 20).
        final float alive = (0.20f + 0.80f * build) * (0.10f + 0.90f * recede);
        final float a = build * (1.0f - OrbMath.smoothstep(12.0f, 20.0f, age));
        if (a <= 0.003f || alive <= 0.01f) return;

        // Spin angle in radians grows with seed and age and gets extra turns from build and
        // recede.
        final float baseSpin = seed * 0.70f + 0.065f * age
            + 0.42f * build + 0.34f * (1.0f - recede);
        final float zoom = 1.0f + 3.8f * OrbMath.smoothstep(0.0f, 5.0f, age);
        final float base = 2.08f * alive * viewScale;
        // The nine cells span 2 * base; e.g. alive 1 and viewScale 1 give base 2.08, cell ≈ 0.462,
        // and a cross about 4.16 wide.
        final float cell = base / 4.5f;
        final float cs = Mth.cos(baseSpin), sn = Mth.sin(baseSpin);
        // u and v are right and up rotated by baseSpin, and every pass lays out the cross in this
        // basis.
        final Vector3f u = new Vector3f(right).mul(cs).add(new Vector3f(up).mul(sn));
        final Vector3f v = new Vector3f(up).mul(cs).sub(new Vector3f(right).mul(sn));
        // The texture coordinates rotate at 0.6 of the geometry spin, so the image turns more
        // slowly than the shape.
        final float layerSpin = baseSpin * 0.60f;
        final float cosZ = Mth.cos(layerSpin), sinZ = Mth.sin(layerSpin);
        final int white = OrbMath.argb(0xFFFFFF, a);

        target.draw(DomainShaders.quickWindow(), (pose, c) -> {
            for (int x = -HALF; x <= HALF; x++) for (int y = -HALF; y <= HALF; y++) {
                if (!inCross(x, y)) continue;
                // Corners of the unit cell around (x, y), in cell units, emitted as one
                // four-vertex quad.
                final float[][] corner = {{x - .5f,y - .5f},{x + .5f,y - .5f},
                    {x + .5f,y + .5f},{x - .5f,y + .5f}};
                for (float[] k : corner) {
                    final Vector3f p = new Vector3f(center)
                        .add(new Vector3f(u).mul(k[0] * cell))
                        .add(new Vector3f(v).mul(k[1] * cell));
                    final float zoomUV = 0.2488889f;
                    final float uu = (cosZ * k[0] - sinZ * k[1]) * zoomUV;
                    final float vv = (sinZ * k[0] + cosZ * k[1]) * zoomUV;
                    OrbGeometry.vertex(c, pose, p.x, p.y, p.z, uu, 8.0f + vv, white);
                }
            }
        });

        // Floor disk drawn with the domain floor shader just above the feet.
        final float floorU = OrbMath.smootherstep(age / 4.0f);
        final float floorA = OrbMath.smoothstep(0.0f, 3.0f, age)
            * (1.0f - OrbMath.smoothstep(11.0f, 20.0f, age));
        // Lifted 0.025 above the floor point, and skipped once its alpha is negligible.
        if (floorA > 0.003f) target.draw(DomainShaders.floorFromOutside(), (pose, c) -> {
            final PoseStack local = new PoseStack();
            local.last().set(pose);
            local.translate(floor.x, floor.y + 0.025f, floor.z);
            UnlimitedVoidRenderer.disk(c, local.last(), floorU, zoom,
                OrbMath.argb(0xFFFFFF, 0.94f * floorA), -1.0f, null,
                ClientConfig.segments(12, 6), ClientConfig.segments(72, 32));
        });

        target.draw(GojoShaders.filament(), (pose, c) -> {
            final int bright = OrbMath.argb(0xE2D2FF, 0.95f * a);
            final int[][] outward = {{1,0},{-1,0},{0,1},{0,-1}};
            for (int ix = -HALF; ix <= HALF; ix++) for (int iy = -HALF; iy <= HALF; iy++) {
                if (!inCross(ix, iy)) continue;
                // Outline only: draw each cell edge whose neighbour lies outside
                // the cross.
                for (int[] d : outward) {
                    // Only sides facing a cell outside the cross get a line. E.g. cell (4,0) with
                    // d = (1,0) gives an edge at x = 4.5 running from y = -0.5 to 0.5.
                    if (inCross(ix + d[0], iy + d[1])) continue;
                    final float edgeX = ix + 0.5f * d[0], edgeY = iy + 0.5f * d[1];
                    final float tangX = 0.5f * d[1], tangY = 0.5f * d[0];
                    final Vector3f s0 = new Vector3f(center).add(new Vector3f(u)
                        .mul((edgeX - tangX) * cell)).add(new Vector3f(v)
                        .mul((edgeY - tangY) * cell));
                    final Vector3f s1 = new Vector3f(center).add(new Vector3f(u)
                        .mul((edgeX + tangX) * cell)).add(new Vector3f(v)
                        .mul((edgeY + tangY) * cell));
                    final Vector3f mid = new Vector3f(s0).add(s1).mul(0.5f);
                    final Vector3f xAxis = new Vector3f(s1).sub(s0);
                    // Extending the half-length by 0.04 * alive makes adjacent edge lines overlap
                    // at the corners.
                    final float halfLength = xAxis.length() * 0.5f + 0.040f * alive;
                    xAxis.normalize();
                    // The line's second axis points outward from the cross, along d.
                    final Vector3f yAxis = new Vector3f(u).mul(d[0])
                        .add(new Vector3f(v).mul(d[1]));
                    OrbGeometry.flareLine(c, pose, mid, xAxis, yAxis,
                        halfLength, 0.050f * alive, bright);
                }
            }
            // Four twinkling tips just beyond the arm ends.
            final float shine = 0.78f + 0.22f * Mth.sin(age * 0.65f);
            // Tips sit 4.6 cells out along each arm, each drawn as two crossed flare lines.
            for (float[] t : new float[][]{{HALF + 0.6f, 0},{-(HALF + 0.6f), 0},{0, HALF + 0.6f},{0, -(HALF + 0.6f)}}) {
                final Vector3f p = new Vector3f(center).add(new Vector3f(u).mul(t[0] * cell))
                    .add(new Vector3f(v).mul(t[1] * cell));
                final int w = OrbMath.argb(0xFFFFFF, a * shine);
                OrbGeometry.flareLine(c, pose, p, u, v, 0.55f * alive, 0.030f * alive, w);
                OrbGeometry.flareLine(c, pose, p, v, u, 0.55f * alive, 0.030f * alive, w);
            }
            // Over 8 ticks the ring radius eases out to 22.8 while its width and alpha shrink. It
            // fades in over the first tick and is never smaller than 0.3.
            final float pressureT = Math.min(1.0f, age / 8.0f);
            final float radius = 22.8f * OrbMath.easeOutCubic(pressureT);
            OrbGeometry.ring(c, pose, new Vector3f(floor).add(0.0f, 0.08f, 0.0f),
                new Vector3f(1.0f, 0.0f, 0.0f), new Vector3f(0.0f, 0.0f, 1.0f),
                Math.max(0.3f, radius), 0.18f + 0.25f * (1.0f - pressureT),
                96, OrbMath.argb(0xCDB8FF,
                0.7f * (1.0f - pressureT) * Math.min(1.0f, age / 1.0f)), 0.12f,
                6.0f, age * 0.30f);
        });

        target.draw(GojoShaders.glow(), (pose, c) -> {
            // A faint purple billboard twice the cross span stays while a is non-zero.
            OrbGeometry.billboard(c, pose, center, right, up, 2.0f * base,
                OrbMath.argb(0x8A61D1, 0.14f * a));
            // The white pulse rises over 1.5 ticks, decays by tick 6, and grows larger as it
            // fades.
            final float pulse = (1.0f - DomainRules.smooth(age / 6.0f))
                * DomainRules.smooth(age / 1.5f);
            if (pulse > 0.01f) OrbGeometry.billboard(c, pose, center, right, up,
                (1.2f + 2.4f * (1.0f - pulse)) * 1.6f * SCALE,
                OrbMath.argb(0xFFFFFF, 0.32f * pulse));
        });

        // The card size eases from 1 to 12.25 over 10 ticks, while the warp strength drops to
        // zero.
        if (GojoShaders.distortion()) {
            final float t = Math.min(1.0f, age / 10.0f);
            target.draw(GojoShaders.ring(), (pose, c) -> OrbGeometry.card(c, pose, center,
                right, up, (0.8f + 9.0f * OrbMath.easeOutCubic(t)) / 0.8f,
                GojoShaders.warp(1.0f, 0.6f, 0.9f, (1.0f - t) * a)));
        }
    }
}
