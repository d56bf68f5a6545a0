/*
 * Replays a copied attack locally by building the input its own frame renderer expects. `draw`
 * takes a basis from the attack direction and a fade-out value `out` covering the last 10 ticks of
 * the echo's lifetime. It also computes `contact`, the number of ticks since age 4. Most branches
 * draw into a local `GojoLayers.Buffers` under an identity pose and flush it once at the end
 * through the caller's stack. The fist branch also submits directly to the collector. `supported`
 * lists exactly the techniques the switch handles, and `draw` throws for any other.
 */
package com.valmetra.client.render;

import com.valmetra.client.ClientPunchImpact;
import com.valmetra.client.ClientSlashStorm;
import com.valmetra.progression.Technique;
import com.valmetra.yuta.CopyEchoRules;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Local replay of copied attacks, using their normal frame renderers. */
public final class CopyAttackVisuals {
    /** Whether a copied technique has an attack replay here. */
    public static boolean supported(Technique t) {
        // This list must match the cases in `draw`, because an unlisted technique reaching `draw`
        // throws.
        return switch (t) {
            case DISMANTLE, AMPLIFIED_DISMANTLE, SLASH_GRID, AMPLIFIED_SLASH_GRID, SLASH_STORM,
                    BLOOD_BEAM, BLACK_FLASH, DIVERGENT_FIST, BLUE_FISTS, BODY_REINFORCEMENT -> true;
            default -> false;
        };
    }

    public static void draw(Technique t, float age, int seed, Vec3 direction, float contactRadius,
            Vector3f cam, PoseStack stack, SubmitNodeCollector collector) {
        Vector3f dir = direction.toVector3f();
        Vector3f[] axes = OrbGeometry.basis(dir);
        Vec3 right = new Vec3(axes[0]);
        Vec3 up = new Vec3(axes[1]);
        float life = CopyEchoRules.lifetime(t);
        // `out` stays 0 until ten ticks before the end of the lifetime, then rises to 1. For
        // example, with life 30 and age 25, (25 - 20) / 10 = 0.5.
        float out = OrbMath.clamp01((age - (life - 10)) / 10);
        GojoLayers.Buffers buffers = new GojoLayers.Buffers();
        // A fresh stack's pose is identity, so geometry is built relative to the echo origin. The
        // caller's `stack` is applied only when `buffers` is flushed.
        PoseStack.Pose pose = new PoseStack().last();
        RedVisuals.Target target = buffers.target(pose);
        Vector3f at = new Vector3f();
        // Ticks since contact at age 4; the value is negative before contact.
        float contact = age - 4;

        switch (t) {
            case DISMANTLE, AMPLIFIED_DISMANTLE -> {
                // Before contact the slash sits behind the origin along `dir`, for example 1.6
                // blocks back at age 0. It closes to the origin at age 4 and stays there.
                at.fma(Math.min(0, contact) * 0.4F, dir);
                SlashRenderer.draw(buffers::getBuffer, pose, new SlashRenderer.Frame(
                        at, direction, right, t == Technique.AMPLIFIED_DISMANTLE, age + 2.0F, out,
                        Math.max(0, age * 0.4F), out > 0, false, seed), cam,
                        GojoShaders.distortion());
            }
            case SLASH_GRID, AMPLIFIED_SLASH_GRID -> {
                at.fma(Math.min(0, contact) * 0.4F, dir);
                SlashGridRenderer.draw(buffers::getBuffer, pose, new SlashGridRenderer.Frame(
                        at, direction, right, up, t == Technique.AMPLIFIED_SLASH_GRID, age + 2.0F,
                        out, 1, 1, false, age, Math.max(0, age * 0.4F), false, seed), cam,
                        GojoShaders.distortion());
            }
            case SLASH_STORM -> {
                ArrayList<ClientSlashStorm.Cut> cuts = new ArrayList<>();
                // Waves are born at ticks 4, 9, 14 and 19, with six cuts each, giving 24 cuts.
                for (int born = 4; born <= 19; born += 5) {
                    for (int i = 0; i < 6; ++i) {
                        // Each cut's axis is a cos/sin mix of the two side axes, so every cut lies
                        // across the attack direction. The angle varies with seed, index and birth
                        // tick.
                        float angle = (seed + i * 31 + born) * 2.39996F;
                        Vector3f axis = new Vector3f(axes[0]).mul((float) Math.cos(angle))
                                .fma((float) Math.sin(angle), axes[1]);
                        cuts.add(new ClientSlashStorm.Cut(0, 0, 0, axis.x, axis.y, axis.z, 2.1F,
                                born, seed + i + born));
                    }
                }
                // The storm is drawn with its pose offset by the camera vector and with the camera
                // passed as the view position. The cuts sit at a zero offset.
                PoseStack relative = new PoseStack();
                relative.translate(cam.x, cam.y, cam.z);
                // Age is split into a whole tick and its fractional part.
                SlashStormVisuals.draw(buffers::getBuffer, relative.last(), cuts, new Vec3(cam),
                        (long) age, age - (long) age);
            }
            case BLOOD_BEAM -> {
                // Fades in over ticks 0–4 and fades out over the last 5 ticks of the lifetime.
                float fade = OrbMath.smoothstep(0, 4, age)
                        * (1 - OrbMath.smoothstep(life - 5, life, age));
                // The beam starts 3 blocks behind along `dir`. Its length grows from 0.6 to 3.6
                // over the first 4 ticks.
                Vector3f origin = new Vector3f(dir).mul(-3);
                float length = OrbMath.smoothstep(0, 4, age) * 3 + 0.6F;
                BloodBeamVisuals.clot(target, origin, dir, cam, age, fade, seed, false);
                BloodBeamVisuals.jet(target, origin, dir, cam, length, age, fade, seed);
            }
            case BLACK_FLASH -> {
                // Impacts are placed `contactRadius` back along `dir` from the echo origin.
                at.fma(-contactRadius, dir);
                Vector3f[] view = OrbGeometry.basis(new Vector3f(cam));
                BlackFlashVisuals.drawImpact(target, at, dir, -1, view[0], view[1], cam, contact, seed);
            }
            case DIVERGENT_FIST -> {
                at.fma(-contactRadius, dir);
                // The divergent impact runs on a clock 10 ticks behind `age`.
                DivergentImpactVisuals.draw(target, at, cam, age - 10, seed, dir);
            }
            case BLUE_FISTS, BODY_REINFORCEMENT -> {
                at.fma(-contactRadius, dir);
                ReinforcedFistFlames.Palette pal = t == Technique.BODY_REINFORCEMENT
                        ? ReinforcedFistFlames.RED : ReinforcedFistFlames.BLUE;
                // Punch impacts bypass `buffers`. They go straight to the collector under the
                // caller's stack, with an order taken from `PunchPressureVisuals` for each render
                // type.
                RedVisuals.Target punch = (type, draw) -> GojoLayers.submit(
                        collector, stack, type, PunchPressureVisuals.order(type), draw::accept);
                ClientPunchImpact.drawOriginalImpact(punch, at, dir, cam, contact, seed, pal);
                // The small blue orb shows only while contact is in [0, 18).
                if (t == Technique.BLUE_FISTS && contact >= 0 && contact < 18) {
                    // The scale is about 0.185. The camera vector below is measured from `at` and
                    // divided by this scale, so it matches the shrunk orb space.
                    float scale = 120F / 650F;
                    PoseStack local = new PoseStack();
                    local.translate(at.x, at.y, at.z);
                    local.scale(scale, scale, scale);
                    RedVisuals.Target small = buffers.target(local.last());
                    Vector3f[] view = OrbGeometry.basis(new Vector3f(cam));
                    BlueVisuals vis = BlueVisuals.sample(contact, 0,
                            OrbMath.clamp01(contact / 4), OrbMath.clamp01((contact - 8) / 10),
                            seed, false, true);
                    BlueOrbVisuals.drawAt(small, new Vector3f(), view[0], view[1], new Vector3f(cam)
                            .sub(at).div(scale), vis, OrbMath.clamp01((contact - 8) / 10), seed, false, true, 1);
                }
            }
            // Reached only when `supported` is false.
            default -> throw new IllegalArgumentException("No original copied attack renderer: " + t);
        }
        // Flushes every buffered branch once, under the caller's stack.
        buffers.submit(collector, stack);
    }

    private CopyAttackVisuals() {}
}
