/*
 * Creates one render type per texture for each of four pipelines and caches it, so repeated calls
 * with the same texture return the same instance. Aura and shadow use translucent blending with
 * culling on. Shadow halo is translucent with culling off. Glow uses LIGHTNING blending with
 * culling off. perceives reads the aura flag, and tinted uses it to decide whether to wrap a
 * vertex consumer so its vertices take the tint colour. register adds all four pipelines when
 * NeoForge fires its pipeline event.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.ClientSixEyes;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/** Render pipelines and render types for the Six Eyes aura, glow and shadows.
 *
 *  All pipelines use Minecraft's matrices/fog snippet and entity vertex format, and
 *  draw through walls. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class SixEyesShaders {
    // Always passes the depth test and writes no depth, so walls don't hide the aura.
    private static final DepthStencilState THROUGH_WALLS =
            new DepthStencilState(CompareOp.ALWAYS_PASS, false);

    /**
     * Translucent and back-face culled, sampling the texture bound as Sampler0.
     */
    private static final RenderPipeline AURA = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(ValmeTra.id("pipeline/six_eyes_aura"))
            .withVertexShader(ValmeTra.id("core/six_eyes_aura"))
            .withFragmentShader(ValmeTra.id("core/six_eyes_aura"))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(true)
            .withVertexBinding(0, DefaultVertexFormat.ENTITY)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(THROUGH_WALLS)
            .build();

    /**
     * LIGHTNING blending brightens whatever is behind the glow, and culling is off so both faces
     * show.
     */
    private static final RenderPipeline GLOW = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(ValmeTra.id("pipeline/six_eyes_glow"))
            .withVertexShader(ValmeTra.id("core/six_eyes_glow"))
            .withFragmentShader(ValmeTra.id("core/six_eyes_glow"))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withCull(false)
            .withVertexBinding(0, DefaultVertexFormat.ENTITY)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(THROUGH_WALLS)
            .build();

    /**
     * Builds the same setup as AURA but with the given shaders and culling. path resolves under
     * pipeline/, and both shader names resolve under core/.
     */
    private static RenderPipeline shadowPipeline(String path, String vertex,
                                                 String fragment, boolean culled) {
        return RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(ValmeTra.id("pipeline/" + path))
                .withVertexShader(ValmeTra.id("core/" + vertex))
                .withFragmentShader(ValmeTra.id("core/" + fragment))
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withCull(culled)
                .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(THROUGH_WALLS)
                .build();
    }

    /**
     * SHADOW reuses the aura vertex shader with its own fragment shader. SHADOW_HALO reuses the
     * glow vertex shader without culling but keeps translucent blending.
     */
    private static final RenderPipeline SHADOW =
            shadowPipeline("six_eyes_shadow", "six_eyes_aura", "six_eyes_shadow", true);
    private static final RenderPipeline SHADOW_HALO =
            shadowPipeline("six_eyes_shadow_halo", "six_eyes_glow", "six_eyes_shadow_halo", false);
    /**
     * These texture-keyed caches gain one entry per distinct texture and are never cleared.
     */
    private static final Map<Identifier, RenderType> SHADOW_TYPES = new HashMap<>();
    private static final Map<Identifier, RenderType> SHADOW_HALO_TYPES = new HashMap<>();

    /**
     * Every shadow type shares one name string; only the bound texture differs.
     */
    public static RenderType shadow(Identifier texture) {
        return SHADOW_TYPES.computeIfAbsent(texture, location -> RenderType.create(
                "valmetra_six_eyes_shadow", RenderSetup.builder(SHADOW)
                        .withTexture("Sampler0", location).createRenderSetup()));
    }

    public static RenderType shadowHalo(Identifier texture) {
        return SHADOW_HALO_TYPES.computeIfAbsent(texture, location -> RenderType.create(
                "valmetra_six_eyes_shadow_halo", RenderSetup.builder(SHADOW_HALO)
                        .withTexture("Sampler0", location).createRenderSetup()));
    }

    private static final Map<Identifier, RenderType> TYPES = new HashMap<>();
    private static final Map<Identifier, RenderType> GLOW_TYPES = new HashMap<>();

    private SixEyesShaders() {}

    public static RenderType aura(Identifier texture) {
        // Unlike the other types, aura types affect the outline and are sorted on upload.
        return TYPES.computeIfAbsent(texture, location -> RenderType.create(
                "valmetra_six_eyes_aura",
                RenderSetup.builder(AURA)
                        .withTexture("Sampler0", location)
                        .setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
                        .sortOnUpload()
                        .createRenderSetup()));
    }

    public static RenderType glow(Identifier texture) {
        return GLOW_TYPES.computeIfAbsent(texture, location -> RenderType.create(
                "valmetra_six_eyes_glow",
                RenderSetup.builder(GLOW).withTexture("Sampler0", location).createRenderSetup()));
    }

    /**
     * Only an explicit TRUE counts; a missing flag is false.
     */
    static boolean perceives(LivingEntityRenderState state) {
        return Boolean.TRUE.equals(state.getRenderData(ClientSixEyes.AURA));
    }

    /** Wraps the consumer so every vertex takes the Six Eyes tint, keeping only the
     *  original alpha. Returns the consumer unchanged when the aura isn't perceived. */
    static VertexConsumer tinted(VertexConsumer delegate, LivingEntityRenderState state) {
        if (!perceives(state)) return delegate;
        // Falls back to tint 0x46B9FF when the state has no TINT value.
        int tint = state.getRenderDataOrDefault(ClientSixEyes.TINT, 0x46B9FF);
        // Forwards every attribute unchanged except colour.
        return new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                delegate.addVertex(x, y, z);
                return this;
            }

            @Override
            @SuppressWarnings("deprecation")
            public VertexConsumer setColor(int r, int g, int b, int a) {
                // Keeps only alpha and routes through setColor(int), so both colour paths are
                // tinted; for example, a = 0x80 becomes 0x80000000 before the tint is applied.
                return setColor(a << 24);
            }

            @Override
            public VertexConsumer setColor(int argb) {
                // Keeps the top alpha byte and replaces RGB with the tint; for example, 0x80FFFFFF
                // with tint 0x46B9FF becomes 0x8046B9FF.
                delegate.setColor((argb & 0xFF000000) | tint);
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                delegate.setUv(u, v);
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                delegate.setUv1(u, v);
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                delegate.setUv2(u, v);
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                delegate.setNormal(x, y, z);
                return this;
            }

            @Override
            public VertexConsumer setLineWidth(float width) {
                delegate.setLineWidth(width);
                return this;
            }
        };
    }

    @SubscribeEvent
    public static void register(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(AURA);
        event.registerPipeline(SHADOW);
        event.registerPipeline(SHADOW_HALO);
        event.registerPipeline(GLOW);
    }
}
