/*
 * Draws animated flame ribbons and a flame-card aura around one body part, in that part's local
 * pose space. draw only turns a red/blue flag into a tint for drawColored, which stops early when
 * visuals are off, fade is tiny or the part is the torso, and hands arms to ReinforcedFistFlames.
 * For the other parts it seeds each flame from a hash so the shapes stay stable from frame to
 * frame, moves them with age, and sends the geometry through GojoLayers. aura then adds a flame
 * card that shares the local camera position worked out in drawColored.
 */
package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Reinforcement flames around reinforced limbs.
 */
public final class BodyEnergyFlames {
    public static void draw(SubmitNodeCollector collector, PoseStack pose, int kind, float age, float fade,
                            boolean red, int seed, HumanoidArm arm, boolean slim, float armBend) {
        // The flag picks one of two fixed tints, the same two that BodyEnergyParticles.draw uses.
        drawColored(collector, pose, kind, age, fade, red ? 0xFF385C : 0x46B9FF, seed, arm, slim, armBend);
    }

    public static void drawColored(SubmitNodeCollector collector, PoseStack pose, int kind, float age, float fade,
                                   int tint, int seed, HumanoidArm arm, boolean slim, float armBend) {
        // With reinforcement visuals turned off, the fist trails are cleared as well, so no trail
        // is left behind when the effect is switched back on.
        if (!ClientConfig.reinforcementVisuals()) {
            ReinforcedFistFlames.clearTrails();
            return;
        }
        // A fade below 0.01 would be almost invisible, so nothing is drawn; the torso never gets
        // ribbons or an aura from this method.
        if (fade < 0.01f || kind == BodyEnergyParticles.BODY) return;
        boolean hand = kind == BodyEnergyParticles.ARM;
        if (hand) {
            // Arms are drawn only by ReinforcedFistFlames, so none of the ribbon code below runs
            // for them.
            ReinforcedFistFlames.draw(collector, pose, age, fade, tint, seed, arm, slim, armBend);
            return;
        }
        float armCenter = hand ? ArmMesh.centerX(arm, slim) / 16f : 0f;
        // rx and rz are the radii of the ellipse that the flame bases sit on: 0.27 by 0.27 for the
        // head and 0.14 by 0.14 for legs.
        float rx = kind == BodyEnergyParticles.HEAD ? 0.27f : kind == BodyEnergyParticles.BODY
                ? 0.27f : kind == BodyEnergyParticles.LEG ? 0.14f : (slim ? 0.11f : 0.14f);
        float rz = kind == BodyEnergyParticles.HEAD ? 0.27f : kind == BodyEnergyParticles.BODY ? 0.16f : 0.14f;
        // Four flames for the head and five for each leg.
        int count = kind == BodyEnergyParticles.ARM ? 20 : kind == BodyEnergyParticles.BODY ? 9 : kind == BodyEnergyParticles.HEAD ? 4 : 5;
        // Inverting the part's pose matrix and transforming the origin gives the camera position
        // in the part's local space, which the ribbons need to face the viewer.
        Vector3f camera = new Matrix4f(pose.last().pose()).invert().transformPosition(new Vector3f());
        GojoLayers.submit(collector, pose, GojoShaders.bodyFlame(), ((p, vc) -> {
            for (int i = 0; i < count; i++) {
                // Each flame reads hashes h through h+5, so seed and index together give every
                // flame its own stable speed, phase, angle, height, length and texture offset.
                int h = seed * 7 + i * 97;
                boolean fist = kind == BodyEnergyParticles.ARM && i >= 5;
                float speed = 0.016f + OrbMath.hash01(h) * 0.009f;
                // speed ranges from 0.016 to 0.025 per tick, so one life cycle lasts about 40 to
                // 62 ticks; the hash offset keeps the flames out of step with each other.
                float cycle = (age * speed + OrbMath.hash01(h + 1)) % 1f;
                // Opacity rises over the first 17% of the cycle and falls over the last third.
                float cycleFade = OrbMath.smoothstep(0.00f, 0.17f, cycle) * (1f - OrbMath.smoothstep(0.67f, 1.00f, cycle));
                // The base angle is random around the part and drifts at 0.013 radians per tick.
                float angle = OrbMath.hash01(h + 2) * 3.1415927f * 2f + age * 0.013f;
                // Head flames start between -0.10 and -0.40; leg flames start between 0.12 and
                // 0.62.
                float y = kind == BodyEnergyParticles.HEAD
                        ? -0.10f - OrbMath.hash01(h + 3) * 0.30f
                        : kind == BodyEnergyParticles.ARM
                        ? (fist ? 0.49f + OrbMath.hash01(h + 3) * 0.12f : 0.15f + OrbMath.hash01(h + 3) * 0.45f)
                        : 0.12f + OrbMath.hash01(h + 3) * 0.50f;
                float flameLen = (fist ? 0.13f : kind == BodyEnergyParticles.ARM ? 0.085f : 0.075f)
                        + OrbMath.hash01(h + 4) * (fist ? 0.08f : 0.045f);
                float width = fist ? 0.075f : kind == BodyEnergyParticles.ARM ? 0.043f : 0.039f;
                // Head flames are 72% as long and 75% as wide as leg flames.
                if (kind == BodyEnergyParticles.HEAD) { flameLen *= 0.72f; width *= 0.75f; }
                float a = fade * cycleFade * (fist ? 0.66f : kind == BodyEnergyParticles.ARM ? 0.28f : 0.26f);
                // Flames that are almost transparent are skipped so no empty geometry is emitted.
                if (a < 0.005f) continue;
                Vector3f[] pts = new Vector3f[18];
                float[] widths = new float[18];
                int[] colors = new int[18];
                for (int seg = 0; seg < pts.length; seg++) {
                    // t runs from 0 at the base to 1 at the tip, in 17 equal steps over 18 points.
                    float t = seg / (float) (pts.length - 1);
                    // Because of the t*(1-t) factor the wave is zero at both ends and largest in
                    // the middle, at a quarter of flameLen*0.65.
                    float wave = (float) Math.sin(t * 8f - age * 0.19f + i) * t * (1f - t) * flameLen * 0.65f;
                    // The flame leans further out from the surface toward its tip, and breathe
                    // scales that lean between 0.70 and 1.00 over time.
                    float sideDist = 0.025f + flameLen * 0.48f * t;
                    float breathe = 0.85f + 0.15f * (float) Math.sin(age * 0.07f + i);
                    sideDist *= breathe;
                    // The point lies on the enlarged ellipse at angle, and the wave pushes it
                    // sideways along the tangent.
                    float px = armCenter + (float) Math.cos(angle) * (rx + sideDist) + (float) Math.sin(angle) * wave;
                    float pz = (float) Math.sin(angle) * (rz + sideDist) - (float) Math.cos(angle) * wave;
                    // Each flame grows toward negative y from its base, by flameLen at the tip.
                    float py = y - flameLen * t;
                    pts[seg] = kind == BodyEnergyParticles.ARM
                            ? ArmMesh.point(new Matrix4f(), armBend, px * 16f, py * 16f, pz * 16f)
                            : new Vector3f(px, py, pz);
                    // Width bulges near the middle and shrinks to zero at the tip.
                    widths[seg] = width * (0.65f + 0.35f * (float) Math.sin(t * Math.PI)) * (1f - t);
                    // Alpha rises over the first 10% of the ribbon and fades out over its last
                    // 35%.
                    colors[seg] = OrbMath.argb(tint, a * OrbMath.smoothstep(0f, 0.10f, t)
                            * (1f - OrbMath.smoothstep(0.65f, 1f, t)));
                }
                int ribbonSegments = pts.length;
                OrbGeometry.ribbon(vc, p, pts, widths, colors, ribbonSegments, camera, 7f,
                        OrbMath.hash01(h + 5) * 4f, true);
            }
        }));
        // The aura is drawn after the ribbons and reuses their local camera position.
        aura(collector, pose, kind, age, fade, tint, seed, camera);
        if (hand) {
            Vector3f fistAnchor = ArmMesh.point(new Matrix4f(), armBend, armCenter * 16f, 8.5f, 0f);
            Vector3f toCam = new Vector3f(camera).sub(fistAnchor);
            if (toCam.lengthSquared() < 1e-6f) toCam.set(0f, 0f, 1f);
            toCam.normalize();
            Vector3f[] basis = OrbGeometry.basis(toCam);
            float glowSize = 0.2f * (0.93f + 0.07f * (float) Math.sin(age * 0.13f + seed));
            int glowColor = OrbMath.argb(tint, fade * 0.13f);
            GojoLayers.submit(collector, pose, GojoShaders.glow(), ((p, vc) ->
                    OrbGeometry.billboard(vc, p, fistAnchor, basis[0], basis[1], glowSize, glowColor)));
        }
    }

    private static void aura(SubmitNodeCollector collector, PoseStack pose, int kind, float age, float fade,
                             int tint, int seed, Vector3f camera) {
        ReinforcedFistFlames.Palette palette = ReinforcedFistFlames.palette(tint);
        // The camera's up direction, expressed in the part's local space, keeps the flame card
        // upright.
        Vector3f up = new Matrix4f(pose.last().pose())
                .invert()
                .transformDirection(new Vector3f(0f, 1f, 0f))
                .normalize();
        boolean head = kind == BodyEnergyParticles.HEAD;
        boolean body = kind == BodyEnergyParticles.BODY;
        // The head card sits at -0.22 with size 0.74 and alpha 0.20; leg cards sit at 0.56 with
        // size 1.02 and alpha 0.25.
        Vector3f anchor = new Vector3f(0f, head ? -0.22f : body ? 0.46f : 0.56f, 0f);
        float size = (head ? 0.74f : body ? 1.75f : 1.02f) * 1f;
        float alpha = Math.min(1f, fade) * (head ? 0.20f : body ? 0.0f : 0.25f) * 1f;
        // The animation frame advances 0.6 per tick and is offset by 0 to 15 frames from the seed,
        // so parts do not animate in sync.
        int frame = (int) Math.floor(age * 0.60f) + Math.floorMod(seed * 5, 16);
        GojoLayers.submit(collector, pose, GojoShaders.fistFire(), ((p, vc) -> {
            // Even seeds mirror the card; the last argument is a small sine sway of at most 0.05.
            ReinforcedFistFlames.flameCard(vc, p, anchor, camera, up, size, -0.22f, frame, false, seed % 2 == 0,
                    OrbMath.argb(palette.main(), alpha), 0.05f * (float) Math.sin(age * 0.09f + seed));
            if (body) {
                ReinforcedFistFlames.flameCard(vc, p, new Vector3f(0f, 0.30f, 0f), camera, up, 0.80f, 0.20f,
                        frame + 7, true, seed % 2 != 0, OrbMath.argb(palette.main(), alpha * 0.22f),
                        -0.04f * (float) Math.sin(age * 0.10f + seed));
            }
        }));
    }

    private BodyEnergyFlames() {}
}
