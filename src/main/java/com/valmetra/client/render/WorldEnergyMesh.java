/*
 * Builds energy-effect meshes from seeds and geometry: the point generators (direction, arc,
 * lightning) return unit vectors or polylines, and tube and straightRay turn such data into quads
 * written straight into a vertex consumer through OrbGeometry.vertex. discharge and corona join
 * both halves inside a RedVisuals.Target draw with the filament shader, each laying a wider,
 * fainter tube under a narrower, brighter one. The class keeps no per-call state; its only fields
 * are the two ray lookup tables.
 */
package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

/**
 * Mesh helpers for energy effects: tubes along polylines, rays, arcs and lightning paths, written
 * directly into a vertex consumer with the given pose. Every generator is a pure function of its
 * inputs (age, seed and geometry), so equal inputs give equal meshes.
 */
public final class WorldEnergyMesh {
    /**
     * Picks a point on the unit sphere from a seed: y is uniform in [-1,1) and the azimuth uniform
     * in [0,2π). r = sqrt(1 - y²) shrinks the horizontal circle so the result has length 1, and
     * uniform y spreads points evenly over the sphere's area.
     */
    public static Vector3f direction(int seed) {
        float y = OrbMath.hash01(seed) * 2.0F - 1.0F;
        float a = OrbMath.hash01(seed + 917) * 6.283185F;
        float r = (float) Math.sqrt(Math.max(0.0F, 1.0F - y * y));
        return new Vector3f((float) Math.cos(a) * r, y, (float) Math.sin(a) * r);
    }

    /** A four-sided tube through the given points; its width tapers toward both ends. */
    public static void tube(VertexConsumer vc, PoseStack.Pose pose, Vector3f[] path, float width,
                             int color, float alpha) {
        // Four sides and texture phase 0.
        tube(vc, pose, path, width, color, alpha, 4, 0.0F);
    }

    /**
     * Like {@link #tube(VertexConsumer, PoseStack.Pose, Vector3f[], float, int, float)}, with a chosen
     * number of sides and a texture offset derived from {@code seed}.
     */
    public static void texturedTube(VertexConsumer vc, PoseStack.Pose pose, Vector3f[] path,
                                     float width, int color, float alpha, int seed, int sides) {
        // seed & 31 keeps the low five bits, so the phase is one of 0, 2, ..., 62; seed 37 gives 5
        // * 2 = 10.
        tube(vc, pose, path, width, color, alpha, sides, (seed & 31) * 2.0F);
    }

    private static void tube(VertexConsumer vc, PoseStack.Pose pose, Vector3f[] path, float width,
                             int color, float alpha, int sides, float phase) {
        // A path needs two points for a segment; faint or near-zero-width tubes are skipped as
        // well.
        if (alpha < 0.003F || width < 0.0001F || path.length < 2) return;
        Vector3f[][] axes = new Vector3f[path.length][];
        for (int i = 0; i < path.length; i++) {
            // The tangent at each point is a central difference whose indices are clamped, so the
            // ends use one-sided differences; for i = 0 it is path[1] - path[0].
            Vector3f t = new Vector3f(path[Math.min(i + 1, path.length - 1)])
                    .sub(path[Math.max(0, i - 1)]);
            // Coincident neighbours give a zero tangent, and normalizing that would give NaN, so
            // +Y stands in.
            if (t.lengthSquared() < 1.0E-8F) t.set(0.0F, 1.0F, 0.0F);
            axes[i] = OrbGeometry.basis(t.normalize());
        }
        // For each segment and side, four vertices form a quad: slots 0 and 1 sit on ring i, slots
        // 2 and 3 on ring i+1, with slots 1 and 2 on the next corner, so every quad has the same
        // winding.
        for (int i = 0; i < path.length - 1; i++) {
            for (int side = 0; side < sides; side++) {
                for (int slot = 0; slot < 4; slot++) {
                    int segment = i + (slot >= 2 ? 1 : 0);
                    int corner = side + (slot == 1 || slot == 2 ? 1 : 0);
                    // On the last side, corner equals sides and theta is 2π, the same position as
                    // corner 0, but the v coordinate reaches 1 instead of wrapping back to 0.
                    float theta = corner * 6.283185F / sides;
                    // t runs 0..1 along the path and drives both the u coordinate and the taper;
                    // at t = 0.1 the taper is 0.12 + 0.88 * 0.309^0.35 ≈ 0.70, and it reaches 1 at
                    // the midpoint.
                    float t = segment / (float) (path.length - 1);
                    // Narrow at both ends without collapsing to a point.
                    float taper = 0.12F + 0.88F * (float) Math.pow(Math.sin(t * Math.PI), 0.35);
                    // The ring offset lies in the plane across the tangent and also serves as the
                    // vertex normal.
                    Vector3f n = new Vector3f(axes[segment][0]).mul((float) Math.cos(theta))
                            .fma((float) Math.sin(theta), axes[segment][1]);
                    Vector3f p = new Vector3f(path[segment]).fma(width * taper, n);
                    OrbGeometry.vertex(vc, pose, p.x, p.y, p.z,
                            phase + t, corner / (float) sides, OrbMath.argb(color, alpha), n.x, n.y, n.z);
                }
            }
        }
    }

    /**
     * Angles 0°, 120° and 240°, with 0° repeated at index 3 so side 2's next corner (cornerSide 3)
     * closes the triangle.
     */
    private static final float[] RAY_COS = {1.0F, -0.5F, -0.5F, 1.0F};
    private static final float[] RAY_SIN = {0.0F, 0.8660254F, -0.8660254F, 0.0F};

    /** A three-sided ray along {@code dir} from distance {@code from} to {@code to} past {@code center}. */
    static void straightRay(VertexConsumer vc, PoseStack.Pose pose, Vector3f center, Vector3f dir,
                            Vector3f[] basis, float from, float to, float width, int color,
                            float alpha, int seed) {
        // Empty or reversed ranges draw nothing.
        if (to <= from || width <= 1.0E-4F || alpha <= 0.003F) return;
        int argb = OrbMath.argb(color, alpha);
        float texture = (seed & 31) * 2.0F;
        // Two slices join three rings at s = 0, 0.5 and 1; with from 2 and to 10 the rings sit at
        // distances 2, 6 and 10, the middle at full width and the ends at 9% of it.
        for (int slice = 0; slice < 2; slice++) {
            for (int side = 0; side < 3; side++) {
                for (int corner = 0; corner < 4; corner++) {
                    int index = slice + (corner >= 2 ? 1 : 0);
                    int cornerSide = side + (corner == 1 || corner == 2 ? 1 : 0);
                    float s = index * 0.5F;
                    float distance = from + s * (to - from);
                    // Full width at the middle ring, narrowing to both ends.
                    float radius = index == 1 ? width : width * 0.09F;
                    float cx = RAY_COS[cornerSide], cy = RAY_SIN[cornerSide];
                    // The normal mixes basis[0] and basis[1], which must span the plane across dir
                    // for the rays to look round.
                    float nx = basis[0].x * cx + basis[1].x * cy;
                    float ny = basis[0].y * cx + basis[1].y * cy;
                    float nz = basis[0].z * cx + basis[1].z * cy;
                    OrbGeometry.vertex(vc, pose,
                            center.x + dir.x * distance + nx * radius,
                            center.y + dir.y * distance + ny * radius,
                            center.z + dir.z * distance + nz * radius,
                            texture + s, cornerSide / 3.0F, argb, nx, ny, nz);
                }
            }
        }
    }

    /**
     * Samples run from angle start to start + turns, so turns is in radians; corona's 2.2 gives
     * about 126°. samples must be at least 2 so that samples - 1 is nonzero.
     */
    public static Vector3f[] arc(Vector3f center, Vector3f planeNormal, float radius,
                                 float start, float turns, int samples) {
        Vector3f[] axes = OrbGeometry.basis(new Vector3f(planeNormal).normalize());
        Vector3f[] out = new Vector3f[samples];
        for (int i = 0; i < samples; i++) {
            float a = start + turns * i / (float) (samples - 1);
            out[i] = new Vector3f(center)
                    .fma((float) Math.cos(a) * radius, axes[0])
                    .fma((float) Math.sin(a) * radius, axes[1]);
        }
        return out;
    }

    /** A deterministic lightning polyline whose ends touch the anchors and whose middle strays most. */
    public static Vector3f[] lightning(Vector3f from, Vector3f to, float age, int seed,
                                       int segments, float amplitude) {
        Vector3f delta = new Vector3f(to).sub(from);
        if (delta.lengthSquared() < 1.0E-8F) delta.set(0.0F, 1.0F, 0.0F);
        Vector3f[] axes = OrbGeometry.basis(delta.normalize());
        Vector3f[] out = new Vector3f[segments];
        for (int i = 0; i < segments; i++) {
            float t = i / (float) (segments - 1);
            // pin is 0 at both ends and 1 midway, so the ends sit exactly on from and to; with 9
            // points, i = 4 has t = 0.5 and the full offset.
            float pin = (float) Math.sin(t * Math.PI);
            float h = seed + i * 719;
            // Each offset is a seeded jitter of up to half the amplitude either way plus a sine
            // wobble of 8% driven by age, so the bolt keeps its shape and drifts slowly.
            float x = (OrbMath.hash01((int) h) - 0.5F) * amplitude
                    + (float) Math.sin(age * 0.21 + seed + i * 1.9) * amplitude * 0.08F;
            float y = (OrbMath.hash01((int) h + 13) - 0.5F) * amplitude
                    + (float) Math.sin(age * 0.17 + i * 2.2) * amplitude * 0.08F;
            out[i] = new Vector3f(from).lerp(to, t)
                    .fma(x * pin, axes[0])
                    .fma(y * pin, axes[1]);
        }
        return out;
    }

    public static void discharge(RedVisuals.Target target, Vector3f from, Vector3f to,
                                 float age, int seed, float width, int outer, int inner, float alpha) {
        // Nine points, with a stray amplitude of 18% of the bolt's length.
        Vector3f[] path = lightning(from, to, age, seed, 9, from.distance(to) * 0.18F);
        target.draw(GojoShaders.filament(), (pose, vc) -> {
            // Outer glow at twice the width and 35% alpha, under the inner core.
            tube(vc, pose, path, width * 2.0F, outer, alpha * 0.35F);
            tube(vc, pose, path, width, inner, alpha);
        });
    }

    public static void corona(RedVisuals.Target target, Vector3f center, float radius,
                              float age, int seed, float alpha, int tint, int count) {
        target.draw(GojoShaders.filament(), (pose, vc) -> {
            // The loop bound is recomputed through ClientConfig.effectCount on each iteration.
            for (int i = 0; i < ClientConfig.effectCount(count); i++) {
                float phase = age * 0.017F + i * 1.618F;
                Vector3f axis = direction(seed + i * 947);
                // Each arc lies in a seeded plane, its radius breathes by ±6.5%, and even and odd
                // arcs spin in opposite directions.
                Vector3f[] path = arc(center, axis, radius * (1.0F + 0.065F * (float) Math.sin(phase)),
                        phase * (i % 2 == 0 ? 1 : -1), 2.2F, ClientConfig.segments(25, 12));
                tube(vc, pose, path, radius * 0.012F, tint, alpha * 0.48F);
                tube(vc, pose, path, radius * 0.004F, 0x00FFF3FF, alpha * 0.85F);
            }
        });
    }

    private WorldEnergyMesh() {}
}
