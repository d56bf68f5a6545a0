/*
 * Defines the seven render pipelines and eight render types used to draw the domain barrier, its
 * exterior floor and its interior, and picks among them by view state. The static pipeline fields
 * are built first. The nested Types holder then turns them into render types, binding either a
 * scene depth copy or a white texture as Sampler0. Callers get types through surface, quickWindow
 * and floorFromOutside, and test them by reference with the package-level predicates. The register
 * handler passes every pipeline to the client's pipeline registration event.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/**
 * Subscribed only on the client distribution, so register is only discovered on the client side.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class DomainShaders {
    // Translucent void floor seen from outside; it does not write depth.
    private static final RenderPipeline EXTERIOR_FLOOR = RenderPipeline
            .builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(ValmeTra.id("pipeline/void_exterior_floor"))
            .withVertexShader(ValmeTra.id("core/unlimited_void"))
            .withFragmentShader(ValmeTra.id("core/unlimited_void"))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false)
            .withVertexBinding(0, DefaultVertexFormat.ENTITY)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(
                    new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .build();

    /**
     * With inside false, the builder takes the barrier-glass branch, where the opaque and backdrop
     * arguments have no effect.
     */
    private static final RenderPipeline EXTERIOR = pipeline("void_exterior", false, true, false);
    /**
     * Inside variants: INTERIOR is opaque and writes depth, TRANSITION blends and writes no depth,
     * and CLOSING blends but writes depth. The backdrop flag also adds the SEALED_BACKDROP define.
     */
    private static final RenderPipeline INTERIOR = pipeline("void_interior", true, true, true);
    private static final RenderPipeline TRANSITION = pipeline("void_transition", true, false, false);
    private static final RenderPipeline CLOSING = pipeline("void_closing", true, false, true);
    /**
     * The iris pair repeats INTERIOR and CLOSING with IRIS_COMPOSITE added. type() recognises
     * these two pipelines by reference to bind the depth copy instead of the white texture.
     */
    private static final RenderPipeline IRIS_INTERIOR =
            pipeline("void_iris_interior", true, true, true, true);
    private static final RenderPipeline IRIS_CLOSING =
            pipeline("void_iris_closing", true, false, true, true);

    /**
     * Shorthand for the non-iris variants, passing iris as false.
     */
    private static RenderPipeline pipeline(String name, boolean inside,
            boolean opaque, boolean backdrop) {
        return pipeline(name, inside, opaque, backdrop, false);
    }

    private static RenderPipeline pipeline(String name, boolean inside,
            boolean opaque, boolean backdrop, boolean iris) {
        if (!inside) {
            // Outside view: the self-lit white barrier drawn with the entity vertex shader.
            return RenderPipeline
                    .builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(ValmeTra.id("pipeline/" + name))
                    .withVertexShader("core/entity")
                    .withFragmentShader(ValmeTra.id("core/barrier_glass"))
                    .withShaderDefine("EMISSIVE")
                    .withShaderDefine("NO_OVERLAY")
                    .withShaderDefine("NO_CARDINAL_LIGHTING")
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                    .withColorTargetState(ColorTargetState.DEFAULT)
                    .withCull(false)
                    .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withDepthStencilState(new DepthStencilState(
                            CompareOp.GREATER_THAN_OR_EQUAL, true))
                    .build();
        }
        // Inside path: opaque picks the default colour target, otherwise translucent blending is
        // used.
        var builder = RenderPipeline
                .builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(ValmeTra.id("pipeline/" + name))
                .withVertexShader(ValmeTra.id("core/unlimited_void"))
                .withFragmentShader(ValmeTra.id("core/unlimited_void"))
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withColorTargetState(opaque
                        ? ColorTargetState.DEFAULT
                        : new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withCull(false)
                .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(PrimitiveTopology.QUADS);
        // Depth is written only for the sealed backdrop variants.
        var depth = builder.withDepthStencilState(new DepthStencilState(
                CompareOp.GREATER_THAN_OR_EQUAL, backdrop || !inside));
        if (inside) {
            depth.withShaderDefine("INTERIOR");
        }
        // Example: CLOSING (inside, not opaque, backdrop) ends with translucent blending, depth
        // writes on, and the INTERIOR and SEALED_BACKDROP defines.
        if (backdrop) {
            depth.withShaderDefine("SEALED_BACKDROP");
        }
        if (iris) {
            depth.withShaderDefine("IRIS_COMPOSITE");
        }
        return depth.build();
    }

    // Render types for the visible barrier and the void interior.
    private static final class Types {
        /**
         * Types is a holder class, so these render types are created on its first use. That use
         * only comes through DomainShaders methods, after the pipeline fields above are already
         * set.
         */
        private static final RenderType OUTSIDE = type("valmetra_white_barrier", EXTERIOR);
        /**
         * WINDOW and FLOOR share the EXTERIOR_FLOOR pipeline but are distinct objects, so
         * isExteriorFloor matches FLOOR and not WINDOW.
         */
        private static final RenderType WINDOW = type("valmetra_quick_void_window",
                EXTERIOR_FLOOR);
        private static final RenderType FLOOR = type("valmetra_void_exterior_floor",
                EXTERIOR_FLOOR);
        private static final RenderType INSIDE = type("valmetra_void_interior", INTERIOR);
        private static final RenderType FADE = type("valmetra_void_transition", TRANSITION);
        private static final RenderType CLOSE = type("valmetra_void_closing", CLOSING);
        private static final RenderType IRIS_INSIDE =
                type("valmetra_void_iris_interior", IRIS_INTERIOR);
        private static final RenderType IRIS_CLOSE =
                type("valmetra_void_iris_closing", IRIS_CLOSING);
    }

    /**
     * Sampler0 is chosen by pipeline identity: the two iris pipelines read SceneCopy.DEPTH, and
     * all others read BlueSphereLayer.WHITE.
     */
    private static RenderType type(String name, RenderPipeline pipeline) {
        return RenderType.create(name, RenderSetup.builder(pipeline)
                .withTexture("Sampler0",
                        pipeline == IRIS_INTERIOR || pipeline == IRIS_CLOSING
                                ? SceneCopy.DEPTH : BlueSphereLayer.WHITE)
                .sortOnUpload()
                .createRenderSetup());
    }

    /**
     * Inside, settled takes priority over backdrop. For example, surface(true, true, true) returns
     * IRIS_INSIDE and surface(true, false, true) returns IRIS_CLOSE.
     */
    public static RenderType surface(boolean inside, boolean settled, boolean backdrop) {
        if (inside) {
            if (settled) return Types.IRIS_INSIDE;
            if (backdrop) return Types.IRIS_CLOSE;
        }
        // Outside returns OUTSIDE whatever the other flags are. An inside call with neither flag
        // set falls through to FADE.
        return !inside ? Types.OUTSIDE
                : settled ? Types.INSIDE
                : backdrop ? Types.CLOSE : Types.FADE;
    }

    /**
     * Matches both the plain and the iris closing types by reference.
     */
    static boolean isClosingBackdrop(RenderType type) {
        return type == Types.CLOSE || type == Types.IRIS_CLOSE;
    }

    static boolean isExterior(RenderType type) {
        return type == Types.OUTSIDE;
    }

    static boolean isExteriorFloor(RenderType type) {
        return type == Types.FLOOR;
    }

    public static RenderType quickWindow() {
        return Types.WINDOW;
    }

    public static RenderType floorFromOutside() {
        return Types.FLOOR;
    }

    /**
     * Covers the six view-state types; the quick window and the exterior floor are excluded.
     */
    static boolean isSurface(RenderType type) {
        return type == Types.INSIDE || type == Types.OUTSIDE
                || type == Types.FADE || type == Types.CLOSE
                || type == Types.IRIS_INSIDE || type == Types.IRIS_CLOSE;
    }

    /**
     * Registers all seven static pipelines; a pipeline left out here would not be registered with
     * the event.
     */
    @SubscribeEvent
    static void register(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(EXTERIOR);
        event.registerPipeline(EXTERIOR_FLOOR);
        event.registerPipeline(INTERIOR);
        event.registerPipeline(TRANSITION);
        event.registerPipeline(CLOSING);
        event.registerPipeline(IRIS_INTERIOR);
        event.registerPipeline(IRIS_CLOSING);
    }

    /**
     * Static-only holder; the private constructor blocks instantiation.
     */
    private DomainShaders() {
    }
}
