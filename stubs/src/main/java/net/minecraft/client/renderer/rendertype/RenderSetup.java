// Stand-in for Minecraft's RenderSetup: plain, not the game (stores the pipeline, textures and flags).
package net.minecraft.client.renderer.rendertype;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;
public final class RenderSetup {
    public record TextureBinding(Identifier location, Supplier<GpuSampler> sampler) {}
    final RenderPipeline pipeline;
    final Map<String, TextureBinding> textures;
    final boolean useLightmap, useOverlay, sortOnUpload;
    final OutlineProperty outline;
    private RenderSetup(Builder b) { pipeline = b.pipeline; textures = Map.copyOf(b.textures); useLightmap = b.useLightmap; useOverlay = b.useOverlay; sortOnUpload = b.sortOnUpload; outline = b.outline; }
    public static Builder builder(RenderPipeline pipeline) { return new Builder(pipeline); }
    public RenderPipeline pipeline() { return pipeline; }
    public Map<String, TextureBinding> textures() { return textures; }
    public OutlineProperty outline() { return outline; }
    public enum OutlineProperty { NONE, IS_OUTLINE, AFFECTS_OUTLINE }
    public static final class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, TextureBinding> textures = new LinkedHashMap<>();
        private boolean useLightmap, useOverlay, sortOnUpload;
        private OutlineProperty outline = OutlineProperty.NONE;
        Builder(RenderPipeline pipeline) { this.pipeline = pipeline; }
        public Builder withTexture(String name, Identifier texture) { textures.put(name, new TextureBinding(texture, null)); return this; }
        public Builder withTexture(String name, Identifier texture, Supplier<GpuSampler> sampler) { textures.put(name, new TextureBinding(texture, sampler)); return this; }
        public Builder useLightmap() { useLightmap = true; return this; }
        public Builder useOverlay() { useOverlay = true; return this; }
        public Builder sortOnUpload() { sortOnUpload = true; return this; }
        public Builder setOutline(OutlineProperty property) { outline = property; return this; }
        public RenderSetup createRenderSetup() { return new RenderSetup(this); }
    }
}
