/*
 * Draws fourteen translucent fiber strands that curl outward from a point, all inside one
 * translucent submission. Each strand is an eight-point streak whose radius, twist, height, width
 * and color are recomputed every call from length along the strand, age, stage and a seeded
 * per-strand jitter. stage fades the whole effect in and out and lowers the strand tips as it
 * grows.
 */
package com.valmetra.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

final class LimbRegrowthFibers {
    private static final int STRANDS = 14, POINTS = 8;
    static void draw(SubmitNodeCollector queue, PoseStack pose, float lengthScale,
                     float growth, float stage, float age, int seed) {
        // Visibility ramps up over stage 0 to 0.09 and down over 0.8 to 1; below 0.008 nothing is
        // submitted.
        float visibility = OrbMath.smoothstep(0, 0.09F, stage) * (1 - OrbMath.smoothstep(0.8F, 1, stage));
        if (visibility < 0.008F) return;
        // outward shrinks from 0.185 at stage 0 to 0.1 at stage 1 and sets how high the strand
        // tips rise.
        float outward = 0.1F + 0.085F * (1 - stage);
        GojoLayers.submit(queue, pose, RenderTypes.entityTranslucent(BlueSphereLayer.WHITE), 2, (at, sink) -> {
            // These buffers are reused for every strand; this works because each streak call
            // happens before the next strand overwrites them.
            Vector3f[] path = new Vector3f[POINTS];
            float[] widths = new float[POINTS];
            int[] colors = new int[POINTS];
            for (int index = 0; index < POINTS; index++) {
                path[index] = new Vector3f();
            }
            for (int strand = 0; strand < STRANDS; strand++) {
                float around = strand * Mth.TWO_PI / STRANDS;
                // jitter stays the same across frames for a given seed and strand, so strands keep
                // their shape while only age moves them.
                float jitter = OrbMath.hash01(seed * 97 + strand * 83);
                for (int node = 0; node < POINTS; node++) {
                    float length = node / (float) (POINTS - 1);
                    float angle = around + length * (0.9F + 0.3F * jitter)
                            + Mth.sin(age * 0.42F + strand) * length * 0.34F;
                    float breathe = 0.83F + Mth.sin(length * 3.45F + around) * 0.2F;
                    // envelope tapers the radius to zero over the last part of the strand (length
                    // 0.58 to 1).
                    float envelope = breathe * (1 - OrbMath.smoothstep(0.58F, 1, length));
                    float x = lengthScale * 1.23F * envelope;
                    float startY = Math.min(0.24F, growth);
                    // Height runs from -min(0.24, growth) at the root to between 0.55 and 1.0
                    // times outward at the tip.
                    float y = Mth.lerp(length, -startY, outward * (0.55F + jitter * 0.45F));
                    path[node].set(x * Mth.cos(angle), y, x * Mth.sin(angle));
                    widths[node] = (0.0045F + 0.0027F * jitter) * (0.4F + 0.6F * Mth.sin(length * Mth.PI));
                    // Every third strand uses the darker base, and all strands blend toward pale
                    // by length squared, so color shifts mostly near the tip.
                    int base = OrbMath.mixRgb(strand % 3 == 0 ? 0x8B3B42 : 0xC46766,
                            0xFFE1C6, length * length);
                    colors[node] = OrbMath.argb(base, visibility * (0.78F - length * 0.32F));
                }
                OrbGeometry.streak(sink, at, path, widths, colors, POINTS, new Vector3f(0, 0, -1));
            }
        });
    }
    private LimbRegrowthFibers() {
    }
}
