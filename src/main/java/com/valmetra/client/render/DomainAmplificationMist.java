/*
 * Draws looping reddish mist puffs around one body part, submitted as one translucent emissive
 * batch. part picks the ellipse radii, vertical path and particle count, with part 3 also offset
 * to the arm centre and mapped through ArmMesh.point using bend. Each particle's phase, angle and
 * size are hashed from the seed and its index, so the cloud is the same for a given seed and age.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Camera-facing mist particles drifting around a body part. */
public final class DomainAmplificationMist {
    public static final RenderType TYPE = RenderTypes.entityTranslucentEmissive(
        ValmeTra.id("textures/effect/domain_amplification_mist.png"), false);

    public static void draw(SubmitNodeCollector collector, PoseStack stack, int part, float age,
                            float fade, int seed, HumanoidArm arm, boolean slim, float bend) {
        if (fade < 0.01f) return;
        // Inverting the current pose and transforming the origin gives the camera position in this
        // pose's local space, used to face each puff.
        Vector3f camera = new Matrix4f(stack.last().pose()).invert().transformPosition(new Vector3f());
        // ArmMesh measures in sixteenths, hence the division here and the ×16 when mapping points.
        float cx = part == 3 ? ArmMesh.centerX(arm, slim) / 16f : 0f;
        float rx = part == 0 ? 0.30f : part == 1 ? 0.30f : part == 2 ? 0.17f : slim ? 0.14f : 0.17f;
        float rz = part == 0 ? 0.30f : part == 1 ? 0.19f : 0.17f;
        // 18, 30 or 20 puffs for parts 0 to 2, 44 otherwise.
        int count = part == 0 ? 18 : part == 1 ? 30 : part == 2 ? 20 : 44;
        GojoLayers.submit(collector, stack, TYPE, 1, (pose, vc) -> {
            for (int i = 0; i < count; i++) {
                if (!ClientConfig.decorative(i)) continue;
                int h = seed + i * 97;
                // On the arm, particles past the first 20 gather around the fist.
                boolean fist = part == 3 && i >= 20;
                // life cycles 0 to 1 at 0.007 to 0.010 per age unit from a hashed phase and wraps;
                // a rate of 0.01 gives a 100-tick loop.
                float life = (age * (0.007f + 0.003f * OrbMath.hash01(h)) + OrbMath.hash01(h + 1)) % 1f;
                float angle = OrbMath.hash01(h + 2) * 3.1415927f * 2f + age * 0.012f;
                // Part 0 sinks from 0.06 to -0.53, fist puffs rise from 0.46 to 0.60, and the rest
                // fall along the limb.
                float y = part == 0 ? 0.06f - 0.59f * life
                    : part == 3 ? (fist ? 0.46f + 0.14f * life : 0.72f - 0.67f * life)
                    : 0.76f - 0.75f * life;
                float spread = 0.96f + 0.18f * (float) Math.sin(age * 0.03f + i) + 0.17f * life;
                float x = cx + (float) Math.cos(angle) * rx * spread;
                float z = (float) Math.sin(angle) * rz * spread;
                Vector3f at = part == 3 ? ArmMesh.point(new Matrix4f(), bend, x * 16f, y * 16f, z * 16f)
                    : new Vector3f(x, y, z);
                Vector3f facing = new Vector3f(camera).sub(at);
                // Guard against normalizing a zero vector when a puff sits on the camera.
                if (facing.lengthSquared() < 1.0e-6f) facing.set(0f, 0f, 1f);
                Vector3f[] basis = OrbGeometry.basis(facing.normalize());
                // sin(π·life) is 0 at both ends of the cycle, hiding the wrap; fist puffs are
                // brighter.
                float alpha = fade * (float) Math.sin(life * Math.PI) * (fist ? 0.48f : 0.35f);
                float size = (fist ? 0.12f : 0.105f) * (0.8f + 0.35f * OrbMath.hash01(h + 3))
                    * (1f + 0.35f * life);
                // Every third particle takes the accent colour.
                OrbGeometry.billboard(vc, pose, at, basis[0], basis[1], size,
                    OrbMath.argb(i % 3 == 0 ? 0x791a32 : 0x3f0818, alpha));
            }
        });
    }

    private DomainAmplificationMist() {}
}
