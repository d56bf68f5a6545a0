/*
 * Places seeded, slowly drifting motes inside the domain and draws each as a camera-facing glow
 * billboard. It can then add layered mist puffs from a separate range of seeded positions.
 * `position` is a pure function of index, seed and time, so every frame recomputes the same motes
 * without stored state. `draw` expects its time argument in seconds since the domain formed.
 */
package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Vector3f;

/** Slowly drifting dust motes inside the Unlimited Void, plus soft mist puffs
 *  when no shader accent is active. */
public final class VoidDustVisuals {

    /** Deterministic, slowly drifting position of mote {@code index} for a seed. */
    public static Vector3f position(int index, int seed, float seconds) {
        // Hash inputs derive from index and seed. The square root spreads motes evenly over the
        // disk area rather than bunching them at the centre. This gives a radius of 2 to 14 and a
        // height of 0.9 to 8.9, plus small sine sways.
        int h = index * 97 + seed * 7;
        float angle = OrbMath.hash01(h) * (float) (Math.PI * 2);
        float radialRatio = (float) Math.sqrt(OrbMath.hash01(h + 1));
        float radial = 2f + 12f * radialRatio;
        return new Vector3f(
                (float) Math.cos(angle) * radial + (float) Math.sin(seconds * .14 + index) * .45f,
                .9f + 8f * OrbMath.hash01(h + 2) + (float) Math.sin(seconds * .11 + index * 1.7) * .35f,
                (float) Math.sin(angle) * radial + (float) Math.cos(seconds * .12 + index) * .45f);
    }

    public static void draw(GojoLayers.Buffers buffers, PoseStack.Pose pose,
            Vector3f cam, float seconds, float vis, int id, boolean fallback) {
        // The motes fade in over the first 0.8 seconds.
        float entrance = OrbMath.smoothstep(0f, 0.8f, seconds) * vis;
        if (entrance <= 0.001f) return;

        var dust = buffers.getBuffer(GojoShaders.glow());
        for (int index = 0; index < 72; index++) {
            // `ClientConfig.decorative` decides which indices are drawn.
            if (!ClientConfig.decorative(index)) continue;
            Vector3f at = position(index, id, seconds).mul(1.2f);
            var to = new Vector3f(cam).sub(at);
            // Motes within half a block of the camera are skipped, and they fade until 1.8 blocks
            // away.
            float r = to.length(); if (r < 0.5f) continue;
            var axes = OrbGeometry.basis(to.normalize());
            float shimmer = .5f + .2f * (float)Math.sin(seconds * .75f + index * 2.399f);
            float fade = entrance * shimmer * OrbMath.smoothstep(.5f, 1.8f, r);
            float world = .014f + .018f * OrbMath.hash01(index + id);
            OrbGeometry.billboard(dust, pose, at, axes[0], axes[1], world, OrbMath.argb(0xb6d8ff, fade));
        }
        if (!fallback) return;

        // Layered mist puffs that fade in and out on their own cycles.
        var mist = buffers.getBuffer(DomainAmplificationMist.TYPE);
        for (int index = 0; index < 30; index++) {
            if (!ClientConfig.decorative(index)) continue;
            // Offsetting by 120 keeps the mist positions apart from the 72 dust motes.
            Vector3f at = position(index + 120, id, seconds).mul(1.2f);
            var to = new Vector3f(cam).sub(at);
            float r = to.length(); if (r < 1f) continue;
            to.normalize();
            var axes = OrbGeometry.basis(to);
            // Each puff cycles about every 22 seconds (1 / 0.045). The sin² term peaks at an alpha
            // of 0.055 halfway through the cycle.
            float trail = (seconds * .045f + OrbMath.hash01(index * 31 + id)) % 1f;
            float alpha = entrance * .055f * (float)Math.pow(Math.sin(trail * Math.PI), 2)
                    * OrbMath.smoothstep(1f, 3f, r);
            float len = .8f + OrbMath.hash01(index * 41 + id) * 1.3f;
            // Three shrinking copies are spread along the view line and swayed sideways to layer
            // the puff.
            for (int copy = 0; copy < 3; copy++) {
                var p = new Vector3f(at).fma((copy - 1) * len * .22f, to)
                        .fma((float)Math.sin(index + copy) * len * .18f, axes[0]);
                OrbGeometry.billboard(mist, pose, p, axes[0], axes[1],
                        len * (1f - .13f * copy), OrbMath.argb(0xa6c5e8, alpha));
            }
        }
    }

    private VoidDustVisuals() {}
}
