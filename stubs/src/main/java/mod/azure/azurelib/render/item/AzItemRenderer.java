// Stand-in for AzureLib's AzItemRenderer: an item model renderer built from a config; a render runs the model pass
// (pre-render entry, animator, layers) as the library does, and draws nothing itself.
package mod.azure.azurelib.render.item;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;
import mod.azure.azurelib.animation.impl.AzItemAnimator;
import mod.azure.azurelib.model.AzBakedModelCache;
import mod.azure.azurelib.render.AzBufferSource;
import mod.azure.azurelib.render.AzRendererPipeline;
import mod.azure.azurelib.render.AzRendererPipelineContext;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

public class AzItemRenderer {
    private final AzItemRendererConfig config;
    private final AzItemAnimator animator;

    public AzItemRenderer(AzItemRendererConfig config) {
        this.config = config;
        this.animator = config.animatorProvider() == null ? null : config.animatorProvider().get();
    }

    public AzItemRendererConfig config() {
        return config;
    }

    public AzItemAnimator animator() {
        return animator;
    }

    /** A render of the stack's model into the buffers. */
    public void renderSpecial(ItemStack stack, PoseStack poseStack, AzBufferSource buffers, int packedLight, int packedOverlay) {
        float partialTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        AzRendererPipelineContext<UUID, ItemStack> context = new AzRendererPipelineContext<>(stack, poseStack, buffers, packedLight,
                packedOverlay, partialTick, AzBakedModelCache.getNullable(config.model()));
        AzRendererPipeline.render(config.prerenderEntry().apply(context), config.layers(), animator);
    }
}
