/*
 * Draws the many brief cuts of a slash storm from a client-side list of cuts. Each cut lives 7
 * ticks and becomes a tapered blade around its stored position, bent in a seeded direction
 * perpendicular to its travel. A config check on the seed filters which cuts are drawn, and a
 * second check picks a subset that also gets a small comet. All positions are made relative to the
 * given camera, so the camera is passed to the drawing helpers as the origin.
 */
package com.valmetra.client.render;

import com.valmetra.ability.SlashStats;
import com.valmetra.client.ClientSlashStorm;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Draws the slash storm from the {@link ClientSlashStorm.Cut} list: each cut is a short-lived
 * tapered blade, some with a small tip comet.
 */
public final class SlashStormVisuals {
    private SlashStormVisuals() {}

    public static void draw(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose,
                            List<ClientSlashStorm.Cut> cuts, Vec3 camera, long now, float partial) {
        // Points are built relative to the camera, so the camera itself sits at the origin.
        Vector3f cam = new Vector3f();
        int segments = ClientConfig.segments(33, 13);
        for (ClientSlashStorm.Cut cut : cuts) {
            if (!ClientConfig.decorative(cut.seed())) continue;
            // Age in ticks plus the partial tick, so cuts animate smoothly between ticks; cuts not
            // yet born or older than 7 ticks are skipped.
            float age = now - cut.born() + partial;
            float fade = age / 7.0f;
            if (fade < 0.0f || fade >= 1.0f) continue;
            // Alpha fades in over the first 0.4 ticks and fades out from 2.5 to 7 ticks.
            float alpha = OrbMath.smoothstep(0.0f, 0.4f, age)
                    * (1.0f - OrbMath.smoothstep(2.5f, 7.0f, age));
            Vec3 direction = new Vec3(cut.dx(), cut.dy(), cut.dz()).normalize();
            // A helper axis is needed for the cross product. When the direction is nearly vertical
            // (|y| ≥ 0.9), the X axis replaces up so the product cannot shrink toward zero.
            Vec3 left = Math.abs(direction.y) < 0.9
                    ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
            Vec3 side = direction.cross(left).normalize();
            // Seeded rotation of the bend direction around the cut axis.
            double spin = OrbMath.hash01(cut.seed() + 9) * Math.PI * 2.0;
            // Rotates side by the seeded angle around the direction, using cos·side +
            // sin·(direction × side). The result is a unit bend vector perpendicular to the cut.
            Vec3 wave = side.scale(Math.cos(spin))
                    .add(direction.cross(side).scale(Math.sin(spin)));
            Vector3f center = new Vector3f(
                    (float) (cut.x() - camera.x),
                    (float) (cut.y() - camera.y),
                    (float) (cut.z() - camera.z));
            // The whole cut drifts up to 0.09 along the bend direction over its life.
            center.fma(0.09f * OrbMath.easeOutCubic(fade), wave.toVector3f());
            // Cuts start at 65 percent of their length and grow out over roughly the first 1.5
            // ticks.
            float growth = 0.65f + 0.35f * OrbMath.easeOutCubic(age / 1.5f);
            float length = cut.length() * growth;
            Vector3f[] points = new Vector3f[segments];
            float[] tips = new float[segments];
            for (int i = 0; i < segments; i++) {
                float u = (float) i / (segments - 1) * 2.0f - 1.0f;
                tips[i] = (float) Math.pow(Math.max(0.0f, 1.0f - u * u), 0.62);
                points[i] = new Vector3f(center)
                        .add(SlashStats.edge(direction, wave, length, 1.0f, u, 0.0).toVector3f());
            }
            // Even seeds draw red and odd seeds draw white.
            boolean red = (cut.seed() & 1) == 0;
            // Seeded thickness between 0.14 and 0.22, thinning by up to 35 percent as the fade
            // runs.
            float thickness = (0.14f + 0.08f * OrbMath.hash01(cut.seed() + 17))
                    * (1.0f - 0.35f * fade);
            SlashVisuals.blade(layers, pose, points, tips, segments, cam, wave.toVector3f(),
                    SlashVisuals.ribbonHalf(thickness), red, alpha,
                    red ? 0.42f : 0.30f, false);

            // A small comet moving off the cut, for a seeded subset of cuts.
            if (ClientConfig.decorative(cut.seed() + 23)) {
                Vector3f path = wave.toVector3f();
                float emergence = OrbMath.easeOutCubic(fade);
                // The comet head moves from 0.10 to 0.60 along the bend direction, with a tail
                // 0.16 behind that shrinks to nothing by the end.
                Vector3f head = new Vector3f(center).fma(0.10f + 0.50f * emergence, path);
                Vector3f tail = new Vector3f(head).fma(-0.16f * (1.0f - fade), path);
                Vector3f[] trail = { tail, head };
                // The tail end gets color 0 and near-zero width, so the streak tapers from nothing
                // at the tail to the tinted head.
                OrbGeometry.streak(layers.apply(GojoShaders.filament()), pose, trail,
                        new float[]{ 0.002f, 0.013f * (1.0f - fade) },
                        new int[]{ 0, OrbMath.argb(red ? 0xFF6A7B : 0xF3F8FF,
                                alpha * 0.75f) }, 2, cam);
            }
        }
    }
}
