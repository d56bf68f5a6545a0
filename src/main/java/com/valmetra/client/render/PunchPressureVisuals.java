/*
 * Draws a one-shot punch pressure burst at a point: soft sheet rings, a central glow, radial
 * filament streaks, expanding wavefront rings with short side streaks, and an optional distortion
 * card. Every size, offset and alpha is derived from age and life, and nothing is stored between
 * calls, so the caller redraws with a new age each frame. seed fixes the spin and per-streak
 * jitter, so one punch looks the same across frames.
 */
package com.valmetra.client.render;

import com.valmetra.client.ShaderPackCompat;
import com.valmetra.config.ClientConfig;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** Compact one-shot pressure effect for punches. */
public final class PunchPressureVisuals {
    public static final float MAX_RADIUS = 0.46f;

    /**
     * Kept in a nested holder class so the render type is created only when Types is first
     * accessed.
     */
    private static final class Types {
        static final RenderType WIND = RenderType.create("valmetra_punch_pressure", RenderSetup.builder(SpearWind.PIPELINE)
            .withTexture("Sampler0", BlueSphereLayer.WHITE).createRenderSetup());
    }

    /**
     * Refraction types get 14 when a shader pack is active and -1 otherwise. Every other type gets
     * 10.
     */
    public static int order(RenderType type) { return GojoShaders.isRefraction(type) ? (ShaderPackCompat.active() ? 14 : -1) : 10; }

    public static void draw(RedVisuals.Target target, Vector3f at, Vector3f axis, Vector3f cam, float age, float life, long seed, int color) {
        // Draws nothing outside the range [0, life).
        if (age < 0f || age >= life) return;
        // basis spans the plane around the punch axis. view faces from the camera toward the point
        // and is used for billboards and the card.
        Vector3f[] basis = OrbGeometry.basis(axis), view = OrbGeometry.basis(new Vector3f(at).sub(cam));
        // in fades up over the first .3 age units. out falls quadratically (t = .5 gives .25).
        // spin comes from the seed, so seed 40 gives 40 % 19 = 2, which is .58 rad.
        float t = age / life, in = OrbMath.smoothstep(0f, .3f, age), out = (1f - t) * (1f - t), spin = (seed % 19L) * .29f;
        // burst, ring and sheet ease to full at ages 3, 5.5 and 4.5 respectively.
        float burst = OrbMath.easeOutCubic(Math.min(1f, age / 3f)), ring = OrbMath.easeOutCubic(Math.min(1f, age / 5.5f)),
            sheet = OrbMath.easeOutCubic(Math.min(1f, age / 4.5f));
        // Streak brightness falls from 1 to 0 by age 6; at age 3 it is .5^1.6, about .33.
        float lines = (float) Math.pow(1f - Math.min(1f, age / 6f), 1.6);
        // Ring and sheet centers slide forward along the axis as they grow; the ring moves from
        // .04 to .24.
        Vector3f ringAt = new Vector3f(at).fma(.04f + .20f * ring, axis),
            sheetAt = new Vector3f(at).fma(.02f + .12f * sheet, axis);
        int segments = ClientConfig.segments(40, 20);

        target.draw(Types.WIND, (pose, vc) -> {
            // The sheet radius grows from .06 to .368. The second band is .012 wider and thicker,
            // and its alpha is divided by 3 instead of 1.
            float radius = .06f + .308f * sheet;
            for (int band = 0; band < 2; band++)
                OrbGeometry.ring(vc, pose, sheetAt, basis[0], basis[1], radius + band * .012f,
                    .014f + .030f * (1f - sheet) + band * .024f, segments,
                    OrbMath.argb(0xEAF2F5, .18f * in * out / (1 + band * 2)), .008f * (1f - t), 5f, spin + age * .1f);
        });

        target.draw(GojoShaders.glow(), (pose, vc) -> {
            // The flash fades out over 2.2 age units and is squared on the white core, so the core
            // dies faster than the colored halo.
            float flash = 1f - Math.min(1f, age / 2.2f);
            OrbGeometry.billboard(vc, pose, at, view[0], view[1], .06f + .06f * burst, OrbMath.argb(0xFFFFFF, .65f * in * flash * flash));
            OrbGeometry.billboard(vc, pose, at, view[0], view[1], .14f + .08f * burst, OrbMath.argb(color, .26f * in * flash));
        });

        target.draw(GojoShaders.filament(), (pose, vc) -> {
            int n = ClientConfig.effectCount(12);
            for (int i = 0; i < n; i++) {
                // The long seed is truncated to int before hashing, and each index gets its own
                // jitter for angle and length.
                float h1 = OrbMath.hash01((int) seed * 29 + i * 11), h2 = OrbMath.hash01((int) seed * 7 + i * 23);
                float a = ((i + .4f * h1) * Mth.TWO_PI / n) + spin;
                Vector3f dir = new Vector3f(basis[0]).mul((float) Math.cos(a)).fma((float) Math.sin(a), basis[1]);
                // Every third streak is 35% longer. sqrt(burst) pushes the heads out quickly early
                // in the burst.
                float head = .05f + (.26f + .20f * h2) * (i % 3 == 0 ? 1.35f : 1f) * (float) Math.sqrt(burst);
                // The tail starts .03 from the center and catches up with the head by age 4.8,
                // shrinking each streak toward nothing.
                float tail = .03f + (head - .03f) * OrbMath.smoothstep(0f, 1f, age / 4.8f);
                Vector3f p0 = new Vector3f(at).fma(tail, dir).fma(.02f + .03f * burst, axis),
                    p1 = new Vector3f(at).fma(head, dir).fma(.03f + .07f * burst, axis);
                OrbGeometry.streak(vc, pose, new Vector3f[] {p0, p1}, new float[] {.0008f, .016f * (1f - .4f * burst) + .003f},
                    new int[] {OrbMath.argb(color, .15f * in * lines), OrbMath.argb(i % 4 == 0 ? 0xFFFFFF : color, .95f * in * lines)}, 2, cam);
            }
            // Expanding wavefront rings, then a few short outward streaks.
            float fade = (float) Math.pow(1f - ring, 1.10);
            // The outer radius grows from .05 to .46, matching MAX_RADIUS once ring reaches 1.
            OrbGeometry.ring(vc, pose, ringAt, basis[0], basis[1], .05f + .41f * ring,
                .005f + .012f * (1f - ring), segments, OrbMath.argb(0xFFFFFF, .75f * in * fade), 0f, 1f, 0f);
            // A second ring at 93% of the outer radius is drawn in the punch color.
            OrbGeometry.ring(vc, pose, ringAt, basis[0], basis[1], (.05f + .41f * ring) * .93f,
                .003f + .006f * (1f - ring), segments, OrbMath.argb(color, .45f * in * fade), 0f, 1f, 0f);
            for (int i = 0; i < 5; i++) {
                // ClientConfig.decorative decides for each index whether that side streak is
                // drawn.
                if (!ClientConfig.decorative(i)) continue;
                float h1 = OrbMath.hash01((int) seed * 31 + i * 7), h2 = OrbMath.hash01((int) seed * 17 + i * 13);
                float a = h1 * Mth.TWO_PI, s = OrbMath.easeOutCubic(Math.min(1f, age / 5f));
                Vector3f dir = new Vector3f(basis[0]).mul((float) Math.cos(a)).fma((float) Math.sin(a), basis[1]);
                // The tail sits behind the head along both dir and axis. The gap on each shrinks
                // from .05 to .01 as s reaches 1.
                Vector3f head = new Vector3f(at).fma(.04f + (.16f + .10f * h2) * s, dir).fma(.03f + (.16f + .08f * h2) * s, axis),
                    tail = new Vector3f(head).fma(-.04f * (1f - s) - .01f, dir).fma(-.04f * (1f - s) - .01f, axis);
                OrbGeometry.streak(vc, pose, new Vector3f[] {tail, head}, new float[] {.001f, .007f * (1f - .5f * t)},
                    new int[] {OrbMath.argb(color, 0f), OrbMath.argb(0xFFFFFF, .70f * in * (1f - t))}, 2, cam);
            }
        });

        // The warp card is submitted only when GojoShaders.distortion() returns true.
        if (GojoShaders.distortion())
            target.draw(GojoShaders.ring(), (pose, vc) -> OrbGeometry.card(vc, pose, sheetAt, view[0], view[1], .08f +
                .414f * sheet, GojoShaders.warp(.40f, .05f, .2f, .24f * in * out)));
    }

    private PunchPressureVisuals() {}
}
