// Stand-in for AzureLib's AzItemRendererConfig: what an item model renderer is built from, stored only.
package mod.azure.azurelib.render.item;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import mod.azure.azurelib.animation.impl.AzItemAnimator;
import mod.azure.azurelib.render.AzRendererPipelineContext;
import mod.azure.azurelib.render.layer.AzRenderLayer;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class AzItemRendererConfig {
    private final Identifier model;
    private final Identifier texture;
    private final List<AzRenderLayer<UUID, ItemStack>> layers;
    private final Supplier<? extends AzItemAnimator> animatorProvider;
    private final UnaryOperator<AzRendererPipelineContext<UUID, ItemStack>> prerenderEntry;

    private AzItemRendererConfig(Builder b) {
        this.model = b.model;
        this.texture = b.texture;
        this.layers = List.copyOf(b.layers);
        this.animatorProvider = b.animatorProvider;
        this.prerenderEntry = b.prerenderEntry;
    }

    public static Builder builder(Identifier model, Identifier texture) {
        return new Builder(model, texture);
    }

    public Identifier model() { return model; }
    public Identifier texture() { return texture; }
    public List<AzRenderLayer<UUID, ItemStack>> layers() { return layers; }
    public Supplier<? extends AzItemAnimator> animatorProvider() { return animatorProvider; }
    public UnaryOperator<AzRendererPipelineContext<UUID, ItemStack>> prerenderEntry() { return prerenderEntry; }

    public static final class Builder {
        private final Identifier model;
        private final Identifier texture;
        private final List<AzRenderLayer<UUID, ItemStack>> layers = new ArrayList<>();
        private Supplier<? extends AzItemAnimator> animatorProvider;
        private UnaryOperator<AzRendererPipelineContext<UUID, ItemStack>> prerenderEntry = UnaryOperator.identity();

        private Builder(Identifier model, Identifier texture) {
            this.model = model;
            this.texture = texture;
        }

        public Builder addRenderLayer(AzRenderLayer<UUID, ItemStack> layer) { layers.add(layer); return this; }
        public Builder setAnimatorProvider(Supplier<? extends AzItemAnimator> provider) { this.animatorProvider = provider; return this; }
        public Builder setPrerenderEntry(UnaryOperator<AzRendererPipelineContext<UUID, ItemStack>> entry) { this.prerenderEntry = entry; return this; }

        public AzItemRendererConfig build() {
            return new AzItemRendererConfig(this);
        }
    }
}
