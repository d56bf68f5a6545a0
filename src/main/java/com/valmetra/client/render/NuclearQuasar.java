/*
 * Draws curling jets and twin helices around a detonation centre on the same age clock as the nuke
 * burst: nothing shows until age passes 38, and drawing stops at END = 74. draw builds point paths
 * around a fixed tilted axis and scales them toward center by a size driven by visibility. It
 * sends all paths as textured tubes in one afterglow batch. envelope and contraction are separate
 * smootherstep curves over a local time and a duration.
 */
package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

public final class NuclearQuasar {
    /**
     * Age at which draw stops.
     */
    public static final int END = 74;

    /**
     * An attack over the first 4 units of local time, multiplied by a release that starts at
     * duration - 8 and falls to 0 at duration.
     */
    public static float envelope(float local, float duration) {
        float attack = OrbMath.smootherstep(local / 4f);
        float release = 1f - OrbMath.smootherstep(
                (local - duration + 8f) / 8f);
        return attack * release;
    }

    /**
     * The release half of envelope on its own.
     */
    public static float contraction(float local, float duration) {
        return 1f - OrbMath.smootherstep(
                (local - duration + 8f) / 8f);
    }

    /**
     * time counts from age 34; jets and helices appear only once it passes 4.
     */
    public static void draw(RedVisuals.Target target, Vector3f center, float age, int seed, float efficiency) {
        float time = age - 34f;
        if (time <= 4f || age >= END) {
            return;
        }
        float visibility = NuclearBurst.detailFade(age);
        // The shape scale never drops below 0.08 as detail fades.
        float size = 0.08f + 0.92f * visibility;
        // Fixed tilted axis; frame supplies the two perpendicular directions for the circular
        // motion.
        Vector3f axis = new Vector3f(0.22f, 1f, 0.30f).normalize();
        Vector3f[] frame = OrbGeometry.basis(axis);
        float phase = OrbMath.hash01(seed) * Mth.TWO_PI;
        int tubeFaces = ClientConfig.segments(6, 4);

        target.draw(NuclearIgnition.afterglow(), (pose, vc) -> {
            int jets = ClientConfig.effectCount(18);
            for (int jet = 0; jet < jets; jet++) {
                // Jets start in six staggered groups 0.8 apart and fade in over 3.5 units.
                float delay = (jet % 6) * 0.80f;
                float local = time - 4.0f - delay;
                float alpha = OrbMath.smootherstep(local / 3.5f)
                        * visibility;
                if (alpha <= 0.003f) {
                    continue;
                }
                int samples = ClientConfig.segments(21, 13);
                Vector3f[] coil = new Vector3f[samples];
                // Every fourth jet also gets a contrail with half as many points.
                Vector3f[] contrail = jet % 4 == 0
                        ? new Vector3f[samples / 2] : null;
                float phase_offset = phase + jet * Mth.TWO_PI / 9f
                        + time * (0.075f + 0.006f * (jet % 3));
                for (int i = 0; i < samples; i++) {
                    float u = i / (samples - 1f);
                    float angle = phase_offset + u * (2.0f + 0.35f * (jet % 3));
                    float eruption = Mth.sin(u * 10f + phase + jet * 1.6f
                            - local * 0.30f);
                    float expansion = OrbMath.easeOutCubic(local / 9f);
                    // The radius grows along the coil, from 2.1 at the root to about 22–23 at the
                    // tip once expansion reaches 1, with a small ripple from eruption.
                    float radius = (2.1f + (1.7f + 18f * u + (jet % 3) * 0.7f)
                            * expansion + 0.55f * u * eruption) * efficiency;
                    // Even jets rise along the axis and odd jets sink, so the coils split above
                    // and below the centre plane.
                    float height = ((jet % 2 == 0 ? 1f : -1f)
                            * (1.4f + 0.8f * u)
                            + 0.45f * Mth.sin(u * Mth.TWO_PI + time * 0.080f
                            + phase)) * efficiency;
                    coil[i] = new Vector3f(center)
                            .fma(Mth.cos(angle) * radius, frame[0])
                            .fma(Mth.sin(angle) * radius, frame[1])
                            .fma(height, axis);
                    // Scales the finished point about center by size.
                    coil[i].sub(center).mul(size).add(center);
                    // The contrail follows the outer half of the coil.
                    int outer = i - (samples - samples / 2);
                    // With 21 samples the contrail holds 10 points, filled from i = 11 to 20.
                    if (contrail != null && outer >= 0) {
                        // Contrail points are lifted along the axis, more so toward the tip.
                        contrail[outer] = new Vector3f(coil[i])
                                .fma((0.55f + u * (1.30f + 0.40f * eruption))
                                        * efficiency * size, axis);
                    }
                }
                int ribbon_seed = seed + jet * 17;
                WorldEnergyMesh.texturedTube(vc, pose, coil,
                        0.57f * efficiency * size,
                        jet % 2 == 0 ? 0xF9E5FF : 0xC46DFF,
                        alpha, ribbon_seed, tubeFaces);
                if (contrail != null) {
                    WorldEnergyMesh.texturedTube(vc, pose, contrail,
                            0.15f * efficiency * size, 0xE2A8FF,
                            alpha * 0.72f, ribbon_seed + 13, 4);
                }
            }

            int spirals = ClientConfig.effectCount(6);
            for (int spiral = 0; spiral < spirals; spiral++) {
                // Helices start 2 units after the jets, in three groups 1.3 apart.
                float delay = (spiral % 3) * 1.30f;
                float local = time - 6.0f - delay;
                float alpha = OrbMath.smootherstep(local / 3.5f)
                        * visibility;
                if (alpha <= 0.003f) {
                    continue;
                }
                int samples = ClientConfig.segments(21, 11);
                Vector3f[] helix = new Vector3f[samples];
                // Even and odd helices extend in opposite directions along the axis.
                float side = spiral % 2 == 0 ? 1f : -1f;
                for (int i = 0; i < samples; i++) {
                    float u = i / (samples - 1f);
                    float angle = phase + spiral * 2.1f + time * 0.11f + u * 3.5f;
                    float radius = (1.4f + 5.0f * u) * efficiency;
                    // Helix length along the axis reaches 27.5 at the tip, rising with a
                    // smootherstep over 7 units.
                    float longitudinal = (2.5f + u * 25.0f)
                            * OrbMath.smootherstep(local / 7f) * efficiency;
                    helix[i] = new Vector3f(center)
                            .fma(side * longitudinal, axis)
                            .fma(Mth.cos(angle) * radius, frame[0])
                            .fma(Mth.sin(angle) * radius, frame[1]);
                    helix[i].sub(center).mul(size).add(center);
                }
                WorldEnergyMesh.texturedTube(vc, pose, helix,
                        0.63f * efficiency * size, spiral % 3 == 0
                                ? 0xCE85FF : 0xFFF0FF, alpha,
                        seed + spiral * 13 + 9, tubeFaces);
            }
        });
    }

    private NuclearQuasar() {
    }
}
