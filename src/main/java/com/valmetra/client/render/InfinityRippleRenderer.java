/*
 * Draws a short-lived ripple effect for InfinityRippleEntity from procedural geometry rather than
 * from model bones. The renderer is configured with a single RippleLayer, and only that layer's
 * render method draws anything. It picks between two effects by the entity's kind, computes a
 * progress value from the entity's age, and builds cards, discs, rings and streaks in a plane
 * facing the entity's view direction. All geometry is gathered into one Buffers object and
 * submitted once at the end of each render.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.entity.InfinityRippleEntity;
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renders the Infinity ripple driven by {@link InfinityRippleEntity}. The visuals are drawn
 * procedurally in {@link RippleLayer}.
 */
public class InfinityRippleRenderer extends AzEntityRenderer<InfinityRippleEntity> {

    public static final Identifier MODEL = ValmeTra.id("geo/entity/infinity_ripple.geo.json");

    public InfinityRippleRenderer(EntityRendererProvider.Context context) {
        // Shadow radius 0 and LOD disabled keep the ripple's full detail at every distance and
        // leave no ground shadow; RippleLayer supplies all visible geometry.
        super(AzEntityRendererConfig.builder(MODEL, BlueSphereLayer.WHITE)
                .addRenderLayer(new RippleLayer())
                .setShadowRadius(0.0f)
                .withLodConfig(AzLodConfig.DISABLED)
                .build(), context);
    }

    /** Culls against an inflated box, since the ripple extends past the entity's bounds. */
    @Override
    protected AABB getBoundingBoxForCulling(InfinityRippleEntity animatable) {
        // Inflates by 2.5 blocks on every side so the ripple stays drawn while its rings extend
        // beyond the entity's own box.
        return animatable.getBoundingBox().inflate(2.5);
    }

    /** Draws the ripple procedurally in {@link #render}. */
    static final class RippleLayer implements AzRenderLayer<UUID, InfinityRippleEntity> {
        /**
         * Left empty: the layer draws nothing per bone and needs no setup, so all work happens in
         * render.
         */
        @Override
        public void preRender(AzRendererPipelineContext<UUID, InfinityRippleEntity> renderContext) {
        }

        @Override
        public void renderForBone(AzRendererPipelineContext<UUID, InfinityRippleEntity> renderContext, AzBone azBone) {
        }

        @Override
        public void render(AzRendererPipelineContext<UUID, InfinityRippleEntity> renderContext) {
            InfinityRippleEntity ripple = renderContext.animatable();
            // Age counts in fractional ticks, so tickCount 8 at partialTick 0.5 gives 8.5 and p =
            // 8.5 / 16 ≈ 0.53.
            float age = ripple.tickCount + renderContext.partialTick();
            float p = OrbMath.clamp01(age / 16f);
            // From 16 ticks on, p reaches 1 and nothing is drawn; every fade below assumes p stays
            // under 1.
            if (p >= 1f) return;
            float r = ripple.getSize();
            var look = ripple.getViewVector(renderContext.partialTick());
            Vector3f n = new Vector3f((float) look.x, (float) look.y, (float) look.z);
            // The view vector is the ripple's normal; basis[0] and basis[1] span the plane that
            // the cards, discs and rings lie in.
            Vector3f[] basis = OrbGeometry.basis(n);
            PoseStack.Pose pose = renderContext.poseStack().last();
            // Collects a consumer per render type so both effects can share one submission at the
            // end.
            GojoLayers.Buffers out = new GojoLayers.Buffers();
            switch (ripple.getKind()) {
                // Kind 1 selects the push effect, which needs the camera position relative to the
                // ripple so its streaks can be built toward the viewer.
                case 1 -> {
                    var campos = net.minecraft.client.Minecraft.getInstance().gameRenderer.mainCamera().position()
                            .subtract(ripple.getPosition(renderContext.partialTick()));
                    push(out::getBuffer, pose, n, basis, r, age, p,
                            new Vector3f((float) campos.x, (float) campos.y, (float) campos.z));
                }
                // Every kind other than 1 falls back to the shimmer.
                default -> shimmer(out::getBuffer, pose, basis, r, age, p);
            }
            out.submit(renderContext.multiBufferSource());
        }

        /**
         * The default ripple: a distortion card, a faint disc and two expanding, wobbling rings.
         */
        static void shimmer(Function<RenderType, VertexConsumer> buffer, PoseStack.Pose pose, Vector3f[] basis,
                            float r, float age, float p) {
            var o = new Vector3f(); // built at the pose origin
            // Fade rises over the first 12% of progress, then decays as (1 - p)^1.5; at p = 0.5 it
            // is about 0.35.
            float fade = OrbMath.smoothstep(0f, 0.12f, p) * (float) Math.pow(1f - p, 1.5);
            /* Two beats at different rates make the wobble irregular. */
            float life = 0.5f * (float) Math.sin(age * 3.1f) + 0.5f * (float) Math.sin(age * 5.3f + 1.0f);
            // The warping card is drawn only when the distortion check passes; the disc and rings
            // are drawn either way.
            if (GojoShaders.distortion()) {
                /* Distortion card, pulsing with the rings. */
                OrbGeometry.card(buffer.apply(GojoShaders.ring()), pose, o, basis[0], basis[1],
                        r * 0.55f * (1f + 0.08f * life),
                        GojoShaders.warp(0.22f, 0f, 0.55f, 0.5f * fade));
            }
            OrbGeometry.disc(buffer.apply(RenderTypes.eyes(BlueSphereLayer.WHITE)), pose, o, basis[0], basis[1],
                    r * 0.32f, 24, OrbMath.argb(0xDDEEFF, 0.035f * fade));
            var line = buffer.apply(RenderTypes.eyes(BlueSphereLayer.LINE));
            /* Two expanding rings; the second starts later, grows wider and is fainter. */
            for (int k = 0; k < 2; k++) {
                // Ring 1 is delayed until p = 0.125, and ring 0 finishes growing at p ≈ 0.83, so
                // both are fully grown before the fade ends.
                float q = OrbMath.clamp01(p * 1.2f - k * 0.15f);
                // Ring 0 grows from 0.13r to 0.39r and ring 1 from 0.20r to 0.62r.
                float band = r * (0.13f + 0.07f * k + (0.26f + 0.16f * k) * OrbMath.easeOutCubic(q));
                // Since life lies in [-1, 1], the wobble amplitude ranges from 0 up to 0.024r.
                float wobble = r * 0.012f * (1f + life);
                OrbGeometry.ring(line, pose, o, basis[0], basis[1], band, r * 0.011f, 56,
                        OrbMath.argb(k == 0 ? 0xEAF7FF : 0xCFE4FF, (k == 0 ? 0.17f : 0.1f) * fade),
                        wobble, 11f, age * 2.6f + k * 1.9f);
            }
        }

        /**
         * The push ripple: a distortion card, a glow disc, staggered rings travelling along the
         * normal and radial streaks.
         */
        static void push(Function<RenderType, VertexConsumer> buffer, PoseStack.Pose pose,
                         Vector3f n, Vector3f[] basis, float r, float age, float p, Vector3f camera) {
            var line = buffer.apply(RenderTypes.eyes(BlueSphereLayer.LINE));
            var glow = buffer.apply(RenderTypes.eyes(BlueSphereLayer.WHITE));
            // Eased front drives the card offset, the disc size and the streak reach together, so
            // they all advance in step.
            float front = OrbMath.easeOutCubic(p);
            var o = new Vector3f();

            if (GojoShaders.distortion()) {
                /* Distortion card moving out ahead of the front. */
                Vector3f headC = new Vector3f(n).mul(r * 0.30f * front);
                OrbGeometry.card(buffer.apply(GojoShaders.ring()), pose, headC, basis[0], basis[1],
                        r * (0.9f + 0.9f * front),
                        GojoShaders.warp(0.65f, 0f, 0.35f, 0.65f * (1f - p) * (1f - p)));
            }

            /* Glow disc growing with the front. */
            OrbGeometry.disc(glow, pose, o, basis[0], basis[1], r * (0.35f + 0.5f * front), 32,
                    OrbMath.argb(0xD8ECFF, 0.13f * (float) Math.pow(1f - p, 3)));

            /* Four staggered rings travelling out along the normal. */
            for (int k = 0; k < 4; k++) {
                // Ring k starts at p = 0.1k and still reaches pk = 1 at p = 1; for k = 2 at p =
                // 0.6, pk = 0.4 / 0.8 = 0.5.
                float pk = OrbMath.clamp01((p - k * 0.10f) / (1f - k * 0.10f));
                // Rings that have not started yet are skipped.
                if (pk <= 0f) continue;
                float wave = OrbMath.easeOutCubic(pk);
                // Each ring's centre moves out along the normal from 0.10r to 0.65r while its
                // radius grows from 0.22r to 1.17r.
                Vector3f c = new Vector3f(n).mul(r * (0.10f + wave * 0.55f));
                float radius = r * (0.22f + wave * 0.95f);
                float a = 0.42f * (float) Math.pow(1f - pk, 1.4f) * (k == 0 ? 1f : 0.75f);
                OrbGeometry.ring(line, pose, c, basis[0], basis[1], radius, r * 0.045f * (1f - pk * 0.5f),
                        72, OrbMath.argb(k % 2 == 0 ? 0xF2FAFF : 0xBFDDFF, a), r * 0.014f * (1f - pk),
                        9f, age * 0.8f + k * 1.3f);
            }

            /* Six radial streaks pushed outward with the front. */
            Vector3f[] cp = new Vector3f[4];
            float[] cw = new float[4];
            int[] cc = new int[4];
            int arms = 6;
            for (int k = 0; k < arms; k++) {
                // The 0.37 * (k % 3) offset spaces the arms unevenly; arm 1 sits at 1.37/6 of a
                // turn instead of 1/6.
                float ang = (float) (Math.PI * 2 * (k + 0.37f * (k % 3)) / arms);
                Vector3f dir = new Vector3f(basis[0]).mul((float) Math.cos(ang))
                        .add(new Vector3f(basis[1]).mul((float) Math.sin(ang)));
                float reach = r * (0.25f + 0.9f * front);
                // Streak length cycles through 0.25r, 0.45r and 0.65r by k % 3 and shrinks by 40%
                // by the end of the effect.
                float len = r * (0.25f + 0.2f * (k % 3)) * (1f - 0.4f * p);
                float a = 0.24f * (1f - p) * OrbMath.smoothstep(0f, 0.15f, p);
                for (int i = 0; i < 4; i++) {
                    // Four control points at t = 0, 1/3, 2/3 and 1; width tapers to 40% and alpha
                    // to 20% toward the outer tip.
                    float t = i / 3f;
                    // Each point is also lifted by up to 0.4r along the normal, so the streaks
                    // move forward with the rings.
                    cp[i] = new Vector3f(dir).mul(reach + len * t).add(new Vector3f(n).mul(r * 0.4f * front));
                    cw[i] = r * 0.022f * (1f - t * 0.6f);
                    cc[i] = OrbMath.argb(0xEAF6FF, a * (1f - t * 0.8f));
                }
                OrbGeometry.streak(line, pose, cp, cw, cc, 4, camera);
            }
        }
    }
}
