package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.valmetra.domain.DomainRules;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

/**
 * Space streaks: short speed-lines that sweep through the domain along the
 * x axis while it opens, fading in quickly and out again before 4.8 seconds.
 */
final class DomainStreaks {

    private static final int DISCS = 252;
    private static final float ORIGIN_Y = 0.18f;

    static void draw(VertexConsumer vc, PoseStack.Pose pose,
                     Vector3f camera, float opened, float visibility) {
        // Fade-in spans the first 0.18 s. The fade-out argument reaches 1 at 3.4 + 1.4 = 4.8 s,
        // the same as this cutoff.
        if (opened <= 0.0f || opened >= 4.8f) return;
        float env = DomainRules.smooth(opened / 0.18f)
                * (1.0f - DomainRules.smooth((opened - 3.4f) / 1.4f)) * visibility;

        int count = DISCS;
        for (int p = 0; p < count; p++) {
            // Skipped streaks keep their index, so the streaks that are drawn keep the same
            // hashes.
            if (!ClientConfig.decorative(p)) continue;
            float r1 = hash(p * 19 + 7);
            float r2 = hash(p * 31 + 41);
            // Start points spread over a disc across the yz plane.
            float radius = 22.440002f * (float) Math.sqrt((p + 0.5f) / count);
            float theta = (float) Math.PI * r2;
            float y = ORIGIN_Y + radius * (float) Math.sin(theta);
            // Square-root spacing spreads starts evenly by area, for example p = 0 gives about
            // 1.0. Theta spans [0, pi), so y never drops below ORIGIN_Y. y*y + z*z stays under
            // about 511.7, against about 517.1 for 22.74 squared, so edge is at least about 2.3.
            float z = radius * (float) Math.cos(theta);
            // Half the chord length of the sphere at this (y, z).
            float edge = (float) Math.sqrt(Math.max(0.0,
                    Math.pow(22.740000000000002, 2.0) - y * y - z * z));
            float length = 12.0f + 12.0f * r1;
            float speed = 28.0f + 14.0f * r2;
            float born = hash(p * 13 + 5) * 2.3f;
            // At opened = born the head is one length before -edge, so a streak first shows length
            // / speed seconds later, for example 12 / 28 ≈ 0.43 s.
            float head = -edge - length + (opened - born) * speed;
            float start = Math.max(-edge, head - length);
            float end = Math.min(edge, head);
            if (end - start < 0.01f) continue;

            Vector3f[] pts = new Vector3f[6];
            float[] wd = new float[6];
            int[] cl = new int[6];
            int band = colorFor(p);
            for (int i = 0; i < 6; i++) {
                float x = start + (end - start) * i / 5.0f;
                // Along the streak, 0 is the tail and 1 is the head.
                float tail = OrbMath.smoothstep(0.0f, 0.4f, (x - (head - length)) / length);
                float tip = 1.0f - OrbMath.smoothstep(0.94f, 1.0f, (x - (head - length)) / length);
                float wall = OrbMath.smoothstep(0.0f, 0.6f, edge - Math.abs(x));
                pts[i] = new Vector3f(x, y, z);
                wd[i] = 0.02f;
                cl[i] = OrbMath.argb(band, env * tail * tip * wall * 0.38f);
            }
            OrbGeometry.streak(vc, pose, pts, wd, cl, 6, camera);
            // Thinner, brighter core over the same line.
            for (int i = 0; i < 6; i++) {
                wd[i] = 0.007f;
                // This must run after the first streak call, because it reads each outer alpha
                // back from cl before overwriting it. It peaks at 0.38 * 2.5 = 0.95.
                cl[i] = OrbMath.argb(band, (cl[i] >>> 24) / 255.0f * 2.5f);
            }
            OrbGeometry.streak(vc, pose, pts, wd, cl, 6, camera);
        }
    }

    // Four colours, cycled by streak index.
    private static int colorFor(int i) {
        switch (i % 4) {
            case 0:
                return 0x9DD9E5;
            case 1:
                return 0xCFDAF2;
            case 2:
                return 0xF7B8CC;
            default:
                return 0xF2F8FF;
        }
    }

    // Small deterministic [0,1) hash, so the streak field is stable.
    private static float hash(int n) {
        int x = n * 0x9E3779B9;
        x ^= x >>> 16;
        x *= 0x85EBCA6B;
        x ^= x >>> 13;
        // The top 24 bits are divided by 2^24, so the largest result is 16777215 / 16777216, below
        // 1.
        return (x >>> 8) / 16777216.0f;
    }

    private DomainStreaks() {
    }
}
