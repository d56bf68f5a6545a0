// Stand-in for AzureLib's AzEntityRendererConfig: what an entity model renderer is built from, stored only.
package mod.azure.azurelib.render.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import mod.azure.azurelib.animation.impl.AzEntityAnimator;
import mod.azure.azurelib.render.AzRendererPipelineContext;
import mod.azure.azurelib.render.layer.AzRenderLayer;
import mod.azure.azurelib.render.lod.AzLodConfig;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public final class AzEntityRendererConfig {
    private final Identifier model;
    private final Identifier texture;
    private final List<AzRenderLayer<UUID, ? extends Entity>> layers;
    private final Supplier<? extends AzEntityAnimator<?>> animatorProvider;
    private final RenderType renderType;
    @SuppressWarnings("rawtypes")
    private final UnaryOperator<AzRendererPipelineContext> prerenderEntry;
    private final float scale;
    private final float shadowRadius;
    private final AzLodConfig lodConfig;

    private AzEntityRendererConfig(Builder b) {
        this.model = b.model;
        this.texture = b.texture;
        this.layers = List.copyOf(b.layers);
        this.animatorProvider = b.animatorProvider;
        this.renderType = b.renderType;
        this.prerenderEntry = b.prerenderEntry;
        this.scale = b.scale;
        this.shadowRadius = b.shadowRadius;
        this.lodConfig = b.lodConfig;
    }

    public static Builder builder(Identifier model, Identifier texture) {
        return new Builder(model, texture);
    }

    public Identifier model() { return model; }
    public Identifier texture() { return texture; }
    public List<AzRenderLayer<UUID, ? extends Entity>> layers() { return layers; }
    public Supplier<? extends AzEntityAnimator<?>> animatorProvider() { return animatorProvider; }
    public RenderType renderType() { return renderType; }
    @SuppressWarnings("rawtypes")
    public UnaryOperator<AzRendererPipelineContext> prerenderEntry() { return prerenderEntry; }
    public float scale() { return scale; }
    public float shadowRadius() { return shadowRadius; }
    public AzLodConfig lodConfig() { return lodConfig; }

    public static final class Builder {
        private final Identifier model;
        private final Identifier texture;
        private final List<AzRenderLayer<UUID, ? extends Entity>> layers = new ArrayList<>();
        private Supplier<? extends AzEntityAnimator<?>> animatorProvider;
        private RenderType renderType;
        @SuppressWarnings("rawtypes")
        private UnaryOperator<AzRendererPipelineContext> prerenderEntry = UnaryOperator.identity();
        private float scale = 1f;
        private float shadowRadius;
        private AzLodConfig lodConfig;

        private Builder(Identifier model, Identifier texture) {
            this.model = model;
            this.texture = texture;
        }

        public Builder addRenderLayer(AzRenderLayer<UUID, ? extends Entity> layer) { layers.add(layer); return this; }
        public Builder setAnimatorProvider(Supplier<? extends AzEntityAnimator<?>> provider) { this.animatorProvider = provider; return this; }
        public Builder setRenderType(RenderType renderType) { this.renderType = renderType; return this; }
        /** Runs on the pipeline context before each render pass (the context's entity type varies per renderer). */
        @SuppressWarnings("rawtypes")
        public Builder setPrerenderEntry(UnaryOperator<AzRendererPipelineContext> entry) { this.prerenderEntry = entry; return this; }
        public Builder setScale(float scale) { this.scale = scale; return this; }
        public Builder setShadowRadius(float shadowRadius) { this.shadowRadius = shadowRadius; return this; }
        public Builder withLodConfig(AzLodConfig lodConfig) { this.lodConfig = lodConfig; return this; }

        public AzEntityRendererConfig build() {
            return new AzEntityRendererConfig(this);
        }
    }
}
