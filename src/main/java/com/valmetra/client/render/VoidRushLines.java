package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A field of streaking lines: seeded strokes that fly along a shared direction, each drawn as a
 * layered streak (soft halo, colored core and a white-hot hairline) through
 * {@link OrbGeometry#streak}.
 *
 * <p>Everything is deterministic from a hash of the line index and the supplied time, so every viewer
 * produces the same lines. {@link #draw} flies the lines along a given {@code forward} around an
 * origin; {@link #drawInDomain} is the interior version, clipped to a fixed chamber sphere.</p>
 */
public final class VoidRushLines {
    /** Length in seconds of the {@link #opening} envelope. */
    public static final float SECONDS = 3.0F;

    /** Storm palette (RGB). */
    private static final int[] PALETTE = {
            0x00E04CFF, 0x00FF57D9, 0x00B84BFF, 0x00FF8BE6, 0x00F7EEFF, 0x00C96BFF, 0x00FF3FC4};

    private VoidRushLines() {
    }

    /**
     * The opening amount for something {@code opened} seconds old: a quick fade in, a hold, then a
     * fade out; 0 outside of the envelope.
     */
    public static float opening(float opened) {
        // Fades in over the first 0.22 s, holds at 1 until 2.25 s and reaches 0 by 3.1 s, so the
        // 3.2 cutoff adds no jump. For example, opening(1.0) is 1 and opening(3.15) is 0.
        if (opened < 0.0F || opened > 3.2F) return 0.0F;
        return OrbMath.smoothstep(0.0F, 0.22F, opened) * (1.0F - OrbMath.smoothstep(2.25F, 3.1F, opened));
    }

    /**
     * Draws the lines flying along {@code forward}, spread around {@code origin}.
     *
     * @param vc        target buffer
     * @param pose      the pose to draw with
     * @param origin    center the lines are spread around
     * @param forward   flight direction (unit)
     * @param left      side axis (unit)
     * @param up        up axis (unit)
     * @param seconds   time driving the flow
     * @param strength  0..1 overall alpha
     * @param count     number of lines before {@link ClientConfig#decorative} thinning
     * @param pace      speed multiplier
     */
    public static void draw(VertexConsumer vc, PoseStack.Pose pose, Vector3f origin,
                            Vector3fc forward, Vector3fc left, Vector3fc up,
                            float seconds, float strength, int count, float pace) {
        // Near-zero strength skips every line, since no stroke could pass the later fade < 0.01
        // test.
        if (strength <= 0.005F) return;

        // Forward-dominant axis, tilted slightly toward left and up.
        Vector3f f = new Vector3f(forward).add(new Vector3f(left).mul(0.13F)).add(new Vector3f(up).mul(0.09F)).normalize();
        // Crossing with up degenerates when the tilted axis is parallel to up. The fallback to
        // left keeps the cross-flow basis defined.
        Vector3f a = new Vector3f(up).cross(f);             // first axis across the flow
        if (a.lengthSquared() < 1.0E-6F) a.set(left);
        a.normalize();
        Vector3f b = new Vector3f(f).cross(a).normalize();  // second axis across the flow

        Vector3f[] p = new Vector3f[4];
        float[] width = new float[4];
        int[] color = new int[4];
        // The lines start at the far end of the field and fly toward the origin. The head only
        // ever decreases within one wrap.
        final float sky = 46.0F, range = 50.0F;             // far end of the lines and wrap length along +f

        for (int i = 0; i < count; i++) {
            if (!ClientConfig.decorative(i)) continue;
            float h0 = hash(i * 7 + 1), h1 = hash(i * 13 + 5), h2 = hash(i * 19 + 11), h3 = hash(i * 29 + 3);
            float h4 = hash(i * 37 + 17), h5 = hash(i * 43 + 23);
            float ang = h0 * 3.1415927F * 2.0F;
            // Radius skews small so most lines stay near the axis.
            float rad = 0.75F + 7.8F * (float) Math.pow(h1, 1.35F);
            float speed = (62.0F + 55.0F * h2) * pace;      // blocks/sec
            float len = 5.0F + 15.0F * h4;
            // The head wraps back from the far end every range blocks, phase-shifted per line.
            float head = sky - (seconds * speed + h3 * range) % range;
            float tail = head + len;
            // The stroke is clipped to [0.35, sky] along f, so nothing is drawn at the origin
            // itself or past the far end.
            float a0 = Math.max(0.35F, head), a1 = Math.min(sky, tail);
            // Skips strokes that clipping has shrunk to a sliver.
            if (a1 - a0 < 0.05F) continue;

            // Brightness ramps up over the first 2.5 blocks from the origin and fades out between
            // 36 and 46, so lines appear and vanish smoothly at both ends.
            float fade = strength * (0.32F + 0.5F * h5) * OrbMath.smoothstep(0.0F, 2.5F, a0)
                    * (1.0F - OrbMath.smoothstep(36.0F, sky, a0));
            if (fade < 0.01F) continue;

            Vector3f side = new Vector3f(a).mul((float) Math.cos(ang) * rad)
                    .add(new Vector3f(b).mul((float) Math.sin(ang) * rad));
            // h2 also sets speed, so the palette color and the speed of a line are tied. The index
            // stays below 7 because h2 < 1.
            int rgb = PALETTE[(int) (h2 * PALETTE.length) % PALETTE.length];
            // Outer lines are drawn wider.
            float coreWidth = (0.022F + 0.05F * h5) * (0.6F + 0.1F * rad);

            // ① bloom: a soft tube, the widest in the stack.
            for (int k = 0; k < 4; k++) {
                // The points are set only in this first pass and reused by the two passes below.
                // All three layers therefore share the same four samples at t = 0, 1/3, 2/3 and 1,
                // with t = 0 at the head.
                float t = k / 3.0F, d = a0 + (a1 - a0) * t;
                p[k] = new Vector3f(f).mul(d).add(side).add(origin);
                width[k] = coreWidth * 4.2F * (1.0F - 0.5F * t);
                color[k] = OrbMath.argb(rgb, fade * 0.22F * (1.0F - 0.8F * t));
            }
            OrbGeometry.streak(vc, pose, p, width, color, 4, origin);

            // ② colored filament: narrower, brighter.
            for (int k = 0; k < 4; k++) {
                float t = k / 3.0F;
                width[k] = coreWidth * (1.0F - 0.55F * t);
                color[k] = OrbMath.argb(rgb, fade * (1.0F - 0.85F * t));
            }
            OrbGeometry.streak(vc, pose, p, width, color, 4, origin);

            // ③ white-hot hairline.
            for (int k = 0; k < 4; k++) {
                // This scales the filament widths from pass ② in place, so the passes must run in
                // this order.
                width[k] *= 0.35F;
                // Reads the alpha byte back from the filament color, boosts it 1.6× and caps it at
                // 1 for the white core.
                color[k] = OrbMath.argb(0x00FFFFFF, Math.min(1.0F, (color[k] >>> 24) / 255.0F * 1.6F));
            }
            OrbGeometry.streak(vc, pose, p, width, color, 4, origin);
        }
    }

    private static final Vector3fc CHAMBER_FLOW = new Vector3f(0.0F, 0.0F, 1.0F);
    private static final float CHAMBER = 22.4F; // chamber sphere radius

    /**
     * The interior version of {@link #draw}: lines start inside a fixed chamber, flow along
     * {@code CHAMBER_FLOW} and are clipped to the chamber sphere. Streaks passing close to the camera
     * fade out.
     */
    public static void drawInDomain(VertexConsumer vc, PoseStack.Pose pose, Vector3f camera,
                                    float seconds, float strength, int count) {
        if (strength <= 0.005F) return;

        Vector3fc f = CHAMBER_FLOW;
        // The chamber sphere is centered on the pose origin, not on this point. Lines start
        // off-center by this offset.
        Vector3f origin = new Vector3f(0.0F, 3.8400002F, 0.0F);

        Vector3f[] p = new Vector3f[4];
        float[] width = new float[4];
        int[] color = new int[4];

        for (int i = 0; i < count; i++) {
            if (!ClientConfig.decorative(i)) continue;
            float h0 = hash(i * 7 + 101), h1 = hash(i * 13 + 205), h2 = hash(i * 19 + 307), h3 = hash(i * 29 + 409);
            float h4 = hash(i * 37 + 503), h5 = hash(i * 43 + 607), h6 = hash(i * 53 + 709);
            float ang = h0 * 3.1415927F * 2.0F;
            // The radius spans 0.6 to 19.2. The exponent 0.8 skews it slightly outward.
            float rad = (0.5F + 15.5F * (float) Math.pow(h1, 0.8F)) * 1.2F;
            // The ring of sources is squashed vertically to 62% of its width.
            Vector3f source = new Vector3f(origin).add((float) Math.cos(ang) * rad,
                    (float) Math.sin(ang) * rad * 0.62F, 0.0F);
            // Skip lines whose source lies too low.
            if (source.y < 0.35F) continue;

            // Intersect the line with the chamber sphere.
            float alongCenter = source.dot(f);
            // Solves |source + s·f|² = CHAMBER² for a unit f. For example, a source at (0, 3.84,
            // 0) gives a disc of about 487, so the chord runs from -22.07 to 22.07.
            float disc = alongCenter * alongCenter - (source.lengthSquared() - CHAMBER * CHAMBER);
            // The line misses the sphere or only grazes it.
            if (disc <= 0.0F) continue;
            float root = (float) Math.sqrt(disc);
            float a0 = -alongCenter - root, a1 = -alongCenter + root;
            if (a1 - a0 < 1.5F) continue;

            float speed = 48.0F + 54.0F * h2;
            float len = 5.0F + 15.0F * h3;
            // The period covers the chord plus one stroke length at this speed, plus a 0.12 to
            // 0.47 s pause. For example, a 40-block chord, len 10 and speed 50 give 1.0 s plus the
            // pause.
            float period = (a1 - a0 + len) / speed + 0.12F + 0.35F * h4;
            float phase = (seconds + h5 * period) % period;
            float head = a0 + phase * speed;
            // During the pause the head is more than len past a1, so the body is empty and the
            // next check skips it.
            float bodyA0 = Math.max(a0, head - len), bodyA1 = Math.min(a1, head);
            // This also keeps the clamp bound below positive. Math.clamp throws if the minimum
            // exceeds the maximum.
            if (bodyA1 - bodyA0 < 0.05F) continue;

            // Fades in as the front leaves the entry point and fades out as the back nears the
            // exit point, both over 2.5 blocks.
            float fade = strength * (0.34F + 0.5F * h6)
                    * OrbMath.smoothstep(a0, a0 + 2.5F, bodyA1)
                    * (1.0F - OrbMath.smoothstep(a1 - 2.5F, a1, bodyA0));
            // Fade streaks whose nearest point passes close to the camera.
            Vector3f closeSample = new Vector3f(source).fma(bodyA0, f);
            // Projects the camera onto the visible segment, clamped to its ends, to find the
            // nearest point.
            float alongClose = Math.clamp(new Vector3f(camera).sub(closeSample).dot(f), 0.0F,
                    bodyA1 - bodyA0);
            Vector3f nearest = new Vector3f(closeSample).fma(alongClose, f);
            // Fully hidden within 0.7 blocks of the camera, with no dimming beyond 2.6.
            fade *= OrbMath.smoothstep(0.7F, 2.6F, nearest.distance(camera));
            if (fade < 0.01F) continue;

            int rgb = PALETTE[(int) (h2 * PALETTE.length) % PALETTE.length];
            float coreWidth = 0.028F + 0.05F * h6;
            for (int k = 0; k < 4; k++) {
                float t = k / 3.0F, d = bodyA0 + (bodyA1 - bodyA0) * t;
                p[k] = new Vector3f(source).fma(d, f);
                // Here t = 1 is the head (bodyA1), so the streak is widest and brightest at its
                // leading end, as in draw.
                width[k] = coreWidth * 4.0F * (0.5F + 0.5F * t);
                color[k] = OrbMath.argb(rgb, fade * 0.20F * (0.15F + 0.85F * t));
            }
            OrbGeometry.streak(vc, pose, p, width, color, 4, camera);

            for (int k = 0; k < 4; k++) {
                float t = k / 3.0F;
                width[k] = coreWidth * (0.45F + 0.55F * t);
                color[k] = OrbMath.argb(rgb, fade * (0.12F + 0.88F * t));
            }
            OrbGeometry.streak(vc, pose, p, width, color, 4, camera);

            for (int k = 0; k < 4; k++) {
                width[k] *= 0.35F;
                color[k] = OrbMath.argb(0x00FFFFFF, Math.min(1.0F, (color[k] >>> 24) / 255.0F * 1.5F));
            }
            OrbGeometry.streak(vc, pose, p, width, color, 4, camera);
        }
    }

    /** A dependency-free integer hash → [0,1). */
    private static float hash(int x) {
        // Integer overflow wraps in Java, which the mixing relies on.
        int h = x * 0x9E3779B9;
        h ^= h >>> 16;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        // The top 24 bits divided by 2^24 give exact floats in [0, 1 - 2^-24].
        return (h >>> 8) / 16777216.0F;
    }
}
