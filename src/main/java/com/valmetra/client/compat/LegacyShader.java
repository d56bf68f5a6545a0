/*
 * A fluent builder collects an id, two stage sources, defines and fixed-function settings.
 * register() compiles a ShaderInstance whose every file lookup goes through resource(), and the
 * callback handed to the event stores the result in shader. Material pairs a pipeline with ordered
 * textures, and layer() turns that into a RenderType whose shader state reads shader through a
 * supplier, so render types can be built before registration has run. EMISSIVE and emissive() walk
 * that whole path, while vanillaTranslucent() builds a RenderType from inherited shard constants
 * only.
 */
package com.valmetra.client.compat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterShadersEvent;

/** Builds a shader program from existing vertex and fragment sources, rewriting
 * the program's descriptor and sources as they are loaded, and registers it with
 * Forge so the compiled {@link ShaderInstance} is kept. */
public final class LegacyShader extends net.minecraft.client.renderer.RenderStateShard {
    /**
     * Only builder() creates instances; the superclass gets the name "valmetra" and empty setup
     * and clear actions, and extending RenderStateShard lets the static methods below use its
     * inherited shard constants unqualified.
     */
    private LegacyShader() { super("valmetra", () -> {}, () -> {}); }

    /**
     * Picks the transparency shard in layer(): OPAQUE and LIGHTNING map to inherited constants,
     * TRANSLUCENT to ALPHA_BLEND.
     */
    public enum Blend { OPAQUE, TRANSLUCENT, LIGHTNING }
    /**
     * In layer(), always chooses between two inherited depth-test shards and write between two
     * write-mask shards; the builder default is Depth(false, true), and READ differs from it only
     * in not writing.
     */
    public record Depth(boolean always, boolean write) {}
    public static final Depth READ = new Depth(false, false);

    /**
     * Set by name(); register() and resource() both read it, so name() must be called before
     * register().
     */
    private ResourceLocation id;
    private ResourceLocation vertex;
    private ResourceLocation fragment;
    private VertexFormat format = DefaultVertexFormat.f_85812_;
    private Blend blend = Blend.OPAQUE;
    private Depth depth = new Depth(false, true);
    private boolean cull = true;
    /**
     * Each entry becomes one #define line in every rewritten stage source, in insertion order;
     * duplicates are kept.
     */
    private final List<String> defines = new ArrayList<>();
    /**
     * Null until the registration callback runs; layers read it through a supplier only when
     * drawn.
     */
    private ShaderInstance shader;

    public static LegacyShader builder() { return new LegacyShader(); }
    /**
     * Only a leading "pipeline/" is replaced. For example, valmetra:pipeline/effect_emissive
     * becomes valmetra:port/effect_emissive, and that id is what resource() matches on.
     */
    public LegacyShader name(ResourceLocation name) {
        id = loc(name.m_135827_(), name.m_135815_().replaceFirst("^pipeline/", "port/"));
        return this;
    }
    public LegacyShader vertex(ResourceLocation resource) { vertex = resource; return this; }
    public LegacyShader fragment(ResourceLocation resource) { fragment = resource; return this; }
    /**
     * String overloads always use the minecraft namespace, e.g. vertex("core/entity") gives
     * minecraft:core/entity, which resource() then redirects.
     */
    public LegacyShader vertex(String path) { return vertex(loc("minecraft", path)); }
    public LegacyShader fragment(String path) { return fragment(loc("minecraft", path)); }
    public LegacyShader define(String flag) { defines.add(flag); return this; }
    public LegacyShader format(VertexFormat input) { format = input; return this; }
    public LegacyShader blend(Blend mode) { blend = mode; return this; }
    public LegacyShader depth(Depth mode) { depth = mode; return this; }
    public LegacyShader cull(boolean enable) { cull = enable; return this; }

    private static ResourceLocation loc(String ns, String path) {
        return new ResourceLocation(ns, path);
    }

    /**
     * An IOException from building the instance is rethrown unchecked with the id in its message.
     */
    public void register(RegisterShadersEvent event) {
        ResourceProvider resources = event.getResourceProvider();
        try {
            ShaderInstance instance = new ShaderInstance(path -> resource(resources, path), id, format) {
                // Before delegating to the superclass, fills GojoCameraCell when the program
                // declares it (only descriptors built for vertex path core/six_eyes_aura add it)
                // with the camera position reduced on each axis by mod4096.
                @Override public void m_173363_() {
                    Uniform cell = m_173348_("GojoCameraCell");
                    if (cell != null) {
                        Vec3 pos = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
                        cell.m_5889_(mod4096(pos.f_82479_), mod4096(pos.f_82480_), mod4096(pos.f_82481_));
                    }
                    super.m_173363_();
                }
            };
            // The callback overwrites shader with the compiled instance, so a later register()
            // call replaces an earlier result.
            event.registerShader(instance, compiled -> shader = compiled);
        } catch (IOException error) {
            throw new UncheckedIOException("Loading " + id, error);
        }
    }

    /**
     * Floored modulo keeps results non-negative: 5000 gives 904, and -1 gives -1 - (-1 * 4096) =
     * 4095, where % would give -1.
     */
    private static float mod4096(double value) {
        return (float) (value - Math.floor(value / 4096.0) * 4096.0);
    }

    /**
     * Intercepts only ids in the pipeline's namespace whose path is shaders/core/ plus the id
     * path, then a dot and json, vsh or fsh; all else is looked up unchanged. For id
     * valmetra:port/effect_emissive, valmetra:shaders/core/port/effect_emissive.vsh is rewritten,
     * but .../effect_emissive_extra.vsh is not, because the prefix must be followed by a dot.
     */
    private Optional<Resource> resource(ResourceProvider packs, ResourceLocation path) {
        String prefix = "shaders/core/" + id.m_135815_();
        if (!path.m_135827_().equals(id.m_135827_()) || !path.m_135815_().startsWith(prefix + ".")) {
            return packs.m_213713_(path);
        }
        String suffix = path.m_135815_().substring(prefix.length());
        boolean descriptor = suffix.equals(".json");
        if (!descriptor && !suffix.equals(".vsh") && !suffix.equals(".fsh")) return packs.m_213713_(path);
        // Anything but .vsh, the descriptor included, takes fragment here; the descriptor branch
        // below never uses input.
        ResourceLocation input = suffix.equals(".vsh") ? vertex : fragment;
        // The vanilla entity stage is read from valmetra:core/legacy_entity instead, whichever
        // stage is requested.
        if (input.m_135827_().equals("minecraft") && input.m_135815_().equals("core/entity")) {
            input = loc("valmetra", "core/legacy_entity");
        }
        // All pipelines share one descriptor file; stages resolve to shaders/ plus the stage path
        // plus the suffix, so EMISSIVE's vertex stage reads
        // valmetra:shaders/core/legacy_entity.vsh.
        ResourceLocation source = descriptor
                ? loc("valmetra", "shaders/legacy_program.json")
                : loc(input.m_135827_(), "shaders/" + input.m_135815_() + suffix);
        // Keeps the source's pack and defers reading: the rewrite runs each time the returned
        // resource is opened, and a missing source gives an empty Optional.
        return packs.m_213713_(source).map(original -> new Resource(original.m_247173_(), () -> {
            String text;
            try (InputStream in = original.m_215507_()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (descriptor) {
                JsonObject json = JsonParser.parseString(text).getAsJsonObject();
                // Matches on the vertex path alone, ignoring its namespace, and adds a three-float
                // uniform starting at zeros that the overriding method in register() updates.
                if (vertex.m_135815_().equals("core/six_eyes_aura")) {
                    JsonObject cell = new JsonObject();
                    cell.addProperty("name", "GojoCameraCell");
                    cell.addProperty("type", "float");
                    cell.addProperty("count", 3);
                    cell.add("values", JsonParser.parseString("[0,0,0]"));
                    json.getAsJsonArray("uniforms").add(cell);
                }
                // Both stage names become the pipeline id, so the program's stage requests come
                // back under the prefix checked above and reach the source-rewriting branch.
                json.addProperty("vertex", id.toString());
                json.addProperty("fragment", id.toString());
                text = json.toString();
            } else {
                // Defines go right after the #version line.
                int line = text.indexOf('\n');
                // Opening the resource throws IOException naming the source unless the text starts
                // with #version and contains a newline.
                if (line < 0 || !text.startsWith("#version")) {
                    throw new IOException("Missing #version in " + source);
                }
                StringBuilder flags = new StringBuilder();
                for (String flag : defines) flags.append("#define ").append(flag).append(" 1\n");
                // With defines [A, B], "#version 150\nvoid main..." becomes "#version 150\n#define
                // A 1\n#define B 1\nvoid main..."; with no defines the text is unchanged.
                text = text.substring(0, line + 1) + flags + text.substring(line + 1);
            }
            return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        }));
    }

    public static Material material(LegacyShader pipeline) { return new Material(pipeline); }

    /** Material values activate the pipeline state only when drawn. */
    public static final class Material {
        private final LegacyShader pipeline;
        private final List<ResourceLocation> textures = new ArrayList<>();
        /**
         * Runs parallel to textures: index i holds the linear flag for texture i.
         */
        private final List<Boolean> smoothing = new ArrayList<>();
        private boolean sorted;
        private boolean outline;

        Material(LegacyShader pipeline) { this.pipeline = pipeline; }

        public Material texture(String sampler, ResourceLocation texture) {
            return texture(sampler, texture, false);
        }

        public Material texture(String sampler, ResourceLocation texture, boolean linear) {
            // Takes the digits after "Sampler" as the slot and requires it to equal the count
            // already added, so samplers must come as Sampler0, Sampler1 and so on; adding
            // Sampler1 first throws IllegalArgumentException, and a name with no number throws
            // NumberFormatException.
            int slot = Integer.parseInt(sampler.substring("Sampler".length()));
            if (slot != textures.size()) throw new IllegalArgumentException("Out-of-order texture " + sampler);
            textures.add(texture);
            smoothing.add(linear);
            return this;
        }

        public Material sorted() { sorted = true; return this; }
        public Material outline() { outline = true; return this; }
    }

    /**
     * Reads both stages from minecraft:core/entity, which resource() redirects to
     * valmetra:core/legacy_entity, blends translucently and tests depth without writing it.
     */
    private static final LegacyShader EMISSIVE = builder()
            .name(loc("valmetra", "pipeline/effect_emissive"))
            .vertex("core/entity")
            .fragment("core/entity")
            .blend(Blend.TRANSLUCENT)
            .depth(READ);
    /**
     * Builds one layer per texture, all named valmetra_effect_emissive and bound at Sampler0, with
     * the function wrapped by Util.m_143827_.
     */
    private static final Function<ResourceLocation, net.minecraft.client.renderer.RenderType> EMISSIVE_TYPES =
            Util.m_143827_(texture -> layer("valmetra_effect_emissive",
                    material(EMISSIVE).texture("Sampler0", texture)));

    /**
     * Must run during shader registration before emissive layers draw; until then their shader
     * supplier yields null.
     */
    public static void registerEmissive(RegisterShadersEvent event) { EMISSIVE.register(event); }

    public static RenderType emissive(ResourceLocation texture) { return EMISSIVE_TYPES.apply(texture); }

    /**
     * Binds the texture with both flags false, passes true for both boolean arguments and for the
     * composite flag, and uses no LegacyShader at all.
     */
    public static RenderType vanillaTranslucent(String name, ResourceLocation texture) {
        RenderType.CompositeState.CompositeStateBuilder states = RenderType.CompositeState.m_110628_()
                .m_173292_(f_173066_)
                .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                .m_110685_(f_110139_)
                .m_110661_(f_110110_)
                .m_110671_(f_110152_)
                .m_110677_(f_110154_);
        return RenderType.m_173215_(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                4096, true, true, states.m_110691_(true));
    }

    /**
     * Colour blends by source alpha, but alpha becomes src + dst * (1 - srcAlpha): alpha 0.5 drawn
     * over 1.0 leaves 1.0, and over 0 leaves 0.5.
     */
    private static final RenderStateShard.TransparencyStateShard ALPHA_BLEND =
            new RenderStateShard.TransparencyStateShard(
                    "valmetra_translucent",
                    () -> {
                        RenderSystem.enableBlend();
                        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                    },
                    () -> {
                        // Clearing disables blending and restores the default function, so later
                        // draws do not inherit this one.
                        RenderSystem.disableBlend();
                        RenderSystem.defaultBlendFunc();
                    });

    /**
     * Reads the pipeline's cull, depth, blend and format as they are at call time, so later
     * builder calls do not change render types already built.
     */
    public static RenderType layer(String name, Material material) {
        LegacyShader p = material.pipeline;
        RenderType.CompositeState.CompositeStateBuilder builder = RenderType.CompositeState.m_110628_()
                .m_173292_(new RenderStateShard.ShaderStateShard(() -> p.shader))
                .m_110661_(p.cull ? f_110158_ : f_110110_)
                .m_110663_(p.depth.always ? f_110111_ : f_110113_)
                .m_110687_(p.depth.write ? f_110114_ : f_110115_);
        RenderStateShard.TransparencyStateShard transparency = switch (p.blend) {
            case OPAQUE -> f_110134_;
            case TRANSLUCENT -> ALPHA_BLEND;
            case LIGHTNING -> f_110136_;
        };
        RenderType.CompositeState.CompositeStateBuilder states = builder.m_110685_(transparency);
        // One texture gets a single texture shard; two or more go into a multi-texture shard in
        // slot order; none leaves the texture state unset.
        if (material.textures.size() == 1) {
            states.m_173290_(new RenderStateShard.TextureStateShard(
                    material.textures.get(0), material.smoothing.get(0), false));
        } else if (!material.textures.isEmpty()) {
            RenderStateShard.MultiTextureStateShard.Builder multi
                    = RenderStateShard.MultiTextureStateShard.m_173127_();
            for (int i = 0; i < material.textures.size(); i++) {
                multi.m_173132_(material.textures.get(i), material.smoothing.get(i), false);
            }
            states.m_173290_(multi.m_173131_());
        }
        // material.sorted fills the sixth argument and material.outline the composite flag; the
        // mode is always QUADS with buffer size 4096.
        return RenderType.m_173215_(name, p.format, VertexFormat.Mode.QUADS,
                4096, false, material.sorted, states.m_110691_(material.outline));
    }
}
