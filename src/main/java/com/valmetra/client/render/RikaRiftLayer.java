/*
 * Draws the rift Rika steps through: a dark vertical slit at z 0.64 in entity space, glowing rims
 * with fading bands on both sides, and ribbon branches that pulse out from its edges. Visibility
 * follows RikaRenderer.State, fading with the summon age or vanish progress, and width follows
 * RikaModel.riftOpening. height, seam and edge give the slit's shape as functions of a 0–1
 * position along it, and the core, rims and branches all use them, so the pieces line up. The core
 * uses a pipeline registered here, while the rims and branches use SpearWind's pipeline.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.PhotonAnchors;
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

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class RikaRiftLayer extends RenderLayer<RikaRenderer.State, RikaModel> {
    /**
     * Uses the entity shaders with emissive lighting and no overlay or directional shading,
     * translucent blending and no face culling, so the slit shows from both sides. It draws quads
     * with a greater-or-equal depth test that also writes depth.
     */
    private static final RenderPipeline CORE_PIPELINE = RenderPipeline.builder(
        RenderPipelines.MATRICES_FOG_SNIPPET).
        withLocation(ValmeTra.id("pipeline/rika_rift_core")).withVertexShader(
        "core/entity").
        withFragmentShader("core/entity").withShaderDefine("EMISSIVE").withShaderDefine(
        "NO_OVERLAY").
        withShaderDefine("NO_CARDINAL_LIGHTING").withBindGroupLayout(
        BindGroupLayouts.SAMPLER0).
        withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withCull(
        false).
        withVertexBinding(0, DefaultVertexFormat.ENTITY).withPrimitiveTopology(
        PrimitiveTopology.QUADS).
        withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true)).build();

    /**
     * Registers CORE_PIPELINE during pipeline registration so that Types.CORE can be built from
     * it.
     */
    @SubscribeEvent public static void register(RegisterRenderPipelinesEvent e) {
        e.registerPipeline(CORE_PIPELINE);
    }

    /**
     * Kept in a nested class, so these render types are created when first used rather than when
     * RikaRiftLayer loads.
     */
    private static final class Types {
        static final RenderType CORE = RenderType.create(
            "valmetra_rika_rift_core",
            RenderSetup.builder(CORE_PIPELINE).withTexture("Sampler0", BlueSphereLayer.WHITE).createRenderSetup());
        /**
         * sortOnUpload sorts the translucent rim and branch quads before they are uploaded.
         */
        static final RenderType RIFT = RenderType.create(
            "valmetra_rika_rift",
            RenderSetup.builder(SpearWind.PIPELINE).withTexture(
                "Sampler0", BlueSphereLayer.WHITE).sortOnUpload().createRenderSetup());}

    public RikaRiftLayer(RenderLayerParent<RikaRenderer.State, RikaModel> parent) {
        super(parent);
    }

    @Override
    public void submit(
        PoseStack p, SubmitNodeCollector c, int light, RikaRenderer.State s,
        float yaw, float pitch
    ) {
        // No rift is drawn while the entity is invisible or dying.
        if (s.isInvisible || s.deathTime > 0f) return;
        // While vanishing, alpha rises over vanish 0–0.19 and falls over 0.84–1; while summoning,
        // it rises over age 0–5 and falls over age 25–32.
        float alpha = s.vanish > 0f ? OrbMath.smoothstep(
            0f, 0.19f, s.vanish) * (1f - OrbMath.smoothstep(0.84f, 1f, s.vanish)) :
            OrbMath.smoothstep(
                0f, 5f, s.age) * (1f - OrbMath.smoothstep(25f, 32f, s.age));
        if (alpha <= 0.001f) return;
        float opening = RikaModel.riftOpening(s);
        // Width is 0.03 at zero opening and 1.49 at full opening and full alpha.
        float width = (0.03f + 1.46f * opening) * alpha, age = s.ageInTicks, z = 0.64f;
        // Past 19% opening, a photon anchor keyed by shadowSeed is placed at the rift point (0,
        // -0.32, z), transformed into the current pose.
        if (opening > 0.19f) PhotonAnchors.anchor(
            "rika-rift:" + s.shadowSeed, PhotonAnchors.RIKA_RIFT, 0, opening,
            p.last().pose().transformPosition(new Vector3f(0, -0.32f, z)), false);
        GojoLayers.submit(
            c, p, Types.CORE, 0, (pose, vc) -> {
            // Splits the slit into 32 slices from bottom to top, each a quad between the left and
            // right edges at two heights. The core sits 0.012 behind the rims, so the two do not
            // share a depth.
            for (int i = 1; i <= 32; i++) {
                float a = (i - 1) / 32f, b = i / 32f, ya = height(a), yb = height(
                    b);
                float xa = seam(a, age), xb = seam(b, age);
                quad(
                    vc, pose, xa - edge(a, width, age, -1), ya, xa + edge(
                    a, width, age, 1), ya,
                    xb + edge(b, width, age, 1), yb, xb - edge(
                    b, width, age, -1), yb, z + 0.012f,
                    0x07050c, 0.98f * alpha);
            }
        });
        GojoLayers.submit(
            c, p, Types.RIFT, 2, (pose, vc) -> {
            // Side -1 draws the left rim and side 1 the right; multiplying edge by side places
            // each rim on its own edge.
            for (int side : new int[]{-1, 1}) {
                for (int i = 1; i <= 32; i++) {
                    float f0 = (i - 1) / 32f, f1 = i / 32f, ya = height(f0), yb = height(
                        f1);
                    float a = seam(f0, age) + edge(f0, width, age, side) * side;
                    float b = seam(f1, age) + edge(f1, width, age, side) * side;
                    // Brightness ranges from 0.14 to 0.98 and travels along the rim as age grows.
                    float bright = 0.56f + 0.42f * (float) Math.sin(i * 0.63f - age * 0.24f + side);
                    // Rim thickness grows from 0.017 to 0.052 with opening, and its sign points it
                    // outward.
                    float w = (0.017f + 0.035f * opening) * side;
                    quad(vc, pose, a, ya, a + w, ya, b + w, yb, b, yb, z - 0.01f,
                        0xbc9ccf, bright * alpha);
                    for (int band = 0; band < 4; ++band) {
                        // Four bands of 0.071 each stack outward from the rim, at 0.28, 0.21, 0.14
                        // and 0.07 times alpha.
                        float in = w + side * band * 0.071f, out = in + side * 0.071f;
                        quad(
                            vc, pose, a + in, ya, a + out, ya, b + out,
                            yb, b + in, yb, z - 0.024f, 0x493451, 0.28f * alpha * (1f - band / 4f));
                    }
                }
            }
            // Branch alpha is scaled by opening, so branches appear only as the rift opens.
            branches(
                vc, pose, width, age, alpha * opening,
                z);
        });
    }

    private static void branches(
        VertexConsumer vc, PoseStack.Pose pose, float width,
        float age, float alpha, float z
    ) {
        // Finds the camera position in the pose's local space by applying the inverse pose matrix
        // to the origin; the result is passed to ribbon.
        var camera = new Matrix4f(pose.pose()).invert().transformPosition(new Vector3f());
        int count = ClientConfig.effectCount(12);
        for (int i = 0; i < count; ++i) {
            // Even-numbered branches grow from the right edge and odd-numbered ones from the left.
            int side = i % 2 == 0 ? 1 : -1;
            // Each branch sits at a fixed hashed position between 14% and 86% of the rift's
            // height.
            float f = 0.14f + 0.72f * OrbMath.hash01(i * 83), a = seam(
                f, age) + side * edge(f, width, age, side);
            // Each branch grows and shrinks once every 1/0.037 ≈ 27 ticks, with phases offset by
            // 0.137 per branch.
            float y = height(f), pulse = (float) Math.sin(
                OrbMath.frac(age * 0.037f + i * 0.137f) * Math.PI);
            var points = new Vector3f[8];
            float[] widths = new float[8];
            int[] colors = new int[8];
            for (int j = 0; j < 8; ++j) {
                // Eight points from t 0 to 1 run outward by reach, go up for right-side and down
                // for left-side branches by 0.48, and move forward to z − 0.26. Width tapers from
                // 0.042 to 0.002 and the colour fades to zero alpha.
                float t = j / 7f, reach = (0.25f + 0.57f * OrbMath.hash01(i * 37)) * pulse;
                points[j] = new Vector3f(
                    a + side * t * reach,
                    y + t * (0.48f * side + 0.09f * (float) Math.sin(j * 2.3 + i)),
                    z - 0.07f - t * 0.19f);
                widths[j] = (0.042f - 0.040f * t) * pulse;
                colors[j] = OrbMath.argb(
                    0xa688b5, alpha * pulse * (1f - t) * 0.58f);
            }
            OrbGeometry.ribbon(vc, pose, points, widths, colors, points.length, camera, 1f, 0f, true);
        }
    }

    /**
     * Maps 0–1 along the rift to heights from -2.39 to 1.75.
     */
    private static float height(float f) {
        return -2.39f + 4.14f * f;
    }

    /**
     * Moves the slit's centre line sideways with a slow wave of 0.14 that shifts with age, plus a
     * fixed ripple of 0.032.
     */
    private static float seam(float f, float age) {
        return 0.14f * (float) Math.sin(f * 8f + age * 0.067f) + 0.032f * (float) Math.sin(
            f * 31f);
    }

    /**
     * Gives the half-width at f: zero at both ends, because sin(fπ) is zero there, and full at f
     * 0.5. The power of 0.65 keeps the middle wide, and two small ripples vary it by up to ±12.5%
     * in total.
     */
    private static float edge(float f, float width, float age, int side) {
        return width * (float) Math.pow(Math.sin(f * Math.PI), 0.65d) * (
            1f + 0.09f * (float) Math.sin(
            f * 23f + side * age * 0.11f) + 0.035f * (float) Math.sin(f * 68f + side * 2.3f));
    }

    /**
     * Emits one flat quad at depth z in a single colour, with its corners in the order given.
     */
    private static void quad(
        VertexConsumer v, PoseStack.Pose p, float ax, float ay, float bx,
        float by, float cx, float cy, float dx, float dy, float z, int color,
        float a
    ) {
        int c = OrbMath.argb(color, a);
        OrbGeometry.vertex(v, p, ax, ay, z, 0.5f, 0.5f, c);
        OrbGeometry.vertex(v, p, bx, by, z, 0.5f, 0.5f, c);
        OrbGeometry.vertex(v, p, cx, cy, z, 0.5f, 0.5f, c);
        OrbGeometry.vertex(v, p, dx, dy, z, 0.5f, 0.5f, c);
    }
}
