// Stand-in for Minecraft's RenderPipelines: plain, not the game (pipeline snippets and a few built pipelines).
package net.minecraft.client.renderer;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.resources.Identifier;
/**
 * Only a handful of the game's pipelines are built here.
 */
public final class RenderPipelines {
    /**
     * This snippet is empty here, whereas the game's declares the transform, projection and fog
     * uniforms that every pipeline built from it inherits.
     */
    public static final RenderPipeline.Snippet MATRICES_FOG_SNIPPET = RenderPipeline.builder().buildSnippet();
    public static final RenderPipeline.Snippet GUI_SNIPPET = RenderPipeline.builder(MATRICES_FOG_SNIPPET)
            .withVertexShader(Identifier.withDefaultNamespace("core/gui")).withFragmentShader(Identifier.withDefaultNamespace("core/gui"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS).buildSnippet();
    public static final RenderPipeline.Snippet GUI_TEXTURED_SNIPPET = RenderPipeline.builder(MATRICES_FOG_SNIPPET)
            .withVertexShader(Identifier.withDefaultNamespace("core/position_tex_color")).withFragmentShader(Identifier.withDefaultNamespace("core/position_tex_color"))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0).withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR).withPrimitiveTopology(PrimitiveTopology.QUADS).buildSnippet();
    public static final RenderPipeline GUI = RenderPipeline.builder(GUI_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/gui")).build();
    public static final RenderPipeline GUI_INVERT = RenderPipeline.builder(GUI_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/gui_invert")).build();
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder(GUI_TEXTURED_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured")).build();
    /**
     * No vertex or fragment shader is set on the entity, eyes and outline pipelines here, while
     * the game gives each of them its shaders.
     */
    public static final RenderPipeline ENTITY_CUTOUT = RenderPipeline.builder(MATRICES_FOG_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/entity_cutout"))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER1).withVertexBinding(0, DefaultVertexFormat.ENTITY).withPrimitiveTopology(PrimitiveTopology.QUADS).build();
    public static final RenderPipeline ENTITY_TRANSLUCENT = RenderPipeline.builder(MATRICES_FOG_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/entity_translucent"))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER1).withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withVertexBinding(0, DefaultVertexFormat.ENTITY).withPrimitiveTopology(PrimitiveTopology.QUADS).build();
    public static final RenderPipeline EYES = RenderPipeline.builder(MATRICES_FOG_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/eyes"))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0).withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE)).withVertexBinding(0, DefaultVertexFormat.ENTITY).withPrimitiveTopology(PrimitiveTopology.QUADS).build();
    public static final RenderPipeline OUTLINE = RenderPipeline.builder(MATRICES_FOG_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/outline"))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0).withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR).withPrimitiveTopology(PrimitiveTopology.QUADS).build();
    private RenderPipelines() {}
}
