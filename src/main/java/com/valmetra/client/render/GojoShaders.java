/*
 * Builds the mod's render pipelines, registers them with the renderer, and wraps them in render
 * types that renderers fetch through static accessors. Pipelines are static fields made by two
 * factory helpers; the define string passed to each helper picks the fragment shader, whether
 * depth is written and whether culling is turned off. Render types live in nested holder classes,
 * so each holder's types are created by JVM class initialisation the first time one of its members
 * is touched. Several accessors read the plasma setting on every call and return vanilla eyes
 * types when it is off. Refraction types come in world and hand pairs, indexed by the handPass
 * flag that callers set with beginHandPass and endHandPass around first-person rendering.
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
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/**
 * Render pipelines and render types for the mod's shader effects. When the
 * plasma setting is off, several effects fall back to vanilla "eyes"
 * {@link RenderTypes}.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "valmetra")
public final class GojoShaders {
    /** Depth-tested, but writes no depth. */
    private static final DepthStencilState NO_DEPTH_WRITE = new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false);

    /**
     * NO_DEPTH_WRITE must stay declared above these fields: static initialisers run in text order,
     * so energy() would otherwise read null for the depth state.
     */
    public static final RenderPipeline ENERGY_SPHERE = energy("energy_sphere", "SPHERE");
    public static final RenderPipeline ENERGY_CORONA = energy("energy_corona", "CORONA");
    public static final RenderPipeline ENERGY_STORM = energy("energy_storm", "STORM");
    public static final RenderPipeline ENERGY_GALAXY = energy("energy_galaxy", "GALAXY");
    public static final RenderPipeline ENERGY_RIBBON = energy("energy_ribbon", "RIBBON");
    public static final RenderPipeline ENERGY_FILAMENT = energy("energy_filament", "FILAMENT");
    public static final RenderPipeline ENERGY_GLOW = energy("energy_glow", "GLOW");
    /**
     * NUCLEAR_STREAM is one of the three defines that energy() draws with culling off.
     */
    public static final RenderPipeline NUCLEAR_PLASMA = energy("nuclear_plasma", "NUCLEAR_PLASMA");
    public static final RenderPipeline NUCLEAR_STREAM = energy("nuclear_stream", "NUCLEAR_STREAM");
    public static final RenderPipeline NUCLEAR_AFTERGLOW = energy("nuclear_afterglow", "NUCLEAR_AFTERGLOW");
    public static final RenderPipeline BODY_FLAME = energy("body_flame", "BODY_FLAME");
    public static final RenderPipeline ENERGY_VORTEX = energy("energy_vortex", "VORTEX");
    /** Jogo flame, drawn with its own fragment shader. */
    public static final RenderPipeline JOGO_FIRE = energy("jogo_fire", "JOGO_FIRE");
    /** Fuga fire: depth-tested and writes depth. */
    public static final RenderPipeline FUGA_FIRE = energy("fuga_fire", "FIRE");
    /** Fuga column: writes depth like {@link #FUGA_FIRE}. */
    public static final RenderPipeline FUGA_COLUMN = energy("fuga_column", "FIRE_COLUMN");
    /** Fist flames, drawn double-sided. */
    public static final RenderPipeline FIST_FIRE = energy("fist_fire", "FIST_FIRE");
    /** Knuckle flames, drawn double-sided. */
    private static final RenderPipeline KNUCKLE_FIRE = energy("knuckle_fire", "KNUCKLE_FIRE");

    /**
     * A null define makes refraction() skip withShaderDefine, so the lens compiles the refraction
     * shaders with no define at all.
     */
    public static final RenderPipeline REFRACT_LENS = refraction("refract_lens", null);
    public static final RenderPipeline REFRACT_RING = refraction("refract_ring", "RING");
    /**
     * Private, but still registered in registerPipelines and reached through nuclearRing().
     */
    private static final RenderPipeline NUCLEAR_RING = refraction("refract_nuclear_ring", "NUCLEAR_RING");
    public static final RenderPipeline REFRACT_RIBBON = refraction("refract_ribbon", "RIBBON");
    /** Thrown slash: energy vertex shader with its own fragment shader, double-sided. */
    public static final RenderPipeline SUKUNA_SLASH = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(ValmeTra.id("pipeline/sukuna_slash"))
            .withVertexShader(ValmeTra.id("core/energy"))
            .withFragmentShader(ValmeTra.id("core/sukuna_slash"))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false)
            .withVertexBinding(0, DefaultVertexFormat.ENTITY)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(NO_DEPTH_WRITE)
            .build();

    /**
     * Every energy pipeline shares the core/energy vertex shader and passes its define through.
     * Only "JOGO_FIRE" swaps in the core/jogo_fire fragment shader, only "FIRE" and "FIRE_COLUMN"
     * write depth, and only three defines disable culling. Example: energy("fuga_fire", "FIRE")
     * gives location pipeline/fuga_fire, the energy fragment shader with define FIRE, a depth
     * state that writes, and default culling.
     */
    private static RenderPipeline energy(String name, String define) {
        // The builder is kept in a variable because culling is added conditionally before build().
        RenderPipeline.Builder b = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(ValmeTra.id("pipeline/" + name))
                .withVertexShader(ValmeTra.id("core/energy"))
                .withFragmentShader(ValmeTra.id("JOGO_FIRE".equals(define) ? "core/jogo_fire" : "core/energy"))
                .withShaderDefine(define)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                // Only the Fuga fire and column write depth; everything else
                // is depth-tested without writing.
                .withDepthStencilState(!"FIRE".equals(define) && !"FIRE_COLUMN".equals(define)
                        ? NO_DEPTH_WRITE
                        : new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true));
        // These meshes are drawn double-sided.
        if ("NUCLEAR_STREAM".equals(define) || "FIST_FIRE".equals(define) || "KNUCKLE_FIRE".equals(define)) {
            b.withCull(false);
        }
        return b.build();
    }

    /**
     * Both shaders are core/refraction. Every refraction pipeline is double-sided and depth-tested
     * without writing, and differs only by location and optional define.
     */
    private static RenderPipeline refraction(String name, String define) {
        RenderPipeline.Builder b = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(ValmeTra.id("pipeline/" + name))
                .withVertexShader(ValmeTra.id("core/refraction"))
                .withFragmentShader(ValmeTra.id("core/refraction"));
        if (define != null) b.withShaderDefine(define);
        return b.withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withCull(false)
                .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(NO_DEPTH_WRITE)
                .build();
    }

    /**
     * Registers all 22 pipeline fields above, including the private KNUCKLE_FIRE and NUCLEAR_RING;
     * a pipeline added above needs its own line here to be registered.
     */
    @SubscribeEvent
    static void registerPipelines(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(SUKUNA_SLASH);
        event.registerPipeline(ENERGY_SPHERE);
        event.registerPipeline(ENERGY_RIBBON);
        event.registerPipeline(ENERGY_CORONA);
        event.registerPipeline(ENERGY_STORM);
        event.registerPipeline(ENERGY_GALAXY);
        event.registerPipeline(ENERGY_FILAMENT);
        event.registerPipeline(ENERGY_GLOW);
        event.registerPipeline(NUCLEAR_PLASMA);
        event.registerPipeline(NUCLEAR_STREAM);
        event.registerPipeline(NUCLEAR_AFTERGLOW);
        event.registerPipeline(BODY_FLAME);
        event.registerPipeline(ENERGY_VORTEX);
        event.registerPipeline(JOGO_FIRE);
        event.registerPipeline(FUGA_FIRE);
        event.registerPipeline(FUGA_COLUMN);
        event.registerPipeline(FIST_FIRE);
        event.registerPipeline(KNUCKLE_FIRE);
        event.registerPipeline(REFRACT_LENS);
        event.registerPipeline(REFRACT_RING);
        event.registerPipeline(NUCLEAR_RING);
        event.registerPipeline(REFRACT_RIBBON);
    }

    /** Sphere render types, cached per texture. */
    private static final Function<Identifier, RenderType> SPHERE_TYPES = Util.memoize(texture ->
            RenderType.create("valmetra_energy_sphere", RenderSetup.builder(ENERGY_SPHERE)
                    .withTexture("Sampler0", texture, () -> RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR))
                    .sortOnUpload()
                    .createRenderSetup()));
    /** Ribbon render types, cached per texture. */
    private static final Function<Identifier, RenderType> RIBBON_TYPES = Util.memoize(texture ->
            RenderType.create("valmetra_energy_ribbon", RenderSetup.builder(ENERGY_RIBBON)
                    .withTexture("Sampler0", texture, () -> RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR))
                    .sortOnUpload()
                    .createRenderSetup()));

    /** Detail render types; each samples the plain {@link BlueSphereLayer#WHITE} texture. */
    private static final class Detail {
        /**
         * Unlike the sphere and ribbon types, these set no sampler supplier and do not sort on
         * upload.
         */
        static final RenderType LINE = type("filament", ENERGY_FILAMENT);
        static final RenderType GLOW = type("glow", ENERGY_GLOW);
        static final RenderType NUCLEAR_CORE = type("nuclear_plasma", NUCLEAR_PLASMA);
        static final RenderType BODY = type("body_flame", BODY_FLAME);
        static final RenderType VORTEX = type("vortex", ENERGY_VORTEX);
        static final RenderType SLASH = type("sukuna_slash", SUKUNA_SLASH);
        static final RenderType JOGO = type("jogo_fire", JOGO_FIRE);
        static final RenderType FIRE = type("fuga_fire", FUGA_FIRE);
        static final RenderType COLUMN = type("fuga_column", FUGA_COLUMN);

        /**
         * Prefixes the name, so "filament" becomes "valmetra_filament".
         */
        private static RenderType type(String name, RenderPipeline pipeline) {
            return RenderType.create("valmetra_" + name, RenderSetup.builder(pipeline)
                    .withTexture("Sampler0", BlueSphereLayer.WHITE)
                    .createRenderSetup());
        }
    }

    /**
     * Each accessor returns the same instance on every call, which the identity checks in
     * detailOrder rely on.
     */
    public static RenderType filament() { return Detail.LINE; }
    public static RenderType nuclearPlasma() { return Detail.NUCLEAR_CORE; }
    public static RenderType glow() { return Detail.GLOW; }
    public static RenderType bodyFlame() { return Detail.BODY; }
    public static RenderType vortex() { return Detail.VORTEX; }
    public static RenderType slash() { return Detail.SLASH; }
    public static RenderType jogoFire() { return Detail.JOGO; }
    /** Fuga fire, or the vanilla eyes type over the core texture when plasma is off. */
    public static RenderType fire() {
        // The setting is read per call, so toggling plasma changes the result on the next call
        // without rebuilding anything.
        return ClientConfig.plasma() ? Detail.FIRE : RenderTypes.eyes(BlueSphereLayer.CORE);
    }
    public static RenderType fireColumn() {
        return Detail.COLUMN;
    }

    /** Flame render types over their own effect textures: FIST_FIRE for the
     *  fist and reinforcement flames, KNUCKLE_FIRE for the knuckles. */
    private static final class FistFire {
        /**
         * TYPE and REINFORCEMENT share the FIST_FIRE pipeline with different textures; KNUCKLES
         * uses the KNUCKLE_FIRE pipeline but the reinforcement_flame texture.
         */
        static final RenderType TYPE = flame(FIST_FIRE, "fist_fire", "fist_fire");
        static final RenderType REINFORCEMENT = flame(FIST_FIRE, "reinforcement_flame", "reinforcement_flame");
        static final RenderType KNUCKLES = flame(KNUCKLE_FIRE, "knuckle_fire", "reinforcement_flame");

        /**
         * The texture name maps to textures/effect/<texture>.png, so "fist_fire" becomes
         * textures/effect/fist_fire.png, sampled clamp-to-edge with linear filtering.
         */
        private static RenderType flame(RenderPipeline pipeline, String name, String texture) {
            return RenderType.create("valmetra_" + name, RenderSetup.builder(pipeline)
                    .withTexture("Sampler0", ValmeTra.id("textures/effect/" + texture + ".png"),
                            () -> RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR))
                    .sortOnUpload()
                    .createRenderSetup());
        }
    }

    static RenderType reinforcementFlame() { return FistFire.REINFORCEMENT; }
    static RenderType knuckleFire() { return FistFire.KNUCKLES; }

    public static RenderType fistFire() {
        return FistFire.TYPE;
    }

    static int detailOrder(RenderType type) {
        return type == Detail.LINE ? 10 : type == Detail.GLOW ? 9 : type == Detail.VORTEX ? 2
                : type == Detail.SLASH ? 11 : type == Detail.FIRE ? 6 : type == Detail.COLUMN ? 7
                : type == Detail.BODY ? 8 : type == FistFire.TYPE ? 7 : 0;
    }

    private static final class Corona {
        /**
         * Corona sits in its own holder, separate from Detail, so Detail can initialise without
         * creating it.
         */
        private static final RenderType TYPE = RenderType.create("valmetra_energy_corona", RenderSetup.builder(ENERGY_CORONA)
                .withTexture("Sampler0", BlueSphereLayer.WHITE)
                .createRenderSetup());
    }

    public static RenderType corona() {
        // When plasma is off this returns the eyes type over the flare texture.
        return ClientConfig.plasma() ? Corona.TYPE : RenderTypes.eyes(BlueSphereLayer.FLARE);
    }

    /** Whether {@code type} is the corona, storm or galaxy render type. */
    static boolean isCorona(RenderType type) {
        // The comparison is by identity, so the eyes fallback from corona() does not match.
        // storm() and galaxy() have no fallback and return these plasma types whatever the
        // setting.
        return type == Corona.TYPE || type == Plasma.STORM || type == Plasma.GALAXY;
    }

    private static final class Plasma {
        /**
         * STORM and GALAXY share the WHITE texture and default sampling with the Detail types.
         */
        private static final RenderType STORM = RenderType.create("valmetra_energy_storm", RenderSetup.builder(ENERGY_STORM)
                .withTexture("Sampler0", BlueSphereLayer.WHITE)
                .createRenderSetup());
        private static final RenderType GALAXY = RenderType.create("valmetra_energy_galaxy", RenderSetup.builder(ENERGY_GALAXY)
                .withTexture("Sampler0", BlueSphereLayer.WHITE)
                .createRenderSetup());
    }

    public static RenderType storm() { return Plasma.STORM; }
    public static RenderType galaxy() { return Plasma.GALAXY; }

    // ---- Refraction: screen-copy shimmer

    /** Every refraction render type, world and hand variants, kept by identity. */
    private static final Set<RenderType> REFRACTION_TYPES =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /** Whether first-person hands are being rendered; hands use the types
     *  that sample the hand copy. */
    private static boolean handPass;

    /** Lazily created refraction types: index 0 samples the world copy,
     *  index 1 the hand copy. */
    private static final class Refraction {
        /**
         * Each array is filled by refractionTypes, which also adds both entries to
         * REFRACTION_TYPES. This happens when the holder initialises, on the first call to lens,
         * ring, nuclearRing or warpRibbon, so any type those methods return is already in the set.
         */
        private static final RenderType[] LENS =
                GojoShaders.refractionTypes("valmetra_refract_lens", REFRACT_LENS);
        private static final RenderType[] RING =
                GojoShaders.refractionTypes("valmetra_refract_ring", REFRACT_RING);
        private static final RenderType[] NUCLEAR =
                GojoShaders.refractionTypes("valmetra_refract_nuclear_ring", NUCLEAR_RING);
        private static final RenderType[] RIBBON =
                GojoShaders.refractionTypes("valmetra_refract_ribbon", REFRACT_RIBBON);
    }

    /**
     * The order is fixed: index 0 samples the world copy and index 1 the hand copy. Example:
     * "valmetra_refract_lens" yields "valmetra_refract_lens" and "valmetra_refract_lens_hand".
     * After the holder initialises, the set holds eight types.
     */
    private static RenderType[] refractionTypes(String name, RenderPipeline pipeline) {
        RenderType[] pair = {
                refractionType(name, pipeline, SceneCopy.WORLD),
                refractionType(name + "_hand", pipeline, SceneCopy.HAND)};
        // The set is identity-based, so membership means the very instance created here.
        REFRACTION_TYPES.addAll(List.of(pair));
        return pair;
    }

    /** Whether {@code type} is one of this mod's refraction types (world or hand). */
    static boolean isRefraction(RenderType type) {
        return REFRACTION_TYPES.contains(type);
    }

    /**
     * Skips the plasma check that sphere() makes and always returns the memoized plasma type.
     */
    static RenderType plasmaSphere(Identifier texture) {
        return SPHERE_TYPES.apply(texture);
    }

    /**
     * Like plasmaSphere, this ignores the plasma setting.
     */
    static RenderType plasmaRibbon(Identifier texture) {
        return RIBBON_TYPES.apply(texture);
    }

    /**
     * The scene identifier is bound as Sampler0, so the shader samples the screen copy named by
     * SceneCopy. These types do not sort on upload.
     */
    private static RenderType refractionType(String name, RenderPipeline pipeline, Identifier scene) {
        return RenderType.create(name, RenderSetup.builder(pipeline)
                .withTexture("Sampler0", scene, () -> RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR))
                .createRenderSetup());
    }

    private GojoShaders() {}

    /** Bracket first-person hand rendering. */
    public static void beginHandPass() { handPass = true; }

    /**
     * handPass is a plain flag with no nesting count, so one end call clears any number of begin
     * calls.
     */
    public static void endHandPass() { handPass = false; }

    public static boolean inHandPass() { return handPass; }

    /** The plasma sphere type, or the vanilla eyes type when plasma is off. */
    public static RenderType sphere(Identifier texture) {
        // The memoizer returns the same RenderType for equal texture identifiers, so repeated
        // calls with one texture create no new types.
        return ClientConfig.plasma() ? SPHERE_TYPES.apply(texture) : RenderTypes.eyes(texture);
    }

    /** The plasma ribbon type, or the vanilla eyes type when plasma is off. */
    public static RenderType ribbon(Identifier texture) {
        return ClientConfig.plasma() ? RIBBON_TYPES.apply(texture) : RenderTypes.eyes(texture);
    }

    // ---- Refraction: screen-copy shimmer

    /** Whether world distortion can draw: never during the hand pass or with
     *  distortion disabled; otherwise requests the world scene copy and
     *  reports whether it is ready. */
    public static boolean distortion() {
        // During the hand pass this returns false without requesting a world copy. The request
        // comes before the readiness check, so the copy is requested even on frames where it is
        // not ready yet.
        if (!handPass && ClientConfig.distortion()) {
            SceneCopy.request(false);
            return SceneCopy.ready(false);
        }
        return false;
    }

    /** Like {@link #distortion()}, for the hand scene copy. */
    public static boolean handDistortion() {
        // Unlike distortion(), this does not check handPass and depends only on the distortion
        // setting.
        if (!ClientConfig.distortion()) return false;
        SceneCopy.request(true);
        return SceneCopy.ready(true);
    }

    /** Distortion lens type for the current pass. */
    public static RenderType lens() { return Refraction.LENS[handPass ? 1 : 0]; }

    /** Distortion ring type for the current pass. */
    public static RenderType ring() { return Refraction.RING[handPass ? 1 : 0]; }

    /** Nuclear refraction ring; always the world-pass variant. */
    static RenderType nuclearRing() { return Refraction.NUCLEAR[0]; }

    /** Distortion ribbon type for the current pass. */
    public static RenderType warpRibbon() { return Refraction.RIBBON[handPass ? 1 : 0]; }

    /** Pack warp parameters into one ARGB color for the refraction shader;
     *  the hand pass halves the strength. */
    public static int warp(float dirX, float dirZ, float width, float alpha) {
        // Example: dirX 1, dirZ -1, width 0.5, alpha 0.8 outside the hand pass gives r 255, g 0, b
        // round(127.5) = 128 and a 204, so 0xCCFF0080. In the hand pass alpha becomes 0.4 and a
        // becomes 102 (0x66).
        if (handPass) alpha *= 0.5F;
        // Maps direction components from -1..1 onto 0..1 so they fit an unsigned channel.
        int r = channel(dirX * 0.5F + 0.5F);
        int g = channel(dirZ * 0.5F + 0.5F);
        int b = channel(width);
        int a = channel(alpha);
        // The layout is alpha in the top byte, then red, green and blue.
        return a << 24 | r << 16 | g << 8 | b;
    }

    private static int channel(float value) {
        // Clamping before scaling keeps every channel in 0..255; for example, 1.3 gives 255 and
        // -0.2 gives 0.
        return Math.round(Math.max(0.0F, Math.min(1.0F, value)) * 255.0F);
    }
}
