/*
 * Draws one corona-shaded card around center, passing radius * 1.7 as its size and skipping radii
 * up to 0.002 or alpha up to 0.003.
 */
package com.valmetra.client.render;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class EnergyCorona {
    private EnergyCorona() {
    }

    public static void draw(RedVisuals.Target target,
                            Vector3f center,
                            Vector3fc left,
                            Vector3fc up,
                            float radius,
                            int color,
                            float alpha) {
        if (radius <= 0.002F || alpha <= 0.003F) {
            return;
        }
        target.draw(GojoShaders.corona(), (pose, vc) -> OrbGeometry.card(vc, pose, center, left, up, radius * 1.7F,
                OrbMath.argb(color, alpha)));
    }
}
