package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Shared vertex builders for the orb renderers: rings, discs, spheres, cards, billboards and trails.
 *
 * <p>Every vertex is sent full-bright with no overlay and an explicit normal.
 *
 * <p>Angle tables are cached per segment count so the sin/cos of each ring is not recomputed every
 * frame.
 */
public final class OrbGeometry {

    /** Full-bright packed light. */
    private static final int LIGHT = (0xF << 20) | (0xF << 4);
    private static final float TWO_PI = (float) (Math.PI * 2.0);
    private static final float PI = (float) Math.PI;
    /** Tables of up to this many segments are memoised; larger counts are computed on demand. */
    private static final int CACHED_SEGMENTS = 128;

    /** Memoised angle tables; atomic because they may be filled from more than one thread. */
    private static final AtomicReferenceArray<Angles> HALF_CIRCLES =
            new AtomicReferenceArray<>(CACHED_SEGMENTS + 1);
    private static final AtomicReferenceArray<Angles> CIRCLES =
            new AtomicReferenceArray<>(CACHED_SEGMENTS + 1);

    /**
     * The sphere is tessellated in two passes: every vertex is projected once into flat per-thread
     * arrays that grow to the largest mesh seen, then read back in quad order, instead of projecting
     * each shared vertex four times.
     */
    private static final int V_STRIDE = 8; // x, y, z, u, v, nx, ny, nz
    private static final ThreadLocal<SphereScratch> SPHERES = ThreadLocal.withInitial(SphereScratch::new);

    private static final class SphereScratch {
        float[] data = new float[0];
        int[] color = new int[0];
        /** Set while a sphere is being built, so a nested call does not reuse the same arrays. */
        boolean busy;

        void reserve(int points) {
            // Only the colour length is checked because the two arrays are always replaced
            // together, with data holding V_STRIDE floats per point. They only grow, and old
            // contents are dropped without copying. That is fine because every point is written
            // before any point is read.
            if (color.length < points) {
                data = new float[points * V_STRIDE];
                color = new int[points];
            }
        }
    }

    /** sin/cos/normalised-angle for {@code segments + 1} samples of a full or half circle. */
    private static final class Angles {
        /** Angle itself, used by the ring wobble. */
        final float[] angle;
        final float[] sin;
        final float[] cos;
        /** The same normalised angle as a texture coordinate. */
        final float[] uv;

        Angles(int segments, float turn) {
            angle = new float[segments + 1];
            sin = new float[segments + 1];
            cos = new float[segments + 1];
            uv = new float[segments + 1];
            for (int i = 0; i <= segments; i++) {
                // Sample number segments lands on the full turn, so the last entry closes the
                // circle onto the first. For 4 segments of a full circle the angles are 0, π/2, π,
                // 3π/2 and 2π, with uv 0, 0.25, 0.5, 0.75 and 1.
                float a = turn * i / segments;
                angle[i] = a;
                sin[i] = (float) Math.sin(a);
                cos[i] = (float) Math.cos(a);
                uv[i] = a / turn;
            }
        }
    }

    /** {@code alpha = f(facing)}, the profile a sphere fades by across its surface. */
    @FunctionalInterface
    public interface AlphaProfile {
        float alpha(float facing);
    }

    private static Angles angles(int segments, boolean half) {
        final AtomicReferenceArray<Angles> cache = half ? HALF_CIRCLES : CIRCLES;
        final float turn = half ? PI : TWO_PI;
        // Counts above the cache size get a fresh table on each call and are never stored.
        if (segments > CACHED_SEGMENTS) {
            return new Angles(segments, turn);
        }
        // Tables are shared by every caller and thread, so their arrays must never be written
        // after construction.
        Angles table = cache.get(segments);
        if (table == null) {
            table = new Angles(segments, turn);
            // Losing the race is fine: another thread already built an identical table.
            if (!cache.compareAndSet(segments, null, table)) {
                // Re-read so that every caller ends up with the one table that won, not a private
                // duplicate.
                table = cache.get(segments);
            }
        }
        return table;
    }

    private OrbGeometry() {}

    // ------------------------------------------------------------------ vertex

    public static void vertex(VertexConsumer vc, PoseStack.Pose pose,
                              float x, float y, float z, float u, float v, int argb) {
        // Defaults the normal to +Y for flat geometry that supplies none.
        vertex(vc, pose, x, y, z, u, v, argb, 0f, 1f, 0f);
    }

    public static void vertex(VertexConsumer vc, PoseStack.Pose pose,
                              float x, float y, float z, float u, float v, int argb,
                              float nx, float ny, float nz) {
        // The normal is passed with the pose, so it is transformed along with the position.
        vc.addVertex(pose, x, y, z)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LIGHT)
                .setNormal(pose, nx, ny, nz);
    }

    // ---------------------------------------------------------------- geometry

    /**
     * A UV sphere as a grid of quads.
     *
     * <p>Each vertex's alpha is {@code maxAlpha} times the profile applied to how directly the
     * surface faces the camera.
     *
     * <p>The mesh is first rotated by {@code tiltX} about the X axis, then by {@code spinY} about the
     * Y axis; the vertex normals are rotated the same way.
     */
    public static void sphere(VertexConsumer vc, PoseStack.Pose pose,
                              float cx, float cy, float cz, float radius,
                              int lat, int lon, Vector3f cam, int rgb, float maxAlpha,
                              AlphaProfile facing,
                              float spinY, float tiltX) {
        // Degenerate or nearly invisible spheres emit nothing and do not touch any scratch buffer.
        if (radius <= 1e-4f || maxAlpha <= 0.002f) {
            return;
        }
        lat = ClientConfig.segments(lat, 6);
        lon = ClientConfig.segments(lon, 12);
        // Guards the divide by segments in the angle tables. A zero count would fill them with
        // NaN, and a negative one fails the cache index.
        if (lat <= 0 || lon <= 0) {
            return;
        }
        final float cosS = (float) Math.cos(spinY);
        final float sinS = (float) Math.sin(spinY);
        final float cosT = (float) Math.cos(tiltX);
        final float sinT = (float) Math.sin(tiltX);

        // Longitude 0..2π, latitude 0..π. Sampling the unit sphere means the surface normal is just
        // the rotated position.
        final Angles theta = angles(lat, true);
        final Angles phi = angles(lon, false);

        // The seam column j = lon repeats the position of j = 0 but with u = 1 instead of 0, so
        // the texture does not wrap backwards across the last column. For lat 6 and lon 12: stride
        // 13, 7 × 13 = 91 points and 6 × 12 = 72 quads.
        final int stride = lon + 1;
        final int points = (lat + 1) * stride;
        SphereScratch scratch = SPHERES.get();
        // Nested or very large: use a disposable buffer rather than interleaving two meshes into one.
        if (scratch.busy || points > 32768) {
            // The disposable buffer is never stored back in the thread-local. This keeps the
            // per-thread arrays at or below 32768 points (262144 floats), and a nested call leaves
            // the outer mesh's arrays untouched.
            scratch = new SphereScratch();
        }
        scratch.reserve(points);
        scratch.busy = true;
        try {
            for (int i = 0; i <= lat; i++) {
                for (int j = 0; j <= lon; j++) {
                    sphereVertex(scratch, i * stride + j, cx, cy, cz, radius, theta, i,
                            phi, j, cam, rgb, maxAlpha, facing, cosS, sinS, cosT, sinT);
                }
            }
            // Emitting reads the arrays back in quad order.
            for (int i = 0; i < lat; i++) {
                for (int j = 0; j < lon; j++) {
                    // Corners go (i,j), (i,j+1), (i+1,j+1), (i+1,j) in a single winding. Unlike
                    // the rings and discs, the sphere is not emitted a second time reversed.
                    sphereEmit(scratch, i * stride + j, vc, pose);
                    sphereEmit(scratch, i * stride + j + 1, vc, pose);
                    sphereEmit(scratch, (i + 1) * stride + j + 1, vc, pose);
                    sphereEmit(scratch, (i + 1) * stride + j, vc, pose);
                }
            }
        } finally {
            // Cleared in finally so that an exception from the profile or the consumer does not
            // leave the thread-local buffer marked busy. Otherwise every later sphere on this
            // thread would get a fresh allocation.
            scratch.busy = false;
        }
    }

    private static void sphereEmit(SphereScratch d, int index, VertexConsumer vc, PoseStack.Pose pose) {
        int p = index * V_STRIDE;
        vertex(vc, pose, d.data[p], d.data[p + 1], d.data[p + 2],
                d.data[p + 3], d.data[p + 4], d.color[index],
                d.data[p + 5], d.data[p + 6], d.data[p + 7]);
    }

    private static void sphereVertex(SphereScratch d, int index,
                                     float cx, float cy, float cz, float radius,
                                     Angles theta, int i, Angles phi, int j,
                                     Vector3f cam, int rgb, float maxAlpha, AlphaProfile facing,
                                     float cosS, float sinS, float cosT, float sinT) {
        float st = theta.sin[i];
        float nx = st * phi.cos[j];
        // theta runs 0..π, so row 0 is the +Y pole and row lat is the -Y pole before rotation.
        // Every point in those rows coincides, so the polar quads collapse into triangles.
        float ny = theta.cos[i];
        float nz = st * phi.sin[j];
        // Rotate the unit normal: first about X (tilt), then about Y (spin).
        float ty = ny * cosT - nz * sinT;
        float tz = ny * sinT + nz * cosT;
        // Spin about Y on the tilted vector: x' = x·cos + z·sin and z' = −x·sin + z·cos. The
        // result is still unit length, so it serves as both the offset direction and the normal.
        float rx = nx * cosS + tz * sinS;
        float rz = -nx * sinS + tz * cosS;
        float px = cx + rx * radius;
        float py = cy + ty * radius;
        float pz = cz + rz * radius;
        // Facing: |cos| of the angle between the outward normal (unit length) and the view direction.
        float vx = cam.x - px;
        float vy = cam.y - py;
        float vz = cam.z - pz;
        float len = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        // The absolute value makes the inner and outer sides of the shell fade alike. A camera
        // within 1e-5 of a vertex has no view direction and counts as fully facing. The min below
        // only clamps float rounding above 1.
        float f = len < 1e-5f ? 1f : Math.abs((rx * vx + ty * vy + rz * vz) / len);
        float alpha = maxAlpha * facing.alpha(Math.min(1f, f));

        int p = index * V_STRIDE;
        d.data[p] = px;
        d.data[p + 1] = py;
        d.data[p + 2] = pz;
        d.data[p + 3] = phi.uv[j];
        d.data[p + 4] = theta.uv[i];
        d.data[p + 5] = rx;
        d.data[p + 6] = ty;
        d.data[p + 7] = rz;
        d.color[index] = OrbMath.argb(rgb, alpha);
    }

    /**
     * A camera-faced, double-sided strip through {@code pts}, with U spread evenly from 0 to 1 by
     * segment. Every segment is drawn.
     */
    public static void streak(VertexConsumer vc, PoseStack.Pose pose,
                              Vector3f[] pts, float[] widths, int[] colors, int count,
                              Vector3f cam) {
        if (count < 2) {
            return;
        }
        trail(vc, pose, pts, widths, colors, count, cam, 1f, 0f, true, false);
    }

    /**
     * A camera-faced ribbon through {@code pts}.
     *
     * <p>U follows distance along the ribbon: {@code uOffset + travelled length * uScale}, so a
     * texture keeps its world-space scale regardless of the ribbon length.
     *
     * <p>Segments that are fully transparent at both ends are skipped. With {@code twoSided} each
     * quad is also emitted with reversed winding.
     */
    public static void ribbon(VertexConsumer vc, PoseStack.Pose pose,
                              Vector3f[] pts, float[] widths, int[] colors, int count, Vector3f cam,
                              float uScale, float uOffset, boolean twoSided) {
        if (count < 2) {
            return;
        }
        trail(vc, pose, pts, widths, colors, count, cam, uScale, uOffset, twoSided, true);
    }

    private static void trail(VertexConsumer vc, PoseStack.Pose pose,
                              Vector3f[] pts, float[] widths, int[] colors, int count, Vector3f cam,
                              float uScale, float uOffset, boolean twoSided, boolean ribbon) {
        Vector3f left0 = new Vector3f();
        Vector3f right0 = new Vector3f();
        Vector3f left1 = new Vector3f();
        Vector3f right1 = new Vector3f();
        final Vector3f fwd = new Vector3f();
        final Vector3f toCam = new Vector3f();
        final Vector3f side = new Vector3f();

        // Each edge is computed once. The edge of point k+1 ends this segment and, after the swap
        // below, starts the next one.
        trailEdge(pts, widths, count, 0, cam, fwd, toCam, side, left0, right0);
        float length = 0f;
        float u0 = ribbon ? uOffset + length * uScale : 0f;
        for (int k = 0; k < count - 1; k++) {
            trailEdge(pts, widths, count, k + 1, cam, fwd, toCam, side, left1, right1);
            if (ribbon) {
                length += pts[k + 1].distance(pts[k]);
            }
            // A flat strip is addressed directly by segment.
            float u1 = ribbon ? uOffset + length * uScale : (k + 1) / (float) (count - 1);
            int c0 = colors[k];
            int c1 = colors[k + 1];
            // Alpha is the top byte, read with an unsigned shift so a set high bit does not
            // sign-extend. Only ribbons skip segments; a streak draws every one.
            if (!ribbon || (c0 >>> 24) != 0 || (c1 >>> 24) != 0) {
                vertex(vc, pose, left0.x, left0.y, left0.z, u0, 0f, c0);
                vertex(vc, pose, right0.x, right0.y, right0.z, u0, 1f, c0);
                vertex(vc, pose, right1.x, right1.y, right1.z, u1, 1f, c1);
                vertex(vc, pose, left1.x, left1.y, left1.z, u1, 0f, c1);
                if (twoSided) {
                    vertex(vc, pose, left1.x, left1.y, left1.z, u1, 0f, c1);
                    vertex(vc, pose, right1.x, right1.y, right1.z, u1, 1f, c1);
                    vertex(vc, pose, right0.x, right0.y, right0.z, u0, 1f, c0);
                    vertex(vc, pose, left0.x, left0.y, left0.z, u0, 0f, c0);
                }
            }
            // Swapping instead of copying is enough, because the next trailEdge call fully
            // overwrites left1 and right1.
            Vector3f t = left0;
            left0 = left1;
            left1 = t;
            t = right0;
            right0 = right1;
            right1 = t;
            u0 = u1;
        }
    }

    /** One ribbon edge: {@code width} to either side of centre, facing the camera. */
    private static void trailEdge(Vector3f[] pts, float[] widths, int count, int k, Vector3f cam,
                                  Vector3f fwd, Vector3f toCam, Vector3f side,
                                  Vector3f left, Vector3f right) {
        // Interior points use the central difference prev→next, so each edge is perpendicular to
        // the average of its two segments and neighbouring quads share edges without gaps. The end
        // points use a one-sided difference.
        Vector3f prev = pts[Math.max(0, k - 1)];
        Vector3f next = pts[Math.min(count - 1, k + 1)];
        next.sub(prev, fwd);
        cam.sub(pts[k], toCam);
        // The side vector is perpendicular to both the travel direction and the line of sight, so
        // the strip lies flat towards the camera.
        fwd.cross(toCam, side);
        float s = side.length();
        // A zero cross product comes from coincident neighbours or from a segment pointing
        // straight at the camera. World up is used so the edge stays finite.
        if (s < 1e-6f) {
            side.set(0f, 1f, 0f);
        } else {
            side.div(s);
        }
        // widths[k] is a half-width, so the edge spans 2·widths[k].
        side.mul(widths[k]);
        left.set(pts[k]).add(side);
        right.set(pts[k]).sub(side);
    }

    /** A textured card centred at {@code c}. {@code u,v} span the card plane and must be unit length. */
    public static void card(VertexConsumer vc, PoseStack.Pose pose,
                            Vector3f c, Vector3fc u, Vector3fc v, float half, int argb) {
        // Single winding, unlike billboard. Corners go from the +u+v corner with UV (0,0), then
        // (1,0), (1,1) and (0,1).
        if (half <= 1e-4f || (argb >>> 24) == 0) {
            return;
        }
        // Inlined vector maths, so no temporary vectors are allocated for the scaled axes.
        float ux = u.x() * half, uy = u.y() * half, uz = u.z() * half;
        float vx = v.x() * half, vy = v.y() * half, vz = v.z() * half;
        vertex(vc, pose, c.x + ux + vx, c.y + uy + vy, c.z + uz + vz, 0f, 0f, argb);
        vertex(vc, pose, c.x - ux + vx, c.y - uy + vy, c.z - uz + vz, 1f, 0f, argb);
        vertex(vc, pose, c.x - ux - vx, c.y - uy - vy, c.z - uz - vz, 1f, 1f, argb);
        vertex(vc, pose, c.x + ux - vx, c.y + uy - vy, c.z + uz - vz, 0f, 1f, argb);
    }

    /**
     * A thick ring: inner/outer edges offset in the ring plane, each quad emitted front and back
     * with opposite windings, so the ring stays visible from behind.
     *
     * <p>{@code wobbleAmp}/{@code wobbleFreq}/{@code wobblePhase} modulate only the centreline
     * radius; {@code thickness} stays fixed, so the band keeps its width.
     */
    public static void ring(VertexConsumer vc, PoseStack.Pose pose,
                            Vector3f c, Vector3fc u, Vector3fc v,
                            float radius, float thickness, int segments, int argb,
                            float wobbleAmp, float wobbleFreq, float wobblePhase) {
        segments = ClientConfig.segments(segments, 16);
        if (radius <= 1e-4f || (argb >>> 24) == 0 || segments <= 0) {
            return;
        }
        Angles s = angles(segments, false);
        Vector3f o0 = new Vector3f(), i0 = new Vector3f(), o1 = new Vector3f(), i1 = new Vector3f();
        for (int i = 0; i < segments; i++) {
            float a0 = s.angle[i];
            float a1 = s.angle[i + 1];
            // r0 and r1 are computed from the same table angle at each shared sample, so
            // neighbouring segments meet. The last segment meets the first without a step only
            // when wobbleFreq is a whole number, because the angle at index segments is 2π, not 0.
            float r0 = radius + wobbleAmp * (float) Math.sin(a0 * wobbleFreq + wobblePhase);
            float r1 = radius + wobbleAmp * (float) Math.sin(a1 * wobbleFreq + wobblePhase);
            // thickness is a half-width: the band runs from r − thickness to r + thickness, so it
            // is 2·thickness wide.
            point(c, u, v, s, i, r0 - thickness, i0);
            point(c, u, v, s, i, r0 + thickness, o0);
            point(c, u, v, s, i + 1, r1 - thickness, i1);
            point(c, u, v, s, i + 1, r1 + thickness, o1);
            float t0 = i / (float) segments;
            float t1 = (i + 1) / (float) segments;
            vertex(vc, pose, i0.x, i0.y, i0.z, t0, 0f, argb);
            vertex(vc, pose, o0.x, o0.y, o0.z, t0, 1f, argb);
            vertex(vc, pose, o1.x, o1.y, o1.z, t1, 1f, argb);
            vertex(vc, pose, i1.x, i1.y, i1.z, t1, 0f, argb);
            vertex(vc, pose, i1.x, i1.y, i1.z, t1, 0f, argb);
            vertex(vc, pose, o1.x, o1.y, o1.z, t1, 1f, argb);
            vertex(vc, pose, o0.x, o0.y, o0.z, t0, 1f, argb);
            vertex(vc, pose, i0.x, i0.y, i0.z, t0, 0f, argb);
        }
    }

    /** A filled disc: full colour at the centre, 45% alpha at half radius, transparent at the edge. */
    public static void disc(VertexConsumer vc, PoseStack.Pose pose,
                            Vector3f c, Vector3fc u, Vector3fc v, float radius, int segments,
                            int centerArgb) {
        segments = ClientConfig.segments(segments, 16);
        if (radius <= 1e-4f || (centerArgb >>> 24) == 0 || segments <= 0) {
            return;
        }
        // Same rgb with zero alpha, so the blend toward the rim keeps its hue.
        int edge = centerArgb & 0x00FFFFFF;
        // For example, a centre alpha of 200 gives 200/255 × 0.45 ≈ 0.353 at half radius.
        int mid = OrbMath.argb(centerArgb, ((centerArgb >>> 24) / 255f) * 0.45f);
        Angles s = angles(segments, false);
        Vector3f p0 = new Vector3f(), q0 = new Vector3f(), p1 = new Vector3f(), q1 = new Vector3f();
        for (int i = 0; i < segments; i++) {
            point(c, u, v, s, i, radius * 0.5f, p0);
            point(c, u, v, s, i + 1, radius * 0.5f, p1);
            point(c, u, v, s, i, radius, q0);
            point(c, u, v, s, i + 1, radius, q1);
            // Four vertices per primitive with the centre repeated, so each quad collapses into
            // one triangle of the fan.
            vertex(vc, pose, c.x, c.y, c.z, 0.5f, 0.5f, centerArgb);
            vertex(vc, pose, p0.x, p0.y, p0.z, 0.5f, 0.5f, mid);
            vertex(vc, pose, p1.x, p1.y, p1.z, 0.5f, 0.5f, mid);
            vertex(vc, pose, c.x, c.y, c.z, 0.5f, 0.5f, centerArgb);
            // Back face: same fan, reversed winding.
            vertex(vc, pose, c.x, c.y, c.z, 0.5f, 0.5f, centerArgb);
            vertex(vc, pose, p1.x, p1.y, p1.z, 0.5f, 0.5f, mid);
            vertex(vc, pose, p0.x, p0.y, p0.z, 0.5f, 0.5f, mid);
            vertex(vc, pose, c.x, c.y, c.z, 0.5f, 0.5f, centerArgb);
            // Outer band, both windings so the disc is also visible from behind.
            vertex(vc, pose, p0.x, p0.y, p0.z, 0.5f, 0.5f, mid);
            vertex(vc, pose, q0.x, q0.y, q0.z, 0.5f, 0.5f, edge);
            vertex(vc, pose, q1.x, q1.y, q1.z, 0.5f, 0.5f, edge);
            vertex(vc, pose, p1.x, p1.y, p1.z, 0.5f, 0.5f, mid);
            vertex(vc, pose, p1.x, p1.y, p1.z, 0.5f, 0.5f, mid);
            vertex(vc, pose, q1.x, q1.y, q1.z, 0.5f, 0.5f, edge);
            vertex(vc, pose, q0.x, q0.y, q0.z, 0.5f, 0.5f, edge);
            vertex(vc, pose, p0.x, p0.y, p0.z, 0.5f, 0.5f, mid);
        }
    }

    /**
     * A square of half-size {@code half} centred at {@code c}, spanned by {@code left} and {@code up},
     * with the full texture across it. Drawn double-sided.
     */
    public static void billboard(VertexConsumer vc, PoseStack.Pose pose,
                                 Vector3f c, Vector3fc left, Vector3fc up, float half, int argb) {
        if (half <= 1e-4f || (argb >>> 24) == 0) {
            return;
        }
        float lx = left.x() * half, ly = left.y() * half, lz = left.z() * half;
        float ux = up.x() * half, uy = up.y() * half, uz = up.z() * half;
        quadBothSides(vc, pose,
                c.x + lx + ux, c.y + ly + uy, c.z + lz + uz, 0f, 0f,
                c.x - lx + ux, c.y - ly + uy, c.z - lz + uz, 1f, 0f,
                c.x - lx - ux, c.y - ly - uy, c.z - lz - uz, 1f, 1f,
                c.x + lx - ux, c.y + ly - uy, c.z + lz - uz, 0f, 1f,
                argb, argb, argb, argb);
    }

    /**
     * A flare line: two double-sided quads reaching from {@code c} out to
     * {@code ±halfWidthScale} along {@code halfWidth}, each {@code coreHalf} to either side along
     * {@code up}. The colour is {@code argb} at the centre and fades to transparent at both ends.
     */
    public static void flareLine(VertexConsumer vc, PoseStack.Pose pose, Vector3f c,
                                 Vector3fc halfWidth, Vector3fc up,
                                 float halfWidthScale, float coreHalf, int argb) {
        if (halfWidthScale <= 1e-4f || (argb >>> 24) == 0) {
            return;
        }
        // Ends fall off to the same hue at zero alpha, so the interpolated edge fades without a dark fringe.
        int edge = argb & 0x00FFFFFF;
        for (int sign = -1; sign <= 1; sign += 2) {
            float ex = c.x + halfWidth.x() * halfWidthScale * sign;
            float ey = c.y + halfWidth.y() * halfWidthScale * sign;
            float ez = c.z + halfWidth.z() * halfWidthScale * sign;
            float ux = up.x() * coreHalf, uy = up.y() * coreHalf, uz = up.z() * coreHalf;
            // Each half maps U from 0.5 at the centre to 0 or 1 at its end, so the two halves
            // together span the full texture width.
            quadBothSides(vc, pose,
                    c.x + ux, c.y + uy, c.z + uz, 0.5f, 0f,
                    ex + ux, ey + uy, ez + uz, sign < 0 ? 0f : 1f, 0f,
                    ex - ux, ey - uy, ez - uz, sign < 0 ? 0f : 1f, 1f,
                    c.x - ux, c.y - uy, c.z - uz, 0.5f, 1f,
                    argb, edge, edge, argb);
        }
    }

    /** A quad emitted with both windings, so it is not culled from either side. */
    private static void quadBothSides(VertexConsumer vc, PoseStack.Pose pose,
                                      float ax, float ay, float az, float au, float av,
                                      float bx, float by, float bz, float bu, float bv,
                                      float cx, float cy, float cz, float cu, float cv,
                                      float dx, float dy, float dz, float du, float dv,
                                      int ca, int cb, int cc, int cd) {
        vertex(vc, pose, ax, ay, az, au, av, ca);
        vertex(vc, pose, bx, by, bz, bu, bv, cb);
        vertex(vc, pose, cx, cy, cz, cu, cv, cc);
        vertex(vc, pose, dx, dy, dz, du, dv, cd);

        vertex(vc, pose, dx, dy, dz, du, dv, cd);
        vertex(vc, pose, cx, cy, cz, cu, cv, cc);
        vertex(vc, pose, bx, by, bz, bu, bv, cb);
        vertex(vc, pose, ax, ay, az, au, av, ca);
    }

    /** A point on a ring lying in the plane spanned by the orthonormal {@code u}, {@code v}. */
    public static Vector3f point(Vector3f c, Vector3fc u, Vector3fc v, float angle, float radius) {
        // The angle is in radians. This overload computes sin and cos directly and allocates a new
        // vector, while the table-driven overload below writes into out.
        float cr = (float) Math.cos(angle) * radius;
        float sr = (float) Math.sin(angle) * radius;
        return new Vector3f(c.x + u.x() * cr + v.x() * sr,
                c.y + u.y() * cr + v.y() * sr,
                c.z + u.z() * cr + v.z() * sr);
    }

    private static void point(Vector3f c, Vector3fc u, Vector3fc v, Angles s, int i, float radius, Vector3f out) {
        float cr = s.cos[i] * radius;
        float sr = s.sin[i] * radius;
        out.set(c.x + u.x() * cr + v.x() * sr,
                c.y + u.y() * cr + v.y() * sr,
                c.z + u.z() * cr + v.z() * sr);
    }

    /** Two unit vectors spanning the plane perpendicular to {@code normal}, returned as {@code {u, v}}. */
    public static Vector3f[] basis(Vector3f normal) {
        Vector3f n = new Vector3f(normal);
        // A zero or near-zero normal falls back to +Y instead of normalising to NaN.
        if (n.lengthSquared() < 1e-8f) {
            n.set(0f, 1f, 0f);
        }
        n.normalize();
        // The helper is Y unless the normal lies within about 26° of Y (|y| ≥ 0.9). In that case X
        // is used, so the cross product does not come close to zero.
        Vector3f helper = Math.abs(n.y) < 0.9f ? new Vector3f(0f, 1f, 0f) : new Vector3f(1f, 0f, 0f);
        Vector3f u = new Vector3f(helper).cross(n).normalize();
        // u is perpendicular to n, so n × u is already perpendicular to both, and u × v = n,
        // making (u, v, n) right-handed. For example, normal +Z gives u = +X and v = +Y.
        Vector3f v = new Vector3f(n).cross(u).normalize();
        return new Vector3f[]{u, v};
    }
}
