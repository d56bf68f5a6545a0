package com.valmetra.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Slash FX: a <em>blade</em> curved along a polyline and drawn as layered
 * {@link GojoShaders} streaks: an optional warp curtain, a wide glow, a dim
 * wake trailing behind the edge, and a narrow rim along the edge itself.
 *
 * Thickness convention: {@code thickness} is the <em>visible core diameter
 * in blocks</em>; the ribbon half-width divides by the core fraction 0.45.
 * This class only draws what it is told to draw.
 */
final class SlashVisuals {

    static final int WHITE_RIM = 0xF2F8FF, WHITE_GLOW = 0xA9CCFF;
    static final int RED_RIM = 0xFF183D, RED_GLOW = 0xFF1F3A;
    static final int HOT_WHITE = 0xFFFFFF, HOT_RED = 0xFFC2C8;

    /** Ribbon half-width (world blocks) for a given visible core thickness. */
    static float ribbonHalf(float thickness) {
        // The ribbon is wider than the visible core, which fills 0.45 of it. For example, a
        // thickness of 0.9 gives 0.9 * 0.5 / 0.45 = 1.0 block of half-width.
        return thickness * 0.5F / 0.45F;
    }

    /**
     * The blade: {@code pts} is the segment polyline, {@code tips} its 0→1
     * fade. {@code half} is the ribbon half-width, {@code bloom} the
     * glow-layer intensity multiplier.
     */
    static void blade(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose, Vector3f[] pts,
                      float[] tips, int count, Vector3f cam, Vector3fc dir, float half,
                      boolean red, float alpha, float bloom, boolean distortion) {
        // A nearly transparent blade skips every layer, the warp curtain included.
        if (alpha < 0.002F) return;
        final int rim = red ? RED_RIM : WHITE_RIM;
        final int glow = red ? RED_GLOW : WHITE_GLOW;
        final int hot = red ? HOT_RED : HOT_WHITE;
        // The width and colour arrays are shared by all layers. Each loop rewrites all count
        // entries before its streak call, so pts and tips must hold at least count entries.
        final float[] w = new float[count];
        final int[] c = new int[count];
        if (distortion) {
            final int[] warp = new int[count];
            for (int i = 0; i < count; i++) {
                w[i] = (half * 1.6F + 0.10F) * tips[i];   // pushes the backdrop even at the tip
                warp[i] = GojoShaders.warp(0.06F, 0.02F, 0.10F, alpha * 0.26F * tips[i]);
            }
            OrbGeometry.streak(layers.apply(GojoShaders.warpRibbon()), pose, pts, w, warp, count, cam);
        }
        for (int i = 0; i < count; i++) {     // wide glow layer
            w[i] = half * 3.4F * tips[i];
            c[i] = OrbMath.argb(glow, alpha * bloom * tips[i]);
        }
        OrbGeometry.streak(layers.apply(GojoShaders.filament()), pose, pts, w, c, count, cam);
        // wake: dim filament offset trailing behind the edge
        final Vector3f[] wake = new Vector3f[count];
        for (int i = 0; i < count; i++) {
            // The wake is dir scaled by -1.1 * half, so it sits 1.1 half-widths behind the edge
            // only when dir has unit length. With half 0.5 that is 0.55 blocks.
            wake[i] = new Vector3f(dir).mul(-half * 1.1F).add(pts[i]);
            w[i] = half * 0.42F * tips[i];
            // The wake reaches full alpha once tips is at least 1/3. The rim below does so at 1/7,
            // so the edge stays bright closer to the tips than the wake.
            c[i] = OrbMath.argb(hot, alpha * 0.55F * Math.min(1F, tips[i] * 3F));
        }
        OrbGeometry.streak(layers.apply(GojoShaders.filament()), pose, wake, w, c, count, cam);
        for (int i = 0; i < count; i++) {     // the edge itself: narrow rim
            w[i] = half * tips[i];
            c[i] = OrbMath.argb(rim, alpha * Math.min(1F, tips[i] * 7F));
        }
        // The rim is submitted last, after the glow and the wake.
        OrbGeometry.streak(layers.apply(GojoShaders.slash()), pose, pts, w, c, count, cam);
    }

    /** Short tracer line fading from the start to the end point. */
    static void line(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose, Vector3f from,
                     Vector3f to, float width, int rgb, float alpha, Vector3f cam) {
        // Degenerate segments shorter than 0.001 blocks draw nothing.
        if (alpha < 0.003F || from.distanceSquared(to) < 1e-6F) return;
        final Vector3f mid = new Vector3f(from).lerp(to, 0.5F);
        final Vector3f[] pts = {from, mid, to};
        // The width tapers from 1 to 0.7 to 0.25 of the given width, while alpha goes from full to
        // 0.55 to 0.
        OrbGeometry.streak(layers.apply(GojoShaders.filament()), pose, pts,
                new float[]{width, width * 0.7F, width * 0.25F},
                new int[]{OrbMath.argb(rgb, alpha), OrbMath.argb(rgb, alpha * 0.55F), OrbMath.argb(rgb, 0F)},
                3, cam);
    }

    private SlashVisuals() {}
}
