/*
 * Scatters small shaded spheres outward from the burst centre. The normals table is built once and
 * reused by every bead. Each frame draw derives each mote's delay, path, swirl, size and fade from
 * a hashed key, so the motes move the same way on every frame with no stored state. Even indices
 * form an outer set that starts at once, and odd indices form an inner set that starts 2.4 ticks
 * later.
 */
package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

final class NuclearBurstMotes {
    private static final int ROWS = 4;
    private static final int SIDES = 8;
    private static final Vector3f[] NORMALS = normals();

    private static Vector3f[] normals() {
        // Rows run pole to pole inclusive (5 rows), and the 8 columns wrap without a duplicate
        // seam, giving 40 normals.
        Vector3f[] result = new Vector3f[(ROWS + 1) * SIDES];
        for (int row = 0; row <= ROWS; row++) {
            float pitch = Mth.PI * row / ROWS;
            for (int col = 0; col < SIDES; col++) {
                float yaw = Mth.TWO_PI * col / SIDES;
                result[row * SIDES + col] = new Vector3f(
                    Mth.sin(pitch) * Mth.cos(yaw), Mth.cos(pitch), Mth.sin(pitch) * Mth.sin(yaw));
            }
        }
        return result;
    }

    static void draw(RedVisuals.Target target, Vector3f center, float t, int seed,
                     float boost, float fade) {
        if (t <= 0.0F || fade < 0.008F) return;
        int count = ClientConfig.effectCount(156);
        float rotation = OrbMath.hash01(seed + 395) * Mth.TWO_PI;
        target.draw(NuclearIgnition.LINES, (pose, vc) -> {
            for (int i = 0; i < count; i++) {
            // Each mote gets its own key; key + 1 and key + 4 give it further independent hash
            // values for reach and size.
            int key = seed * 257 + i * 997;
            boolean outer = (i & 1) == 0;
            float phase = outer ? 0.0F : 2.4F;
            float delay = 2.0F * OrbMath.hash01(key);
            float local = t - phase - delay;
            if (local <= 0.0F) continue;
            Vector3f axis = NuclearPurpleVisuals.threadDirection(
                i / 2, (count + (outer ? 1 : 0)) / 2, rotation + (outer ? 0.0F : 1.92F));
            // Outer motes travel a base 32 plus 12 times a per-mote hash, and inner motes 15 plus
            // 11 times it, all scaled by boost.
            float reach = (outer ? 32 : 15)
                + (outer ? 12 : 11) * OrbMath.hash01(key + 1);
            float speed = OrbMath.easeOutCubic(Math.min(1.0F, local / (outer ? 23 : 17)));
            Vector3f pos = new Vector3f(center).fma(boost * reach * speed, axis);
            Vector3f[] tangent = OrbGeometry.basis(axis);
            float drift = boost * speed * (outer ? 1.7F : 1.1F);
            float angle = rotation + i * 1.7F + speed * 2.8F;
            // Adds a swirl perpendicular to the flight axis that grows with progress.
            pos.fma(drift * Mth.cos(angle), tangent[0]).fma(drift * Mth.sin(angle), tangent[1]);
            float alpha = fade * OrbMath.smoothstep(0.0F, 2.0F, local);
            // Shrinks to 42% of full size as alpha falls toward zero.
            float size = (0.13F + 0.28F * OrbMath.hash01(key + 4)) * boost
                * (0.42F + 0.58F * alpha);
            bead(vc, pose, pos, axis, size, alpha,
                (i % 4 == 0) ? 0xBC97F8 : 0xA457EA);
            }
        });
    }

    private static void bead(VertexConsumer vc, PoseStack.Pose pose, Vector3f center,
                             Vector3f outward, float radius, float opacity, int tint) {
        int[] colors = new int[NORMALS.length];
        for (int i = 0; i < NORMALS.length; i++) {
            Vector3f n = NORMALS[i];
            // lit is 1 on the side that faces back toward the centre and 0 on the side that faces
            // outward, so each bead glows toward the core.
            float lit = 0.5F - 0.5F * n.dot(outward);
            int base = OrbMath.mixRgb(0x4C2786, tint, 0.32F + 0.68F * lit);
            // Cubing lit keeps the near-white highlight close to the inward pole.
            base = OrbMath.mixRgb(base, 0xFFF5FF, lit * lit * lit);
            colors[i] = OrbMath.argb(base, opacity * 0.86F);
        }
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < SIDES; col++) {
                // Corners go (row, col), (row, col+1), (row+1, col+1), (row+1, col); the modulo
                // joins the last column back to column 0.
                for (int k = 0; k < 4; k++) {
                    int r = row + (k >= 2 ? 1 : 0);
                    int c = (col + (k == 1 || k == 2 ? 1 : 0)) % SIDES;
                    int index = r * SIDES + c;
                    Vector3f n = NORMALS[index];
                    OrbGeometry.vertex(vc, pose,
                        center.x + radius * n.x, center.y + radius * n.y, center.z + radius * n.z,
                        0.5F, 0.5F, colors[index], n.x, n.y, n.z);
                }
            }
        }
    }

    private NuclearBurstMotes() {}
}
