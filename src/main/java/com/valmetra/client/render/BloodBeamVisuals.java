/*
 * Draws a blood beam and a clot of blood held between two hands, and places the hands for it. hand
 * and center give the first-person arm frames and the midpoint between both fists; clot and jet
 * then build all of their geometry from spheres and from tubes swept along point lists. tube turns
 * any path with per-point radii into a shaded ring mesh. point supplies the swaying centerline
 * that the main jet, its side strands, branches and drops share, so those layers sway together.
 */
package com.valmetra.client.render;

import com.valmetra.client.anim.FirstPersonArms;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Vector3f;

public final class BloodBeamVisuals {
    /**
     * The frame is mirrored for the left arm by flipping the sign of every x component. spread
     * pulls the second vector's x inward as locked rises: locked 0 gives 0.19 and locked 1 gives
     * 0.135.
     */
    public static FirstPersonArms.Frame hand(HumanoidArm arm, float locked) {
        float side = arm == HumanoidArm.RIGHT ? 1.0f : -1.0f;
        float spread = 0.19f - 0.055f * locked;
        return FirstPersonArms.reach(new Vector3f(0.34f * side, -0.58f, -0.30f),
                new Vector3f(spread * side, -0.34f, -0.83f), new Vector3f(0.56f * side, -0.64f, -0.18f));
    }

    /**
     * Averages the two fist positions, then shifts the midpoint 0.015 down and 0.025 further along
     * -z.
     */
    public static Vector3f center(FirstPersonArms.Frame left, FirstPersonArms.Frame right, boolean slim) {
        return FirstPersonArms.fist(left, HumanoidArm.LEFT, slim)
                .add(FirstPersonArms.fist(right, HumanoidArm.RIGHT, slim)).mul(0.5f).add(0.0f, -0.015f, -0.025f);
    }

    /**
     * Returns the centerline position at distance along axis, pushed sideways on both basis
     * vectors by sine waves that travel along the beam as time grows. root ramps the sway from
     * zero at the origin to full strength at distance 0.5, so the beam leaves the hands steadily:
     * at distance 0.25 the two amplitudes are 0.009 and 0.007.
     */
    private static Vector3f point(Vector3f origin, Vector3f axis, Vector3f[] basis, float distance, float time) {
        float root = Math.min(1.0f, distance * 2.0f);
        float phase = distance * 5.2f - time * 0.65f;
        return new Vector3f(origin).fma(distance, axis)
                .fma((float) Math.sin(phase) * 0.018f * root, basis[0])
                .fma((float) Math.cos(phase * 0.8f) * 0.014f * root, basis[1]);
    }

    /**
     * Sweeps a ring of corners along path and writes one quad per ring slice per path step, so
     * path needs at least two points to draw anything, and radii must be at least as long as path.
     * The ring count is first passed through the client config.
     */
    private static void tube(VertexConsumer vc, PoseStack.Pose pose, Vector3f[] path, float[] radii,
                             int sides, int color, float alpha, float time) {
        sides = ClientConfig.segments(sides, 6);
        Vector3f[][] basis = new Vector3f[path.length][];
        // Tangents use the neighbours on both sides, and only one side at the two ends; a
        // near-zero tangent from repeated points is replaced by -z so the frame stays defined.
        for (int i = 0; i < path.length; i++) {
            Vector3f tangent = new Vector3f(path[Math.min(path.length - 1, i + 1)])
                    .sub(path[Math.max(0, i - 1)]);
            if (tangent.lengthSquared() < 1.0e-8f) tangent.set(0.0f, 0.0f, -1.0f); else tangent.normalize();
            basis[i] = OrbGeometry.basis(tangent);
        }
        // Corners c = 0..3 walk (i,j), (i,j+1), (i+1,j+1), (i+1,j). When j+1 equals sides the
        // angle is 2π, so the last quad closes onto the first corner of the ring.
        for (int i = 0; i < path.length - 1; i++) for (int j = 0; j < sides; j++) for (int c = 0; c < 4; c++) {
            int section = i + (c >= 2 ? 1 : 0), around = j + (c == 1 || c == 2 ? 1 : 0);
            Vector3f[] frame = basis[section];
            float angle = around * 3.1415927f * 2.0f / sides;
            float cosine = (float) Math.cos(angle), sine = (float) Math.sin(angle);
            // Outward ring direction built from this section's frame; it is both the vertex normal
            // and the offset direction scaled by the section radius.
            float nx = frame[0].x * cosine + frame[1].x * sine, ny = frame[0].y * cosine + frame[1].y * sine,
                    nz = frame[0].z * cosine + frame[1].z * sine;
            Vector3f center = path[section];
            float width = radii[section];
            // light favours upward-facing corners (ny) plus a band that drifts around and along
            // the tube over time. wet is a narrow highlight, a sine raised to the 12th power, that
            // adds up to 35 to red only, with red capped at 245; green and blue only scale down,
            // so every channel stays within a byte.
            float light = Math.clamp(0.25f + 0.5f * ny + 0.25f * (float) Math.cos(angle * 2.0f + section * 0.8f - time * 0.7f), 0.0f, 1.0f);
            float wet = (float) Math.pow(Math.max(0.0f, (float) Math.sin(angle * 3.0f + section * 0.55f - time * 0.8f)), 12.0);
            int r = Math.min(245, (int) (((color >> 16) & 0xff) * (0.6f + 0.4f * light) + wet * 35.0f));
            int g = (int) (((color >> 8) & 0xff) * (0.55f + 0.45f * light));
            int b = (int) ((color & 0xff) * (0.6f + 0.4f * light));
            OrbGeometry.vertex(vc, pose, center.x + nx * width, center.y + ny * width, center.z + nz * width,
                    (float) section / path.length, (float) around / sides,
                    OrbMath.argb(r << 16 | g << 8 | b, alpha), nx, ny, nz);
        }
    }

    /**
     * tense ramps over the first 20 ticks of age, and locked ramps over the last 40% of tense.
     * compact, the core radius, grows from 0.04 to 0.14 and then shrinks to 0.075 as locked
     * reaches 1, all times alpha; at age 20 it is 0.075*alpha.
     */
    public static void clot(RedVisuals.Target target, Vector3f center, Vector3f axis, Vector3f camera,
                            float age, float alpha, int seed, boolean meleeView) {
        float tense = OrbMath.smoothstep(0.0f, 20.0f, age), locked = OrbMath.smoothstep(0.6f, 1.0f, tense);
        float compact = (0.04f + 0.1f * OrbMath.smoothstep(0.0f, 0.6f, tense) - 0.065f * locked) * alpha;
        Vector3f[] basis = OrbGeometry.basis(axis);
        target.draw(RenderTypes.entityTranslucent(BlueSphereLayer.WHITE), (pose, vc) -> {
            OrbGeometry.sphere(vc, pose, center.x, center.y, center.z, compact, 14, 24, camera,
                    0x94050B, alpha, latitude -> 1.0f, age * 0.015f, 0.1f);
            // Twelve beads sit on a squashed shell around the core, each index turned by a fixed
            // angle step that drifts with age. Height along axis comes from a seeded hash in
            // [-0.8, 0.8], and radius sqrt(1-y²) keeps each bead on the shell; every fourth bead
            // gets the brighter tint.
            for (int i = 0; i < 12; i++) if (ClientConfig.decorative(i)) {
                float angle = i * 2.39996f + age * 0.04f, y = -0.8f + 1.6f * OrbMath.hash01(i * 29 + seed);
                float radius = (float) Math.sqrt(1.0f - y * y) * compact * 0.75f;
                Vector3f gel = new Vector3f(center).fma((float) Math.cos(angle) * radius, basis[0])
                        .fma((float) Math.sin(angle) * radius, basis[1]).fma(y * compact, axis);
                int tint = (i % 4 == 0) ? 0xD51C21 : 0x670207;
                OrbGeometry.sphere(vc, pose, gel.x, gel.y, gel.z, compact * (0.2f + 0.13f * OrbMath.hash01(i * 71)),
                        7, 10, camera, tint, alpha, latitude -> 1.0f, 0.0f, 0.0f);
            }
            // Ten strands spiral out from the core surface: across the 18 points the radius gains
            // up to extension while the angle turns 1.7 rad, the basis[1] side is flattened to
            // 72%, and even strands rise while odd ones sag with step squared. extension is
            // shorter in melee view and loses up to 55% when locked; width falls to zero at the
            // tip as (1-step)².
            for (int i = 0; i < 10; i++) if (ClientConfig.decorative(i)) {
                Vector3f[] strand = new Vector3f[18];
                float[] width = new float[strand.length];
                float around = i * 2.39996f;
                float extension = (meleeView ? 0.29f : 0.39f) * (1.0f - 0.55f * locked);
                for (int j = 0; j < strand.length; j++) {
                    float step = j / (float) (strand.length - 1);
                    float angle = around + step * 1.7f + (float) Math.sin(age * 0.07f + i) * 0.2f;
                    float radius = compact + step * extension;
                    strand[j] = new Vector3f(center).fma((float) Math.cos(angle) * radius, basis[0])
                            .fma((float) Math.sin(angle) * radius * 0.72f, basis[1])
                            .fma((float) Math.sin(step * 3.0f + i) * step * 0.12f, axis)
                            .add(0.0f, step * step * (i % 2 == 0 ? 0.10f : -0.09f), 0.0f);
                    width[j] = (0.014f + 0.006f * (float) Math.sin(step * 9.0f - age * 0.35f + i)) *
                            alpha * (1.0f - step) * (1.0f - step);
                }
                tube(vc, pose, strand, width, 7, i % 3 == 0 ? 0xD5191E : 0x79030A, alpha * 0.95f, age);
            }
        });
    }

    /**
     * Nothing is drawn when reach is under 0.01. Otherwise one translucent batch holds, in order,
     * the main column, a spear tip, three side strands, four branches and 24 drops.
     */
    public static void jet(RedVisuals.Target target, Vector3f origin, Vector3f axis, Vector3f camera,
                           float reach, float age, float alpha, int seed) {
        if (reach < 0.01f) return;
        Vector3f[] basis = OrbGeometry.basis(axis);
        target.draw(RenderTypes.entityTranslucent(BlueSphereLayer.WHITE), (pose, vc) -> {
            int steps = ClientConfig.segments(40, 20);
            Vector3f[] line = new Vector3f[steps];
            float[] width = new float[steps];
            // Column width is 0.11*alpha times a factor that two travelling waves keep between 0.7
            // and 1.0.
            for (int i = 0; i < steps; i++) {
                float distance = reach * i / (steps - 1);
                line[i] = point(origin, axis, basis, distance, age);
                width[i] = 0.11f * alpha * (0.85f + 0.1f * (float) Math.sin(distance * 12.0f - age * 0.9f) +
                        0.05f * (float) Math.sin(distance * 27.0f - age * 1.7f));
            }
            tube(vc, pose, line, width, 12, 0xB10A12, alpha * 0.97f, age);
            // The spear is a straight cone over the last stretch of the beam, of length min(0.8,
            // 0.22*reach), and it has none of the centerline sway. With reach 2 it spans distance
            // 1.56 to 2.0 and tapers from 0.213*alpha to 0.003*alpha.
            float point = Math.min(0.8f, reach * 0.22f);
            Vector3f[] spear = new Vector3f[9];
            float[] spearWidth = new float[9];
            for (int i = 0; i < spear.length; i++) {
                float step = i / 8.0f;
                spear[i] = new Vector3f(origin).fma(reach - point + point * step, axis);
                spearWidth[i] = (0.21f * (1.0f - step) + 0.003f) * alpha;
            }
            tube(vc, pose, spear, spearWidth, 8, 0xE2242F, alpha, age);
            // Three strands circle the swaying centerline 0.1 away, 2.0944 rad apart, with a small
            // angle wobble. They overwrite line and width in place, which only works because the
            // main column has already been emitted from those arrays.
            for (int i = 0; i < 3; i++) if (ClientConfig.decorative(i)) {
                for (int j = 0; j < steps; j++) {
                    float distance = reach * j / (steps - 1);
                    float angle = i * 2.0944f + 0.15f * (float) Math.sin(distance * 3.0f - age * 0.2f);
                    line[j] = point(origin, axis, basis, distance, age).fma((float) Math.cos(angle) * 0.1f, basis[0])
                            .fma((float) Math.sin(angle) * 0.1f, basis[1]);
                    width[j] = (0.006f + 0.007f * OrbMath.smoothstep(-0.5f, 1.0f,
                            (float) Math.sin(distance * 7.0f - age * 1.1f + i))) * alpha;
                }
                tube(vc, pose, line, width, 6, i % 2 == 0 ? 0xEC2229 : 0x730207, alpha * 0.85f, age);
            }
            // Each branch starts at a seeded fraction between 0.12 and 0.84 of reach and runs up
            // to 0.65 further along the beam, clamped to reach. It bulges sideways by
            // sin(step*2.3) times a hashed 0.14 to 0.39, sags by 0.1*step² toward its tip, and
            // tapers to zero width.
            for (int i = 0; i < 4; i++) if (ClientConfig.decorative(i)) {
                float anchor = reach * (0.12f + 0.72f * OrbMath.hash01(i * 83 + seed));
                float around = i * 2.39996f + age * 0.025f;
                Vector3f[] branch = new Vector3f[14];
                float[] branchWidth = new float[14];
                for (int j = 0; j < branch.length; j++) {
                    float step = j / 13.0f, bend = (float) Math.sin(step * 2.3f) * (0.14f + 0.25f * OrbMath.hash01(i * 17));
                    float angle = around + step * 0.4f;
                    branch[j] = point(origin, axis, basis, Math.min(reach, anchor + step * 0.65f), age)
                            .fma((float) Math.cos(angle) * bend, basis[0])
                            .fma((float) Math.sin(angle) * bend, basis[1])
                            .add(0.0f, -step * step * 0.10f, 0.0f);
                    branchWidth[j] = 0.022f * alpha * (1.0f - step) * (1.0f - step);
                }
                tube(vc, pose, branch, branchWidth, 7, i % 3 == 0 ? 0xDC1620 : 0x710208, alpha * 0.9f, age);
            }
            // Each drop cycles life from 0 to 1 at 0.055 per tick from a seeded offset, and
            // separately slides along the beam at 0.065 of reach per tick, wrapping back to the
            // start. As life grows the drop spreads from the beam by up to 0.4 and 0.28 and falls
            // by 0.6*life²; its size and alpha reach zero at life 1, so the life wrap shows no
            // jump.
            for (int i = 0; i < 24; i++) if (ClientConfig.decorative(i)) {
                float life = (age * 0.055f + OrbMath.hash01(i * 31 + seed)) % 1.0f;
                float distance = (OrbMath.hash01(i * 67) + age * 0.065f) % 1.0f;
                float angle = i * 2.39996f;
                Vector3f drop = point(origin, axis, basis, reach * distance, age)
                        .fma((float) Math.cos(angle) * (0.08f + life * 0.32f), basis[0])
                        .fma((float) Math.sin(angle) * (0.08f + life * 0.20f), basis[1])
                        .add(0.0f, -life * life * 0.6f, 0.0f);
                OrbGeometry.sphere(vc, pose, drop.x, drop.y, drop.z,
                        (0.02f + 0.016f * OrbMath.hash01(i * 83)) * (1.0f - life) * alpha, 5, 7, camera,
                        i % 4 == 0 ? 0xD7191B : 0x79040A, alpha * (1.0f - life),
                        latitude -> 1.0f, 0.0f, 0.0f);
            }
        });
    }

    private BloodBeamVisuals() {}
}
