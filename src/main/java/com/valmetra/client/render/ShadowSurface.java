/*
 * Draws a shadow pool on a horizontal plane. Five rings of quads fade outward, with a wavy edge,
 * and over them sit three expanding ripple rings and small rising bubbles that splash. All of it
 * is submitted through GojoLayers in one callback. summon draws the same surface and, once it is
 * open and strong enough, places a PhotonAnchors anchor at its centre.
 */
package com.valmetra.client.render;

import com.valmetra.client.PhotonAnchors;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;

import org.joml.Vector3f;

public final class ShadowSurface {
    public static void summon(SubmitNodeCollector nodes, PoseStack poses, float animation,
            float halfHeight, float age, float force, int token) {
        draw(nodes, poses, animation, halfHeight, age, force, token);
        // The anchor is placed only past 0.42 animation and 0.23 force. Its key includes the
        // token, so each summon has its own anchor.
        if (animation > 0.42F && force > 0.23F) PhotonAnchors.anchor("summon-shadow:" + token, PhotonAnchors.SHADOW_POOL,
                0, animation, poses.last().pose().transformPosition(new Vector3f(0.0F, halfHeight, 0.0F)), false);
    }
    public static void draw(SubmitNodeCollector nodes, PoseStack poses, float animation,
            float halfHeight, float age, float force, int token) {
        // Below 0.01 nothing is submitted at all.
        if (animation < 0.01F) return;
        Vector3f centre = new Vector3f(0, halfHeight + 0.012F, 0);
        // The low five bits of the token offset the spin, so pools with different tokens do not
        // turn in step.
        int ring = ClientConfig.segments(56, 24); float spin = age * 0.078F + (token & 31) * 0.29F;
        GojoLayers.submit(nodes, poses, BlastImpulse.TYPE, 1, (pose, consumer) -> {
            float[] scales = {0.0F, 0.54F, 0.85F, 1.0F, 1.13F};
            // Each entry is a colour whose top byte is alpha, from nearly opaque black at the
            // centre down to zero alpha in the last entry, so the outer rim fades out.
            int[] alphas = {0xf9000000, 0xf5000000, 0xe8010102, 0xa0050608, 0x090a10};
            for (int step = 0; step < ring; step++) {
                float a0 = (float) (step * 2 * Math.PI / ring), a1 = (float) ((step + 1) * 2 * Math.PI / ring);
                // Both angles of a segment get their own edge factor, so adjacent segments share a
                // radius and the wavy rim stays closed.
                float b0 = animation * edge(a0, spin, force), b1 = animation * edge(a1, spin, force);
                for (int band = 0; band < scales.length - 1; band++) {
                    polar(consumer, pose, a0, b0 * scales[band], centre.y, alphas[band]);
                    polar(consumer, pose, a1, b1 * scales[band], centre.y, alphas[band]);
                    polar(consumer, pose, a1, b1 * scales[band + 1], centre.y, alphas[band + 1]);
                    polar(consumer, pose, a0, b0 * scales[band + 1], centre.y, alphas[band + 1]);
                }
            }
            for (int ripple = 0; ripple < 3; ripple++) {
                // The three ripples share one cycle offset by thirds, so one starts while another
                // is fading. Greater force makes them cycle faster.
                float cycle = OrbMath.frac(age * (0.027F + 0.019F * force) + ripple / 3.0F);
                // Each ripple fades in over the first 22 percent of its cycle and fades out over
                // the second half.
                float alpha = OrbMath.smoothstep(0.0F, 0.22F, cycle) * (1.0F - OrbMath.smoothstep(0.50F, 1.0F, cycle));
                OrbGeometry.ring(consumer, pose, new Vector3f(centre).add(0.0F, 0.016F + ripple * 0.002F, 0.0F),
                        EAST, SOUTH, animation * (0.22F + 0.72F * cycle), animation * (0.008F + 0.012F * force), ring,
                        OrbMath.argb(0x4c4b56, alpha * (0.20F + 0.31F * force)), animation * (0.012F + 0.019F * force),
                        5.0F, spin + ripple);
            }
            bubbles(consumer, pose, centre, animation, age, force, token);
        });
    }
    private static float edge(float angle, float time, float force) {
        // The edge factor is 1 plus a slow three-lobed wave and a faster seven-lobed wave whose
        // size grows with force. At force 1 it stays within about 1 ± 0.087.
        return 1.0F + 0.033F * (float) Math.sin(3.0F * angle + time)
                + (0.016F + 0.038F * force) * (float) Math.sin(7.0F * angle - time * 1.35F);
    }
    private static void bubbles(VertexConsumer quads, PoseStack.Pose pose, Vector3f centre,
            float animation, float age, float force, int token) {
        // A surface larger than 1.7 asks for 9 bubbles instead of 5, before
        // ClientConfig.effectCount adjusts the count.
        int count = ClientConfig.effectCount(animation > 1.7F ? 9 : 5);
        for (int index = 0; index < count; index++) {
            int salt = token * 31 + index * 41;
            float cycle = OrbMath.frac(age * (0.035F + 0.022F * force) + OrbMath.hash01(salt));
            float alpha = OrbMath.smoothstep(0.0F, 0.38F, cycle) * (1.0F - OrbMath.smoothstep(0.52F, 1.0F, cycle));
            // Nearly invisible bubbles are skipped, which removes most of each cycle's fade in and
            // fade out.
            if (alpha < 0.02F) continue;
            float radius = animation * (0.27F + OrbMath.hash01(salt + 1) * 0.52F),
                    angle = index * 2.39996F + token * 0.34F + age * 0.016F;
            Vector3f bubble = new Vector3f(centre).add((float) Math.cos(angle) * radius,
                    0.026F + cycle * alpha * force * animation * 0.26F, (float) Math.sin(angle) * radius);
            float size = animation * (0.025F + 0.028F * OrbMath.hash01(salt + 2)) * alpha;
            OrbGeometry.sphere(quads, pose, bubble.x, bubble.y, bubble.z, size, 5, 8,
                    new Vector3f(bubble).add(1, 2.0F, 0.6F), 0x1b1b21,
                    alpha * 0.9F, gradient -> 0.35F + 0.65F * gradient, 0.0F, 0.0F);
            // In the second half of its cycle a bubble leaves a splash ring at the surface. The
            // ring grows and fades as splash goes from 0 to 1, so a cycle of 0.75 gives 0.5.
            if (cycle > 0.5F) {
                float splash = (cycle - 0.5F) * 2.0F;
                OrbGeometry.ring(quads, pose, new Vector3f(bubble.x, centre.y + 0.023F, bubble.z), EAST, SOUTH,
                        animation * (0.04F + 0.07F * splash), animation * 0.005F, 20,
                        OrbMath.argb(0x5b5a63, (1.0F - splash) * 0.25F), 0.0F, 0.0F, 0.0F);
            }
        }
    }
    /**
     * Writes one vertex on the plane at the given angle and radius, with an upward normal and
     * fixed centre UVs.
     */
    private static void polar(VertexConsumer quads, PoseStack.Pose pose, float angle, float radius, float y, int argb) {
        OrbGeometry.vertex(quads, pose, (float) Math.cos(angle) * radius, y,
                (float) Math.sin(angle) * radius, 0.5F, 0.5F, argb, 0.0F, 1.0F, 0.0F);
    }
    /**
     * The two horizontal axes that keep every ring flat on the surface plane.
     */
    private static final Vector3f EAST = new Vector3f(1, 0, 0), SOUTH = new Vector3f(0, 0, 1);
    private ShadowSurface() {}
}
