/*
 * Builds blade tip width tables for 5, 7, 9 and 13 samples at class load and picks a count from
 * squared camera distance. Only those four indices of TIPS are filled.
 */
package com.valmetra.client.render;

import org.joml.Vector3f;

/** Precomputed blade tip profiles; the sample count is chosen by distance. */
final class DomainBladeProfile {
    private static final float[][] TIPS = new float[14][];

    static {
        for (int count : new int[]{5, 7, 9, 13}) {
            TIPS[count] = new float[count];
            for (int i = 0; i < count; i += 1) {
                float u = 2f * i / (count - 1) - 1f;
                TIPS[count][i] = (float) Math.pow(Math.max(0f, 1f - u * u), 0.62);
            }
        }
    }

    static int points(Vector3f cam, Vector3f center, boolean confirmed) {
        float distance = cam.distanceSquared(center);
        // Squared thresholds mean 16, 24 and 48 blocks. 13 samples require confirmed.
        return confirmed && distance < 256f ? 13 : distance < 576f ? 9 : distance < 2304f ? 7 : 5;
    }

    static float[] tips(int count) { return TIPS[count]; }

    private DomainBladeProfile() {}
}
