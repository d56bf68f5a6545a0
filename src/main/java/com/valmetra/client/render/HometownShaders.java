/*
 * Defines the custom render pipelines for the hometown visuals and wraps each in a render type
 * that the renderer can query. Pipelines are built as static constants when the class loads, and
 * register hands all twelve to the pipeline event. Render types are created later, inside the
 * nested holder class, and the public accessors return them. The backdrop, surface and order
 * predicates sort geometry by comparing render-type identity, so callers must pass the exact
 * instances returned here.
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
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/** Hometown render pipelines and render types, with Iris composite variants. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class HometownShaders {
    /**
     * Every pipeline built here has culling off, uses entity vertices drawn as quads, and has a
     * depth test of greater-or-equal with depth writes on. A vertex name of "entity" selects the
     * vanilla core/entity shader. Any other name resolves to a shader in this mod's namespace, and
     * the fragment shader always does. The location is derived from the name, so each name must be
     * unique.
     */
    private static RenderPipeline pipeline(String name, String vertex, String fragment, boolean sky, boolean iris) {
        RenderPipeline.Builder b = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(ValmeTra.id("pipeline/hometown_" + name))
                .withVertexShader(vertex.equals("entity")
                        ? Identifier.withDefaultNamespace("core/entity") : ValmeTra.id("core/" + vertex))
                .withFragmentShader(ValmeTra.id("core/" + fragment))
                .withShaderDefine("EMISSIVE").withShaderDefine("NO_OVERLAY")
                .withShaderDefine("NO_CARDINAL_LIGHTING")
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withColorTargetState(ColorTargetState.DEFAULT)
                .withCull(false).withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true));
        // Only these two names get translucent blending, and the choice is made by string.
        // Renaming either constant's name argument silently switches it back to the default opaque
        // color target.
        if (name.equals("soul_hands") || name.equals("jogo_mesh")) b.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT));
        // The define is applied last and changes no other state. SKY and IRIS_SKY share both
        // shaders and differ only by this define.
        if (iris) b.withShaderDefine("IRIS_COMPOSITE");
        return b.build();
    }

    /**
     * The sky, iron, garden, soul and love skies all share the hometown_domain vertex shader.
     * Every one except SKY is built with the Iris composite define.
     */
    private static final RenderPipeline SKY = pipeline("sky", "hometown_domain", "hometown_domain", true, false);
    private static final RenderPipeline IRIS_SKY = pipeline("iris_sky", "hometown_domain", "hometown_domain", true, true);
    private static final RenderPipeline IRON_SKY = pipeline("iron_sky", "hometown_domain", "iron_mountain", true, true);
    private static final RenderPipeline GARDEN_SKY = pipeline("garden_sky", "hometown_domain", "chimera_shadow_garden", true, true);
    private static final RenderPipeline SOUL_SKY = pipeline("soul_sky", "hometown_domain", "self_embodiment", true, true);
    private static final RenderPipeline JOGO_MESH = pipeline("jogo_mesh", "entity", "jogo_mesh", false, false);
    private static final RenderPipeline SOUL_HANDS = pipeline("soul_hands", "entity", "soul_hands", false, false);
    private static final RenderPipeline LOVE_SKY = pipeline("love_sky", "hometown_domain", "mutual_love", true, true);
    private static final RenderPipeline LOVE_CITY = pipeline("love_city", "hometown_city", "mutual_love_city", false, false);
    private static final RenderPipeline CITY = pipeline("city", "hometown_city", "hometown_city", false, false);
    private static final RenderPipeline SHELL = pipeline("shell", "entity", "hometown_shell", false, false);
    /**
     * Built by hand rather than through pipeline(), because snow needs translucent blending
     * together with depth writes turned off. Snow still depth-tests against the scene but never
     * occludes anything drawn after it.
     */
    private static final RenderPipeline SNOW = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(ValmeTra.id("pipeline/hometown_snow"))
            .withVertexShader("core/entity").withFragmentShader(ValmeTra.id("core/hometown_snow"))
            .withShaderDefine("EMISSIVE").withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING").withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withCull(false)
            .withVertexBinding(0, DefaultVertexFormat.ENTITY).withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false)).build();

    /** Composite skies sample the scene depth copy; everything else samples a white texture. */
    private static RenderType type(String name, RenderPipeline p) {
        // The texture is chosen by pipeline identity, so the plain SKY pipeline samples the white
        // texture even though it is a sky. Each call creates a new RenderType, which is why the
        // results are cached in Types.
        return RenderType.create("valmetra_hometown_" + name, RenderSetup.builder(p)
                .withTexture("Sampler0", p == IRON_SKY || p == IRIS_SKY || p == LOVE_SKY || p == SOUL_SKY || p == GARDEN_SKY
                        ? SceneCopy.DEPTH : BlueSphereLayer.WHITE)
                .createRenderSetup());
    }

    /** Per-pipeline render-type cache slots; initialized together on the first client access. */
    private static final class Types {
        /**
         * Keeping these fields in a nested class defers the create calls until an accessor or
         * predicate first touches Types. SceneCopy.DEPTH and BlueSphereLayer.WHITE are therefore
         * only read then, not when the outer class loads for pipeline registration.
         */
        static final RenderType JOGO_MESH_TYPE = type("jogo_mesh", JOGO_MESH);
        static final RenderType IRON_SKY_TYPE = type("iron_sky", IRON_SKY);
        static final RenderType GARDEN_SKY_TYPE = type("garden_sky", GARDEN_SKY);
        static final RenderType SOUL_SKY_TYPE = type("soul_sky", SOUL_SKY);
        static final RenderType SOUL_HANDS_TYPE = type("soul_hands", SOUL_HANDS);
        static final RenderType LOVE_SKY_TYPE = type("love_sky", LOVE_SKY);
        static final RenderType LOVE_CITY_TYPE = type("love_city", LOVE_CITY);
        static final RenderType SKY_TYPE = type("sky", SKY);
        static final RenderType IRIS_TYPE = type("iris_sky", IRIS_SKY);
        static final RenderType CITY_TYPE = type("city", CITY);
        static final RenderType SHELL_TYPE = type("shell", SHELL);
        static final RenderType SNOW_TYPE = type("snow", SNOW);
    }

    public static RenderType jogoMesh() { return Types.JOGO_MESH_TYPE; }
    public static RenderType ironSky() { return Types.IRON_SKY_TYPE; }
    public static RenderType gardenSky() { return Types.GARDEN_SKY_TYPE; }
    public static RenderType soulSky() { return Types.SOUL_SKY_TYPE; }
    public static RenderType soulHands() { return Types.SOUL_HANDS_TYPE; }
    public static RenderType loveSky() { return Types.LOVE_SKY_TYPE; }
    public static RenderType loveCity() { return Types.LOVE_CITY_TYPE; }
    /**
     * Returns the Iris composite type. SKY_TYPE has no accessor of its own, but backdrop and
     * surface still recognise it.
     */
    public static RenderType sky() { return Types.IRIS_TYPE; }
    public static RenderType city() { return Types.CITY_TYPE; }
    public static RenderType shell() { return Types.SHELL_TYPE; }
    public static RenderType snow() { return Types.SNOW_TYPE; }

    /**
     * Matches the six sky types by reference equality. A RenderType built elsewhere with the same
     * pipeline would not count.
     */
    public static boolean backdrop(RenderType t) { return t == Types.GARDEN_SKY_TYPE || t == Types.IRON_SKY_TYPE
            || t == Types.SOUL_SKY_TYPE || t == Types.LOVE_SKY_TYPE
            || t == Types.SKY_TYPE || t == Types.IRIS_TYPE; }
    /**
     * Adds the five mesh, city and shell types to the backdrop set. The snow type is the only type
     * from this class that is not a surface.
     */
    public static boolean surface(RenderType t) { return backdrop(t) || t == Types.JOGO_MESH_TYPE
            || t == Types.SOUL_HANDS_TYPE || t == Types.LOVE_CITY_TYPE || t == Types.CITY_TYPE || t == Types.SHELL_TYPE; }
    /** Backdrop first, then meshes, then shells, snow last. */
    public static int order(RenderType t) {
        // Gives skies -3, the mesh and city types -1, the shell 1 and snow 11. For example,
        // order(snow()) is 11 and order(ironSky()) is -3. Any type not from this class falls
        // through to 0, between the meshes and the shell.
        return backdrop(t) ? -3 : (t == Types.JOGO_MESH_TYPE || t == Types.SOUL_HANDS_TYPE
                || t == Types.CITY_TYPE || t == Types.LOVE_CITY_TYPE) ? -1
                : t == Types.SHELL_TYPE ? 1 : t == Types.SNOW_TYPE ? 11 : 0;
    }

    @SubscribeEvent
    public static void register(RegisterRenderPipelinesEvent event) {
        // Registers every pipeline constant exactly once; the array holds all twelve. A newly
        // added pipeline must also be listed here or it will not be registered.
        for (RenderPipeline p : new RenderPipeline[] {JOGO_MESH, IRON_SKY, SKY, IRIS_SKY, CITY,
                SHELL, SNOW, LOVE_SKY, LOVE_CITY, SOUL_SKY, SOUL_HANDS, GARDEN_SKY}) event.registerPipeline(p);
    }

    private HometownShaders() {}
}
