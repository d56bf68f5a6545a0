/*
 * Draws a burst of shards, using 72 shards instead of 28 and a 1.3 scale when stats are amplified.
 * Each shard draws a solid faceted chunk, a fading tail and a glow billboard. Position, timing and
 * spin all come from hash01 of the seed and the shard index, and point gives both the shard head
 * and its tail samples along one shared trajectory. Everything is recomputed from age on every
 * call, so no state is kept between frames.
 */
package com.valmetra.client.render;

import com.valmetra.ability.FugaStats;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FugaShards {
    public static void draw(RedVisuals.Target target, Vector3f cam, float age, FugaStats stats, int seed) {
        float fade = stats.fade(age);
        float scale = stats.amplified() ? 1.3F : 1.0F;
        if (age <= 0.0F || fade <= 0.0F) {
            return;
        }
        int count = stats.amplified() ? 72 : 28;
        for (int i = 0; i < count; i++) {
            if (!ClientConfig.decorative(i)) {
                continue;
            }
            int h = seed * 127 + i * 197;
            // i changes on every loop pass, so the tail lambda captures this effectively final
            // copy instead.
            int index = i;
            // Each shard starts up to 8 units late and lives 62 to 80, so at age 20 a hash of 0.5
            // gives born 16.
            float born = age - OrbMath.hash01(h + 1) * 8.0F;
            float life = 62.0F + OrbMath.hash01(h + 2) * 18.0F;
            if (born <= 0.0F || born >= life) {
                continue;
            }
            // Alpha rises over the first 3 units and fades over the last 35 percent of the shard's
            // life, all scaled by the effect fade.
            float alpha = fade * OrbMath.smoothstep(0.0F, 3.0F, born) * (1.0F - OrbMath.smoothstep(life * 0.65F, life, born));
            if (alpha < 0.01F) {
                continue;
            }
            // Stepping by about the golden angle in radians spreads the headings evenly around the
            // vertical axis.
            float phi = i * 2.39996F + OrbMath.hash01(h + 3) * 0.5F;
            float tilt = 0.08F + OrbMath.hash01(h + 4) * 0.78F;
            Vector3f dir = new Vector3f(Mth.cos(phi), tilt, Mth.sin(phi)).normalize();
            float speed = (0.42F + OrbMath.hash01(h + 5) * 0.26F) * scale;
            Vector3f at = point(dir, speed, born, scale);
            float size = (0.72F + OrbMath.hash01(h + 6) * 0.55F) * scale;
            Quaternionf q = new Quaternionf()
                    .rotateY(phi + born * (0.07F + OrbMath.hash01(h + 7) * 0.09F))
                    .rotateZ(born * (0.06F + OrbMath.hash01(h + 8) * 0.1F))
                    .rotateX(phi * 0.7F);
            target.draw(GojoShaders.sphere(BlueSphereLayer.WHITE), (pose, vc) -> {
                chunk(vc, pose, at, q, size, alpha, false);
                chunk(vc, pose, at, q, size * 0.48F, alpha, true);
            });
            target.draw(GojoShaders.fireColumn(), (pose, vc) -> {
                Vector3f[] tail = new Vector3f[18];
                float[] widths = new float[18];
                int[] colors = new int[18];
                for (int j = 0; j < tail.length; j++) {
                    float t = (float) j / (tail.length - 1);
                    // Tail point j samples the shard's own path up to 9 units back, clamped at its
                    // birth. The vertical wobble grows toward the far end while width and alpha
                    // fall to zero.
                    float past = Math.max(0.0F, born - t * 9.0F);
                    tail[j] = point(dir, speed, past, scale).add(0.0F, Mth.sin(t * 8.0F - age * 0.26F + index) * 0.14F * scale * t, 0.0F);
                    widths[j] = size * 0.36F * (1.0F - t);
                    colors[j] = OrbMath.argb(0xFFF1A0, alpha * (1.0F - t));
                }
                OrbGeometry.ribbon(vc, pose, tail, widths, colors, tail.length, cam, 1.0F, 0.0F, true);
            });
            Vector3f facing = new Vector3f(cam).sub(at);
            // Falls back to +Z when the camera sits on the shard, so normalize never gets a zero
            // vector.
            if (facing.lengthSquared() < 1.0E-5F) {
                facing.set(0.0F, 0.0F, 1.0F);
            }
            Vector3f[] basis = OrbGeometry.basis(facing.normalize());
            target.draw(GojoShaders.glow(), (pose, vc) -> OrbGeometry.billboard(
                    vc, pose, at, basis[0], basis[1], size * 1.6F, OrbMath.argb(0xFF7B15, alpha * 0.26F)));
        }
    }

    private static Vector3f point(Vector3f dir, float speed, float age, float scale) {
        // Gives a slowing outward throw plus a height offset that drops with age squared. With
        // scale 1, speed 0.5 and age 50, distance is 2 + 0.5 * (50 - 10) = 22 along dir, and the
        // added height is 1.4 - 4.5 = -3.1.
        float distance = 2.0F * scale + speed * (age - 0.004F * age * age);
        return new Vector3f(dir).mul(distance).add(0.0F, 1.4F * scale - 0.0018F * age * age * scale, 0.0F);
    }

    /**
     * Two four-sided pyramids, a nose and a shorter back, share a ring of edge points at
     * alternating heights, all turned by spin. The back faces list their edges in reverse order,
     * so their normals point the other way.
     */
    private static void chunk(VertexConsumer vc,
                              PoseStack.Pose pose,
                              Vector3f at,
                              Quaternionf spin,
                              float size,
                              float alpha,
                              boolean core) {
        Vector3f nose = offset(at, spin, 0.0F, size, 0.0F);
        Vector3f back = offset(at, spin, 0.0F, -size * 0.68F, 0.0F);
        Vector3f[] edge = new Vector3f[4];
        for (int k = 0; k < 4; k++) {
            float a = k * (float) Math.PI / 2.0F;
            edge[k] = offset(at, spin, Mth.cos(a) * size * 0.32F, size * (k % 2 == 0 ? 0.1F : -0.16F), Mth.sin(a) * size * 0.32F);
        }
        for (int k = 0; k < 4; k++) {
            int color = core ? 0xFFF8CC : (k % 2 == 0 ? 0xFFAD32 : 0xF54F12);
            face(vc, pose, nose, edge[k], edge[(k + 1) % 4], OrbMath.argb(color, alpha));
            face(vc, pose, back, edge[(k + 1) % 4], edge[k], OrbMath.argb(core ? 0xFFE67D : 0xD9310B, alpha));
        }
    }

    private static Vector3f offset(Vector3f at, Quaternionf q, float x, float y, float z) {
        return q.transform(new Vector3f(x, y, z)).add(at);
    }

    private static void face(VertexConsumer vc,
                             PoseStack.Pose pose,
                             Vector3f a,
                             Vector3f b,
                             Vector3f c,
                             int color) {
        Vector3f n = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a)).normalize();
        vertex(vc, pose, a, 0.0F, 0.0F, color, n);
        vertex(vc, pose, b, 1.0F, 0.0F, color, n);
        vertex(vc, pose, c, 0.5F, 1.0F, color, n);
        // Repeating c turns the four-vertex group into a degenerate quad that shows as a triangle.
        vertex(vc, pose, c, 0.5F, 1.0F, color, n);
    }

    private static void vertex(VertexConsumer vc,
                               PoseStack.Pose pose,
                               Vector3f v,
                               float u,
                               float t,
                               int color,
                               Vector3f n) {
        OrbGeometry.vertex(vc, pose, v.x, v.y, v.z, u, t, color, n.x, n.y, n.z);
    }

    private FugaShards() {
    }
}
