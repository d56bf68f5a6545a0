/*
 * Draws the water beam of a firing elephant entity and spawns matching particles on the client.
 * fade turns a beam age in ticks into an opacity that ramps in and then out. draw builds eight
 * spiralling strands between two supplied points and submits them as translucent tubes through
 * GojoLayers. tick runs after each client tick, scans the rendered entities and scatters splash
 * and bubble particles along each nearby firing elephant's beam and at its far end; draw and tick
 * share no state.
 */
package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.valmetra.entity.MaxElephantEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3f;

/**
 * Client-only visuals for the elephant's water beam: the fade curve, the strand mesh
 * and the foam/spray particles.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ElephantWaterVisuals {
    private ElephantWaterVisuals() {
    }

    /**
     * Ramps in over OrbMath.smoothstep between ages 8 and 13 and out between 102 and 108; the age
     * < 8 test forces exactly zero before the ramp starts, whatever smoothstep returns there.
     */
    public static float fade(float age) {
        float in = OrbMath.smoothstep(8f, 13f, age);
        float out = 1f - OrbMath.smoothstep(102f, 108f, age);
        return age < 8f ? 0f : in * out;
    }

    public static void draw(SubmitNodeCollector collector, PoseStack pose,
                            Vec3 origin, Vec3 end, float age, float alpha) {
        // Skips beams too faint to see and beams of near-zero length; the length check also keeps
        // normalize away from a zero vector.
        if (alpha < 0.002 || origin.distanceToSqr(end) < 1.0E-3) {
            return;
        }
        Vector3f start = origin.toVector3f();
        Vector3f axisVector = end.subtract(origin).toVector3f();
        // Only the direction is normalized; axisVector keeps its full length so progress 0..1
        // spans exactly origin to end.
        Vector3f axis = new Vector3f(axisVector).normalize();
        Vector3f[] side = OrbGeometry.basis(axis);
        GojoLayers.submit(collector, pose, RenderTypes.entityTranslucent(BlueSphereLayer.WHITE), 1,
                (entry, vc) -> {
            // Strand 0 is the straight core with radius 0, strands 1 and 2 are inner spirals at
            // 0.55 of the radius, and strands 3 to 7 form the outer spray.
            final int strands = 8;
            final int segs = 30;
            for (int strand = 0; strand < strands; strand++) {
                Vector3f[] points = new Vector3f[segs];
                for (int i = 0; i < segs; i++) {
                    float progress = (float) i / (segs - 1);
                    // 23 radians of twist over the whole length (about 3.7 turns), scrolling 0.65
                    // radians per tick, with each strand offset by the golden angle so the strands
                    // spread without lining up.
                    float rotation = progress * 23f - age * 0.65f + strand * 2.399963f;
                    // Radius widens from 0.07 at the origin to 0.44 at the end; strand 1 at
                    // progress 1 gets 0.44 * 0.55 = 0.242.
                    float radius = strand == 0 ? 0f
                            : (0.07f + progress * 0.37f) * (strand < 3 ? 0.55f : 1f);
                    points[i] = new Vector3f(start)
                            .fma(progress, axisVector)
                            .fma((float) Math.cos(rotation) * radius, side[0])
                            .fma((float) Math.sin(rotation) * radius, side[1]);
                }
                // Width is multiplied by alpha as well as passed alpha, so the beam thins as well
                // as fades.
                float local = strand == 0 ? 0.40f : strand < 3 ? 0.26f : 0.065f;
                float localAlpha = alpha * (strand == 0 ? 0.82f : strand < 3 ? 0.40f : 0.85f);
                WorldEnergyMesh.tube(vc, entry, points, local * alpha,
                        strand == 0 ? 0x428fc5 : strand < 3 ? 0x83c7ea : 0xe5faff,
                        localAlpha);
            }
        });
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // No particles without a level and player, or while the game is paused.
        if (mc.level == null || mc.isPaused() || mc.player == null) {
            return;
        }
        for (Entity entity : mc.level.entitiesForRendering()) {
            // Only firing elephants closer than 96 blocks (squared distance 9216) qualify, and
            // only on even tickCount values, which halves the spawn rate.
            if (!(entity instanceof MaxElephantEntity elephant) || !elephant.firing()
                    || elephant.distanceToSqr(mc.player) >= 96 * 96
                    || elephant.tickCount % 2 != 0) {
                continue;
            }
            // Foam and spray along the beam, using the same interpolated values as the beam rendering.
            Vec3 origin = elephant.trunkOrigin(1f);
            Vec3 forward = elephant.visualDirection(1f);
            float length = elephant.visualLength(1f);
            // At least two particles per pass, whatever the config returns.
            int count = Math.max(2, ClientConfig.effectCount(7));
            for (int i = 0; i < count; i++) {
                // Each particle lands at a random fraction of the beam, jittered up to ±0.275 on
                // each axis, drifting along the beam's horizontal direction with a small upward
                // push.
                double progress = elephant.getRandom().nextDouble();
                Vec3 point = origin.add(forward.scale(length * progress));
                // Every third particle (i = 0, 3, 6) is a bubble pop, the rest are splashes.
                mc.level.addParticle(i % 3 == 0 ? ParticleTypes.BUBBLE_POP : ParticleTypes.SPLASH,
                        point.x + (elephant.getRandom().nextDouble() - 0.5) * 0.55,
                        point.y + (elephant.getRandom().nextDouble() - 0.5) * 0.55,
                        point.z + (elephant.getRandom().nextDouble() - 0.5) * 0.55,
                        forward.x * 0.30, 0.08, forward.z * 0.30);
            }
            // The far end of the beam, at full length; three splashes there get random sideways
            // speed up to ±0.25 and upward speed 0.10 to 0.30.
            Vec3 muzzle = origin.add(forward.scale(length));
            for (int i = 0; i < 3; i++) {
                mc.level.addParticle(ParticleTypes.SPLASH, muzzle.x, muzzle.y, muzzle.z,
                        (elephant.getRandom().nextDouble() - 0.5) * 0.5,
                        0.10 + elephant.getRandom().nextDouble() * 0.20,
                        (elephant.getRandom().nextDouble() - 0.5) * 0.5);
            }
        }
    }
}
