/*
 * Builds the charge-up and release geometry for a crimson blood burst. gather writes a growing
 * cell, a rim shell and nine clots straight into the consumers it is given. release opens one
 * translucent draw on a RedVisuals target and fills it with a shrinking core and the thorn burst.
 * thorns derives each thorn's timing, length, sag and width from hashes of the seed and the
 * thorn's index, then hands the result to thorn, which emits four faces. Clots and thorns both
 * take their headings from direction, which spreads any count of them over a sphere.
 */
package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** Charged Reversal effect. Charging grows a crimson cell with clots merging into it; release
 *  flashes a fading core and shoots thorns that sag and fade out. */
final class BloodSupernova {
    private BloodSupernova() {}
    static final int LIFETIME = 23;

    /**
     * Base reach of a thorn, in the same units as center; spikes use 0.96 of it and ordinary
     * thorns 0.60, before the per-thorn random factor.
     */
    private static final float RANGE = 4.5F;
    /**
     * Turn per index in direction, in radians (about 137.5 degrees), so that consecutive headings
     * do not line up in columns.
     */
    private static final float GOLDEN_ANGLE = 2.3999631F;
    /**
     * One zero vector handed to every sphere call; it is static and shared, so nothing may write
     * to it.
     */
    private static final Vector3f CAMERA = new Vector3f();
    private static final int CRIMSON = 0xC01C3D;
    private static final int HOT = 0xFF8393;

    /** Charge-up: a crimson cell that grows with the charge while a shell of clots is drawn in
     *  onto its surface. */
    static void gather(VertexConsumer mesh, VertexConsumer glass, PoseStack.Pose p, Vector3f center,
                       float linear, float charge, int seed) {
        // gather is complete by 0.80 charge while implode only starts at 0.38, so the cell has
        // mostly grown before the clots begin sinking in.
        float gather = OrbMath.smoothstep(0.0F, 0.80F, charge);
        float implode = OrbMath.smoothstep(0.38F, 1.00F, charge);
        // The radius runs from 0.17 at no charge to 0.72 at full gather, with a ±0.043 wobble that
        // also scales with gather, so an empty cell does not wobble.
        float radius = 0.17F + 0.55F * gather + 0.043F * gather * Mth.sin(linear * 1.36F);

        // Deep crimson cell with a bright glow shell around its rim.
        OrbGeometry.sphere(mesh, p, center.x, center.y, center.z, radius, 14, 26, CAMERA,
                0x7F0B28, 0.86F * gather,
                facing -> 0.75F + 0.25F * facing, 0.0F, 0.0F);
        // The rim shell sits 6% outside the cell on the glass consumer; its weight function falls
        // from 1 to 0 as facing goes from 0.035 to 0.54.
        OrbGeometry.sphere(glass, p, center.x, center.y, center.z, radius * 1.06F, 12, 24, CAMERA,
                HOT, 0.76F * gather,
                facing -> 1.0F - OrbMath.smoothstep(0.035f, 0.54f, facing), 0.0F, 0.0F);

        // Clots orbiting the cell, pulled onto its surface as the charge completes; every third is brighter.
        int clot = 9;
        for (int i = 0; i < clot; i++) {
            // Clots follow the same spiral as the thorns, and the whole set turns by linear*0.21
            // plus a seed-derived offset of up to a full turn, so orbs with different seeds start
            // rotated differently.
            Vector3f dir = direction(i, clot, linear * 0.21F + OrbMath.hash01(seed) * 6.2831855F);
            // Distance from the centre blends from 1.34 at no implode to 83% of the radius at full
            // implode, for example 0.598 for a fully grown 0.72 cell, which sinks the clots just
            // under the surface.
            Vector3f position = new Vector3f(center).fma(Mth.lerp(implode, 1.34F, radius * 0.83F), dir);
            // Clot size grows with gather and loses 40% during implode: at full charge it is
            // (0.09+0.11)*0.6 = 0.12.
            float drop = (0.09F + 0.11F * gather) * (1.0F - 0.4F * implode);
            int hue = (i % 3 == 0) ? 0xF43D58 : CRIMSON;
            OrbGeometry.sphere(mesh, p, position.x, position.y, position.z,
                    drop, 6, 12, CAMERA, hue, 0.90F * gather, facing -> 1.0F, 0.0F, 0.0F);
        }
    }

    /** Release: a fading core plus a burst of thorns. */
    static void release(RedVisuals.Target target, Vector3f center, float linear, int seed) {
        // Core and thorns share this single translucent draw with the WHITE texture, so their
        // colours come from the vertex colours.
        target.draw(RenderTypes.entityTranslucent(BlueSphereLayer.WHITE), (p, qc) -> {
            // The core fades out over the first few ticks; the thorns outlast it.
            float core = 1f - OrbMath.smoothstep(0.0F, 4.4F, linear);
            // Once the core has faded to almost nothing it is skipped, rather than emitted as a
            // near-zero sphere.
            if (core > 0.005F) {
                OrbGeometry.sphere(qc, p, center.x, center.y, center.z, 0.67F * core, 12, 16, CAMERA,
                        0x8C0D21, core, facing -> 0.7F + 0.3F * facing, 0.0F, 0.0F);
            }
            // Thorns are drawn even after the core is gone, because they time their own fade.
            thorns(qc, p, center, linear, seed);
        });
    }

    private static void thorns(VertexConsumer qc, PoseStack.Pose p, Vector3f center, float linear, int seed) {
        // At least 11 thorns, whatever the config returns.
        int thorns = Math.max(11, ClientConfig.effectCount(29));
        float spin = OrbMath.hash01(seed * 43) * 6.2831855F;
        for (int i = 0; i < thorns; i++) {
            int k = seed * 149 + i * 281;
            boolean spike = i % 3 == 0;
            // Each thorn starts after a delay of hash01(k) times 1.7 and is skipped until that
            // delay has passed.
            float age = linear - OrbMath.hash01(k) * 1.7F;
            if (age <= 0.0F) continue;
            // Every third thorn is a spike with a later, longer fade window (9 to 20 in age
            // instead of 6 to 15), and thorns faded below 0.008 are skipped.
            float life = 1f - OrbMath.smoothstep(spike ? 9.0F : 6.0F, spike ? 20.0F : 15.0F, age);
            if (life < 0.008F) continue;

            float shoot = OrbMath.easeOutCubic(OrbMath.clamp01(age / (spike ? 4.4F : 3.7F)));
            // Worked: a spike with hash 0.5 gets 4.5*0.96*0.82 ≈ 3.54, and an ordinary thorn
            // 4.5*0.60*0.82 ≈ 2.21.
            float length = RANGE * (spike ? 0.96F : 0.60F) * (0.64F + 0.36F * OrbMath.hash01(k + 1));
            Vector3f dir = direction(i, thorns, spin);
            // heal drives the late stage: as it rises, the root slides outward and both ends
            // droop.
            float heal = OrbMath.smoothstep(4.3F, 12.0F, age);
            float sag = heal * heal * 0.26F;
            // The root moves out from 0.14 to 0.78 plus 28% of the length (1.77 for a 3.54 spike
            // at full heal) and drops by heal²*0.26. The tip is built from the lowered root and
            // drops another heal²*0.28, so it hangs below the root.
            Vector3f root = new Vector3f(center).fma(0.14F + heal * (0.64F + length * 0.28F), dir)
                    .sub(0.0F, sag, 0.0F);
            // The visible length extends with shoot and shrinks to 38% as life fades out.
            Vector3f tip = new Vector3f(root).fma(length * shoot * (0.38F + 0.62F * life), dir)
                    .sub(0.0F, heal * heal * 0.28F, 0.0F);
            // The base half-width fades in over the first 1.55 of age and shrinks with life, so
            // thorns are thin when they appear and when they vanish.
            float girth = (spike ? 0.24F : 0.14F) * (0.65F + 0.35F * OrbMath.hash01(k + 2))
                    * OrbMath.smoothstep(0.0f, 1.55f, age) * life;
            // A random roll per thorn, so neighbouring thorns do not share the same face
            // orientation.
            float twist = OrbMath.hash01(k + 3) * 6.2831855F;
            thorn(qc, p, root, tip, dir, girth, life, twist);
        }
    }

    /** One thorn: four tapered faces from a diamond-shaped base to the tip, each face its own
     *  shade of red. */
    private static void thorn(VertexConsumer qc, PoseStack.Pose p, Vector3f root, Vector3f tip,
                              Vector3f dir, float half, float alpha, float roll) {
        // a is the first basis vector turned by roll around dir, and b is the cross product of dir
        // and a, so the whole diamond rotates as one piece.
        Vector3f[] basis = OrbGeometry.basis(dir);
        Vector3f a = new Vector3f(basis[0]).rotateAxis(roll, dir.x, dir.y, dir.z);
        Vector3f b = new Vector3f(dir).cross(a);
        // Diamond base: ±half along a and ±0.72*half along b, for example 0.2 and 0.144 when half
        // is 0.2.
        Vector3f[] ring = {
                new Vector3f(root).fma(half, a),
                new Vector3f(root).fma(half * 0.72F, b),
                new Vector3f(root).fma(-half, a),
                new Vector3f(root).fma(-half * 0.72F, b),
        };
        for (int f = 0; f < ring.length; f++) {
            Vector3f c1 = ring[f];
            // Wraps the last corner back to the first, so the four faces close around the thorn.
            Vector3f c2 = ring[(f + 1) % ring.length];
            // A flat normal from the base edge and the edge toward the tip, shared by all four
            // vertices of the face.
            Vector3f normal = new Vector3f(c2).sub(c1).cross(new Vector3f(tip).sub(c1)).normalize();
            int color = switch (f) {
                case 0 -> 0xD32843;   // bright red
                case 1 -> 0xA0132D;   // crimson
                case 2 -> 0x6A0B20;   // old dark blood
                default -> 0x9D102A;  // deep red
            };
            int bodyColor = OrbMath.argb(color, 0.96F * alpha);
            // Only face 0 gets a lighter colour at the tip.
            int stingColor = OrbMath.argb(f == 0 ? 0xF45B66 : color, 0.96F * alpha);
            OrbGeometry.vertex(qc, p, c1.x, c1.y, c1.z, 0.0f, 0.0f, bodyColor,
                    normal.x, normal.y, normal.z);
            OrbGeometry.vertex(qc, p, c2.x, c2.y, c2.z, 1.0f, 0.0f, bodyColor,
                    normal.x, normal.y, normal.z);
            // The tip is emitted twice so that each triangular face fills the four vertices of a
            // quad.
            OrbGeometry.vertex(qc, p, tip.x, tip.y, tip.z, 0.5f, 1.0f, stingColor,
                    normal.x, normal.y, normal.z);
            OrbGeometry.vertex(qc, p, tip.x, tip.y, tip.z, 0.5f, 1.0f, stingColor,
                    normal.x, normal.y, normal.z);
        }
    }

    private static Vector3f direction(int i, int total, float spin) {
        // y is spread evenly from 1 - 1/total down to -1 + 1/total, and r is the ring radius at
        // that height, which gives unit vectors. For total 9, i 0 gives y ≈ 0.889 and r ≈ 0.458.
        float s = (i + 0.5F) * 2.0F / total;
        float y = 1.0F - s;
        float r = Mth.sqrt(1.0F - y * y);
        float alpha = i * GOLDEN_ANGLE + spin;
        return new Vector3f(r * Mth.cos(alpha), y, r * Mth.sin(alpha));
    }
}
