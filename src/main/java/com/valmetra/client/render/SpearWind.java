/*
 * Builds the spear's wind effects from a caller function that maps a time to a grip matrix. draw
 * samples that function over a trailing time window, storing head and tail points and an alpha per
 * sample. It then submits a banded translucent sheet between them and filament streaks along it,
 * and adds pierce rings on thrusts. groundWave draws cycling rings around a point. Every
 * submission passes through submit, which picks the hand pass, a shader-pack deferral or the
 * after-terrain phase.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.submit.RenderPhaseKeys;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/// Wind trail of the spear: a translucent sheet swept between sampled grip poses,
/// filament streaks along that sheet, ground waves, and expanding rings on thrusts.
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class SpearWind {
    /**
     * Translucent blending with no culling, so both faces of the sheet show, and a depth test that
     * does not write depth.
     */
    public static final RenderPipeline PIPELINE = RenderPipeline.builder(
            RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(ValmeTra.id("pipeline/spear_wind"))
            .withVertexShader("core/entity").withFragmentShader("core/entity")
            .withShaderDefine("EMISSIVE").withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false).withVertexBinding(0, DefaultVertexFormat.ENTITY)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .build();

    /**
     * Holder class: SHEET is built on first access to Types rather than when SpearWind loads.
     */
    private static final class Types {
        static final RenderType SHEET = RenderType.create("valmetra_spear_wind",
                RenderSetup.builder(PIPELINE).withTexture("Sampler0", BlueSphereLayer.WHITE).createRenderSetup());
    }

    @SubscribeEvent
    public static void register(RegisterRenderPipelinesEvent e) { e.registerPipeline(PIPELINE); }

    /**
     * Routing order matters: the hand pass wins, then a shader pack may take the draw, else it
     * goes after terrain with a copy of the current pose, since the stack changes after this call.
     */
    private static void submit(SubmitNodeCollector collector, PoseStack stack, RenderType type, int order,
                               SubmitNodeCollector.CustomGeometryRenderer drawer) {
        if (GojoShaders.inHandPass()) { GojoLayers.submit(collector, stack, type, order, drawer); return; }
        if (ShaderPackEffects.defer(type, stack, order, drawer)) return;
        collector.order(order).submitSpecial(RenderPhaseKeys.AFTER_TERRAIN,
                new CustomFeatureRenderer.Submit(stack.last().copy(), type, drawer));
    }

    public static void draw(SubmitNodeCollector collector, PoseStack stack, float age,
                            Function<Float, Matrix4f> grip) { draw(collector, stack, age, false, grip); }

    public static void groundWave(SubmitNodeCollector collector, PoseStack stack,
                                  Vector3f center, float age, float blend) {
        submit(collector, stack, Types.SHEET, 2, (pose, vc) -> {
            var right = new Vector3f(1f, 0f, 0f);
            var forward = new Vector3f(0f, 0f, 1f);
            for (int i = 0; i < 3; i++) {
                // Three waves offset by a third of a 7-unit cycle; at age 3.5, u is 0.5, 0.833 and
                // 0.167, and the radius runs 0.35 to 1.6.
                float u = (age / 7f + i / 3f) % 1f;
                float radius = 0.35f + 1.25f * u;
                // sin² is 0 at u = 0 and 1, so the jump from the largest ring back to the smallest
                // happens while it is invisible.
                float alpha = 0.28f * blend * (float) Math.pow(Math.sin(u * Math.PI), 2.0);
                // Three concentric bands per wave, each wider and fainter, with alpha divided by
                // 1, 3 and 5.
                for (int ring = 0; ring < 3; ring++)
                    OrbGeometry.ring(vc, pose, center, right, forward, radius, 0.025f + ring * 0.035f,
                            32, OrbMath.argb(0xDBE5E9, alpha / (1 + ring * 2)), 0.018f, 4f, age * 0.1f);
            }
        });
    }

    public static void draw(SubmitNodeCollector collector, PoseStack stack, float age, boolean thrust,
                            Function<Float, Matrix4f> grip) {
        draw(collector, stack, age, thrust, false, grip);
    }

    public static void draw(SubmitNodeCollector collector, PoseStack stack, float age, boolean thrust,
                            boolean katana, Function<Float, Matrix4f> grip) {
        if (age < .84f || age > 14f) return;
        int samples = ClientConfig.segments(26, 12);
        // Window covers the last 4.5 age units but ends at 10, so after that it shrinks until
        // empty; e.g. age 12 samples 7.5..10 and age 14 samples 9.5..10.
        float start = Math.max(.84f, age - 4.5f), end = Math.min(age, 10f);
        if (end <= start) return;
        var head = new Vector3f[samples];
        var tail = new Vector3f[samples];
        var alpha = new float[samples];
        for (int i = 0; i < samples; i++) {
            // Sample times are evenly spaced from start to end, both included.
            float t = start + (end - start) * i / (samples - 1f);
            var matrix = grip.apply(t);
            head[i] = matrix.transformPosition(new Vector3f(0, .35f, 0));
            // Head sits 0.35 up the grip's Y axis; the tail is at 1.62, or at 2.25 with a small X
            // offset for the katana.
            tail[i] = matrix.transformPosition(new Vector3f(katana ? -.12f : 0, katana ? 2.25f : 1.62f, 0));
            // Base alpha times three factors: fading out over 4.5 units as a sample ages, fading
            // in between t = 0.84 and 3, and dropping to 45% between 9.4 and 11.4.
            alpha[i] = (katana ? 0.4f : .22f) * (1f - OrbMath.smoothstep(0f, 4.5f, age - t))
                    * OrbMath.smoothstep(.84f, 3f, t) * (1f - .55f * OrbMath.smoothstep(9.4f, 11.4f, t));
        }
        float thrustTransparency = thrust ? .35f : 1f;
        submit(collector, stack, Types.SHEET, 1, (pose, vc) -> {
            for (int i = 1; i < samples; i++) {
                // Six bands from head to tail; edge weights alpha so both long edges fade to zero,
                // e.g. band 2 starts at a = 1/3 with weight 0.866.
                for (int band = 0; band < 6; band++) {
                    float a = band / 6f, b = (band + 1) / 6f;
                    vertex(vc, pose, new Vector3f(head[i - 1]).lerp(tail[i - 1], a),
                            thrustTransparency * alpha[i - 1] * edge(a));
                    vertex(vc, pose, new Vector3f(head[i]).lerp(tail[i], a),
                            thrustTransparency * alpha[i] * edge(a));
                    vertex(vc, pose, new Vector3f(head[i]).lerp(tail[i], b),
                            thrustTransparency * alpha[i] * edge(b));
                    vertex(vc, pose, new Vector3f(head[i - 1]).lerp(tail[i - 1], b),
                            thrustTransparency * alpha[i - 1] * edge(b));
                }
            }
        });
        var invertedView = new Matrix4f(stack.last().pose()).invert();
        // Transforming the origin by the inverted pose gives the point the current pose maps to
        // the origin, in the same space as the sampled points.
        var camera = invertedView.transformPosition(new Vector3f());
        submit(collector, stack, GojoShaders.filament(), 2, (pose, vc) -> {
            int ribbons = thrust ? 4 : 2;
            for (int ribbon = 0; ribbon < ribbons; ribbon++) {
                var points = new Vector3f[samples];
                var widths = new float[samples];
                var colors = new int[samples];
                // Fractions along head to tail: thrust ribbons at 0.3, 0.53, 0.76 and 0.99,
                // ordinary ones at 0.66 and 0.91.
                float offset = thrust ? .3f + ribbon * .23f : .66f + ribbon * .25f;
                for (int i = 0; i < samples; i++) {
                    points[i] = new Vector3f(head[i]).lerp(tail[i], offset);
                    widths[i] = katana ? .024f : thrust ? .011f : .014f;
                    colors[i] = OrbMath.argb(0xDDEBF1, alpha[i] * (thrust ? 1.8f : 1.4f));
                }
                OrbGeometry.streak(vc, pose, points, widths, colors, samples, camera);
            }
        });
        if (thrust) pierce(collector, stack, age, katana, grip);
    }

    private static void pierce(SubmitNodeCollector collector, PoseStack stack, float age,
                               boolean katana, Function<Float, Matrix4f> grip) {
        float length = katana ? 2.3f : 1.7f;
        submit(collector, stack, GojoShaders.filament(), 2, (pose, vc) -> {
            for (int i = 0; i < 3; i++) {
                // Three rings born at ages 3, 4.25 and 5.5, each shown for 6 units; the grip is
                // read at birth time, so a ring stays where the tip was.
                float birth = 3f + i * 1.25f;
                float t = age - birth;
                if (t < 0 || t > 6f) continue;
                var g = grip.apply(birth);
                var point = g.transformPosition(new Vector3f(0, length, 0));
                var base = g.transformPosition(new Vector3f(0, .35f, 0));
                var axis = new Vector3f(point).sub(base);
                // A zero-length axis is skipped before normalize.
                if (axis.lengthSquared() < 1e-6f) continue;
                axis.normalize();
                var basis = OrbGeometry.basis(axis);
                // fade eases from 0 to 1 over the first 4 units of life; alpha follows (1 −
                // fade)², e.g. fade 0.5 keeps a quarter of the base 0.75, 0.57 or 0.39.
                float fade = OrbMath.easeOutCubic(Math.min(1f, t / 4f));
                float fadeSq = (1f - fade) * (1f - fade);
                float alpha = fadeSq * (.75f - .18f * i);
                // The centre drifts forward from the tip along the axis while the radius grows,
                // both scaled by fade and by ring index.
                var center = new Vector3f(point).fma(.06f + (.28f + .06f * i) * fade, axis);
                float radius = .04f + (.13f + .04f * i) * fade;
                OrbGeometry.ring(vc, pose, center, basis[0], basis[1], radius, .005f + .01f * (1f - fade),
                        ClientConfig.segments(28, 14), OrbMath.argb(0xEEF6FA, alpha), 0f, 1f, 0f);
                // A second ring at 1.35 times the radius and 45% alpha.
                OrbGeometry.ring(vc, pose, center, basis[0], basis[1], radius * 1.35f, .003f + .004f * (1f - fade),
                        ClientConfig.segments(28, 14), OrbMath.argb(0xD9E8EF, alpha * .45f), .01f * (1f - fade), 3f, i);
            }
        });
    }

    /**
     * sin(πt): 0 at both ends, 1 at t = 0.5.
     */
    private static float edge(float t) { return (float) Math.sin(t * Math.PI); }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vector3f point, float alpha) {
        // Full-bright light and a fixed UV, so only the vertex color shapes the sheet.
        vc.addVertex(pose, point.x, point.y, point.z)
                .setColor(OrbMath.argb(0xD3E2E9, alpha)).setUv(.5f, .5f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                .setNormal(pose, 0f, 0f, 1f);
    }

    private SpearWind() {}
}
