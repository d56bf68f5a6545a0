// Stand-in for Blaze3D's RenderPipeline: plain, not the game (a builder that stores its fields).
package com.mojang.blaze3d.pipeline;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.renderer.BindGroupLayout;
import net.minecraft.resources.Identifier;
public class RenderPipeline {
    private final Identifier location, vertexShader, fragmentShader;
    private final List<String> shaderDefines;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final ColorTargetState colorTargetState;
    private final DepthStencilState depthStencilState;
    private final boolean cull;
    private final VertexFormat[] vertexFormatBindings;
    private final PrimitiveTopology primitiveTopology;
    private RenderPipeline(Builder b) {
        location = b.location; vertexShader = b.vertexShader; fragmentShader = b.fragmentShader;
        shaderDefines = List.copyOf(b.shaderDefines); bindGroupLayouts = List.copyOf(b.bindGroupLayouts);
        colorTargetState = b.colorTargetState; depthStencilState = b.depthStencilState; cull = b.cull;
        vertexFormatBindings = b.vertexFormatBindings.clone(); primitiveTopology = b.primitiveTopology;
    }
    public static Builder builder(Snippet... snippets) {
        Builder b = new Builder();
        for (Snippet s : snippets) s.applyTo(b);
        return b;
    }
    public Identifier getLocation() { return location; }
    public VertexFormat[] getVertexFormatBindings() { return vertexFormatBindings.clone(); }
    public VertexFormat getVertexFormat() { return vertexFormatBindings.length > 0 ? vertexFormatBindings[0] : null; }
    public PrimitiveTopology getPrimitiveTopology() { return primitiveTopology; }
    @Override public String toString() { return String.valueOf(location); }

    public static class Builder {
        Identifier location, vertexShader, fragmentShader;
        final List<String> shaderDefines = new ArrayList<>();
        final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        ColorTargetState colorTargetState = ColorTargetState.DEFAULT;
        DepthStencilState depthStencilState = DepthStencilState.DEFAULT;
        boolean cull = true;
        VertexFormat[] vertexFormatBindings = new VertexFormat[0];
        PrimitiveTopology primitiveTopology = PrimitiveTopology.TRIANGLES;
        public Builder withLocation(Identifier id) { location = id; return this; }
        public Builder withLocation(String id) { location = Identifier.parse(id); return this; }
        public Builder withVertexShader(Identifier id) { vertexShader = id; return this; }
        public Builder withVertexShader(String id) { vertexShader = Identifier.parse(id); return this; }
        public Builder withFragmentShader(Identifier id) { fragmentShader = id; return this; }
        public Builder withFragmentShader(String id) { fragmentShader = Identifier.parse(id); return this; }
        public Builder withShaderDefine(String flag) { shaderDefines.add(flag); return this; }
        public Builder withShaderDefine(String name, int value) { shaderDefines.add(name + "=" + value); return this; }
        public Builder withShaderDefine(String name, float value) { shaderDefines.add(name + "=" + value); return this; }
        public Builder withBindGroupLayout(BindGroupLayout layout) { bindGroupLayouts.add(layout); return this; }
        public Builder withColorTargetState(ColorTargetState state) { colorTargetState = state; return this; }
        public Builder withDepthStencilState(DepthStencilState state) { depthStencilState = state; return this; }
        public Builder withCull(boolean cull) { this.cull = cull; return this; }
        public Builder withVertexBinding(int slot, VertexFormat format) {
            if (vertexFormatBindings.length <= slot) vertexFormatBindings = Arrays.copyOf(vertexFormatBindings, slot + 1);
            vertexFormatBindings[slot] = format; return this;
        }
        public Builder withPrimitiveTopology(PrimitiveTopology topology) { primitiveTopology = topology; return this; }
        /**
         * The snippet keeps this builder itself, so later changes to the builder show up in it,
         * where the game's snippet is a fixed copy taken here.
         */
        public Snippet buildSnippet() { Builder self = this; return new Snippet(self); }
        /**
         * This builds even with no location or shaders set, where the game's builder throws an
         * IllegalStateException for a missing one.
         */
        public RenderPipeline build() { return new RenderPipeline(this); }
    }

    public static final class Snippet {
        private final Builder from;
        Snippet(Builder from) { this.from = from; }
        void applyTo(Builder b) {
            if (from.location != null) b.location = from.location;
            if (from.vertexShader != null) b.vertexShader = from.vertexShader;
            if (from.fragmentShader != null) b.fragmentShader = from.fragmentShader;
            b.shaderDefines.addAll(from.shaderDefines); b.bindGroupLayouts.addAll(from.bindGroupLayouts);
            // These fields are always copied, defaults included, so a later snippet undoes an
            // earlier one's blend, depth, cull, bindings and topology, where the game applies only
            // the values a snippet actually set.
            b.colorTargetState = from.colorTargetState; b.depthStencilState = from.depthStencilState; b.cull = from.cull;
            b.vertexFormatBindings = from.vertexFormatBindings.clone(); b.primitiveTopology = from.primitiveTopology;
        }
    }
}
