/*
 * Renders the Red burst entity through AzureLib, configured with InfinityRippleRenderer.MODEL and
 * BlueSphereLayer.WHITE, with shadow radius 0 and LOD disabled. The blast itself comes from a
 * custom layer. Each frame the layer computes the camera offset from the burst centre and passes
 * it, along with the camera axes, age plus partial tick, lifetime, amplified flag and entity id,
 * to RedTechniqueVisuals. The vertices are collected in GojoLayers buffers and submitted together.
 * drawBurst builds a detonation from one progress value p: warp cards, glow spheres, flares,
 * shockwave rings, a floor ring, seeded rays and beams, all sized from sideMul.
 */
package com.valmetra.client.render;

import com.valmetra.entity.RedBurstEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;
import java.util.function.Function;

import mod.azure.azurelib.model.AzBone;
import mod.azure.azurelib.render.AzRendererPipelineContext;
import mod.azure.azurelib.render.entity.AzEntityRenderer;
import mod.azure.azurelib.render.entity.AzEntityRendererConfig;
import mod.azure.azurelib.render.layer.AzRenderLayer;
import mod.azure.azurelib.render.lod.AzLodConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Renderer for the Red burst on the InfinityRipple model: {@link BurstLayer} draws the blast.
 * Shadows and LOD are disabled.
 */
public class RedBurstRenderer extends AzEntityRenderer<RedBurstEntity> {
    public RedBurstRenderer(EntityRendererProvider.Context context) {
        super(AzEntityRendererConfig.builder(InfinityRippleRenderer.MODEL, BlueSphereLayer.WHITE)
                .addRenderLayer(new BurstLayer())
                .setShadowRadius(0.0F)
                .withLodConfig(AzLodConfig.DISABLED)
                .build(), context);
    }

    @Override
    protected AABB getBoundingBoxForCulling(RedBurstEntity entity) {
        // The amplified blast reaches farther, so its culling box grows by 16 blocks per side
        // instead of 8.
        return entity.getBoundingBox().inflate(entity.isAmplified() ? 16.0D : 8.0D);
    }

    private static final class BurstLayer implements AzRenderLayer<UUID, RedBurstEntity> {
        /**
         * Both hooks are empty, so all drawing happens once per frame in render.
         */
        @Override public void preRender(AzRendererPipelineContext<UUID, RedBurstEntity> c) {}
        @Override public void renderForBone(AzRendererPipelineContext<UUID, RedBurstEntity> c, AzBone b) {}

        @Override
        public void render(AzRendererPipelineContext<UUID, RedBurstEntity> context) {
            RedBurstEntity burst = context.animatable();
            float pt = context.partialTick();
            Camera cam = Minecraft.getInstance().gameRenderer.mainCamera();
            Vec3 cc = cam.position();
            Vec3 center = burst.getPosition(pt);
            // Camera minus centre gives the view offset in burst-local space, which the sphere
            // calls use for view-dependent shading.
            Vector3f rel = new Vector3f((float) (cc.x - center.x), (float) (cc.y - center.y),
                    (float) (cc.z - center.z));
            // Collect into GojoLayers buffers, then submit them together.
            GojoLayers.Buffers layers = new GojoLayers.Buffers();
            RedTechniqueVisuals.impact(layers.target(context.poseStack().last()), rel, cam.leftVector(),
                    cam.upVector(), burst.tickCount + pt, burst.getLifetime(), burst.isAmplified(), burst.getId());
            layers.submit(context.multiBufferSource());
        }
    }

    /**
     * Draws one Red detonation around the pose origin: optional screen warp, glow spheres, flares,
     * shockwave rings, rays and beams, all fading out over {@code lifetime} ticks.
     */
    public static void drawBurst(Function<RenderType, VertexConsumer> buffers,
                                  PoseStack.Pose pose, Vector3f rel, Vector3fc viewLeft, Vector3fc viewUp,
                                  float uw, int lifetime, boolean amplified, int seedBase) {
        // p is the fraction of lifetime elapsed, so drawing stops once the age reaches the
        // lifetime.
        float p = OrbMath.clamp01(uw / lifetime);
        if (p >= 1f) return;
        float sideMul = amplified ? 6.2999997f : 3.6f;
        // k rescales widths relative to the normal size: 1 for a normal blast and 6.2999997 / 3.6
        // = 1.75 for an amplified one.
        float k = sideMul / 3.6f;
        Vector3f zero = new Vector3f();
        float front = OrbMath.easeOutCubic(p);
        // For example, at p = 0.5 the fade is 0.5^1.5, about 0.354; it reaches 0 at the end.
        float fade = (float) Math.pow(1f - p, 1.5f);

        // Screen warp first, when distortion is enabled.
        if (GojoShaders.distortion()) {
            float ease = front;
            // The ring card grows from 0.25 to 1.2 times sideMul as ease goes from 0 to 1. Its
            // size is divided by 0.8 before it is passed on.
            float ring = sideMul * (0.25f + 0.95f * ease);
            float ringPulse = (float) Math.pow(1f - p, 0.8f);
            OrbGeometry.card(buffers.apply(GojoShaders.ring()), pose, zero, viewLeft, viewUp,
                    ring / 0.8f, GojoShaders.warp(1f, 0.15f, 0.8f, ringPulse));
            // The lens warp only covers the first 35% of the life; its strength falls linearly
            // from 1 at p = 0 to 0 at p = 0.35.
            if (p < 0.35f) {
                OrbGeometry.card(buffers.apply(GojoShaders.lens()), pose, zero, viewLeft, viewUp,
                        sideMul * (0.4f + 0.9f * ease), GojoShaders.warp(0.9f, 0f, 0.5f, 1f - p / 0.35f));
            }
        }

        VertexConsumer sphere = buffers.apply(GojoShaders.sphere(BlueSphereLayer.WHITE));
        if (amplified) {
            // Multiplying p by 1.1 makes the outer halo finish expanding at about p = 0.91, before
            // the blast ends.
            float expand = sideMul * 1.7f * OrbMath.easeOutCubic(Math.min(1f, p * 1.1f));
            OrbGeometry.sphere(sphere, pose, 0, 0, 0, expand, 24, 40, rel, 0xFFD8D0, 0.36f * (float) Math.pow(1f - p, 1.3f),
                    fr -> 0.35f + 0.65f * (float) Math.pow(OrbMath.edge(fr), 2.0), 0, 0);
        }
        // The detonation: red mantle, redder core.
        OrbGeometry.sphere(sphere, pose, 0, 0, 0, sideMul * front, 24, 40, rel, 0xFF6A50,
                0.6f * fade * fade, fr -> (float) Math.pow(OrbMath.edge(fr), 4.0), 0, 0);
        // The core grows 3.5 times faster than p, so it reaches full size at about p = 0.29.
        float coreP = OrbMath.easeOutCubic(Math.min(1f, p * 3.5f));
        OrbGeometry.sphere(sphere, pose, 0, 0, 0, sideMul * 0.34f * coreP, 20, 36, rel, 0xFF4A30,
                0.9f * (float) Math.pow(1f - p, 1.6f), fr -> (float) Math.pow(1f - OrbMath.edge(fr), 0.5), 0, 0);

        VertexConsumer core = buffers.apply(RedVisuals.type(BlueSphereLayer.CORE));
        // The white-hot centre shrinks linearly with (1 - p), and its alpha falls to 0 by p = 0.4.
        OrbGeometry.sphere(core, pose, 0, 0, 0, sideMul * 0.15f * (1f - p), 14, 24, rel, 0xFFF4F0,
                Math.max(0f, 1f - p * 2.5f), fr -> 1f - OrbMath.smoothstep(0.6f, 1f, OrbMath.edge(fr)), 0, 0);

        VertexConsumer flare = buffers.apply(RedVisuals.type(BlueSphereLayer.FLARE));
        float flash = 1f - OrbMath.smoothstep(0f, 0.22f, p);
        // p * 4 moves the flash colour from white toward red over the first quarter of the life.
        int flashColor = OrbMath.mixRgb(0xFFFFFF, 0xFF4A3A, p * 4.0f);
        OrbGeometry.billboard(flare, pose, zero, viewLeft, viewUp,
                sideMul * (0.6f + 0.6f * OrbMath.easeOutCubic(Math.min(1f, p * 5f))),
                OrbMath.argb(flashColor, 0.95f * flash));
        if (amplified) {
            OrbGeometry.billboard(flare, pose, zero, viewLeft, viewUp, sideMul * 3.0f,
                    OrbMath.argb(0xFFE6E0, 0.5f * (1f - OrbMath.smoothstep(0f, 0.35f, p))));
        }
        OrbGeometry.billboard(flare, pose, zero, viewLeft, viewUp, sideMul * 1.2f,
                OrbMath.argb(0xFF3020, 0.35f * fade));

        // Shockwave rings, camera-facing, each slightly delayed.
        VertexConsumer line = buffers.apply(RedVisuals.type(BlueSphereLayer.LINE));
        for (int i = 0; i < 3; i++) {
            // Ring i starts 0.06 * i later. ep rescales the rest of the life to 0..1, so ring 2
            // begins at p = 0.12 and is halfway at p = 0.56.
            float delay = i * 0.06f;
            float ep = OrbMath.clamp01((p - delay) / (1f - delay));
            if (ep <= 0f) continue;
            float radius = sideMul * 1.15f * OrbMath.easeOutCubic(ep);
            // Each ring thins from 0.2 * k at its start to 0.02 * k at its end.
            float width = (0.18f * (1f - ep) + 0.02f) * k;
            float pulse = 0.7f * (float) Math.pow(1f - ep, 1.5);
            OrbGeometry.ring(line, pose, zero, viewLeft, viewUp, radius, width, 72,
                    OrbMath.argb(i == 0 ? 0xFFE6E0 : 0xFF3A28, pulse), 0.04f * k * (1f - ep), 6f, uw * 0.4f + i);
        }

        // Flat ground shockwave below the center.
        Vector3f floorLeft = new Vector3f(1, 0, 0), floorUp = new Vector3f(0, 0, 1);
        // The floor ring lies in the XZ plane, 0.4 blocks below the centre, using fixed axes
        // instead of the camera's.
        Vector3f floorCore = new Vector3f(0f, -0.4f, 0f);
        OrbGeometry.ring(line, pose, floorCore, floorLeft, floorUp,
                sideMul * 1.5f * front, 0.35f * k * (1f - p) + 0.03f, 96,
                OrbMath.argb(0xFF5A40, 0.45f * fade), 0.06f * k, 7f, uw);

        // Rays in seeded random directions, fading from near-white to red.
        int rayCount = amplified ? 28 : 18;
        float reach = OrbMath.easeOutCubic(Math.min(1f, p * 1.4f));
        // The multiplier spreads neighbouring entity ids far apart. Each ray then takes three
        // consecutive hashes for x, y and z.
        int seed = seedBase * 7919;
        for (int i = 0; i < rayCount; i++) {
            Vector3f dir = new Vector3f(
                    OrbMath.hash01(seed + i * 3) * 2f - 1f,
                    OrbMath.hash01(seed + i * 3 + 1) * 2f - 1f,
                    OrbMath.hash01(seed + i * 3 + 2) * 2f - 1f);
            // Skips an almost-zero direction before normalizing it, since it has no usable
            // direction.
            if (dir.lengthSquared() < 1.0E-4f) continue;
            dir.normalize();
            float near = sideMul * (0.15f + 0.5f * reach);
            // A fourth hash stretches each ray's far end by 0.7 plus half the hash value, so ray
            // lengths vary.
            float far = sideMul * (0.45f + 0.95f * reach) * (0.7f + 0.5f * OrbMath.hash01(seed + i * 7));
            Vector3f[] points = {new Vector3f(dir).mul(near), new Vector3f(dir).mul(far)};
            float baseWidth = 0.05f * k * (1f - p);
            OrbGeometry.streak(line, pose, points, new float[]{baseWidth, 0.004f},
                    new int[]{OrbMath.argb(0xFFF0E8, fade * fade), OrbMath.argb(0xFF2A1E, 0f)}, 2, rel);
        }

        // God-ray rods — a few hard beams in billboard plane.
        for (int i = 0; i < 4; i++) {
            // Seeds start at seed + 100 so the beam angles use different hash inputs from the
            // first rays.
            float theta = OrbMath.hash01(seed + 100 + i) * 6.2831855f;
            Vector3f beamDir = new Vector3f(viewLeft).mul(Mth.cos(theta)).add(new Vector3f(viewUp).mul(Mth.sin(theta)));
            // beamDir and beamPerp are viewLeft and viewUp rotated by theta, so each beam and its
            // width axis stay in the camera-facing plane.
            Vector3f beamPerp = new Vector3f(viewLeft).mul(-Mth.sin(theta)).add(new Vector3f(viewUp).mul(Mth.cos(theta)));
            OrbGeometry.flareLine(line, pose, zero, beamDir, beamPerp, sideMul * 2.2f * reach,
                    0.025f * k, OrbMath.argb(0xFF3020, 0.6f * fade * fade));
        }
    }
}
