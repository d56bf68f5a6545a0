// Stand-in for AzureLib's AzItemRenderer: an item model renderer built from a config; draws nothing.
package mod.azure.azurelib.render.item;

import com.mojang.blaze3d.vertex.PoseStack;

import mod.azure.azurelib.animation.impl.AzItemAnimator;
import mod.azure.azurelib.render.AzBufferSource;

import net.minecraft.world.item.ItemStack;

public class AzItemRenderer {
    private final AzItemRendererConfig config;
    private final AzItemAnimator animator;
    private ItemStack lastStack = ItemStack.EMPTY;
    private int renders;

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

    /** A render of the stack's model: drawing, so only the call is recorded. */
    public void renderSpecial(ItemStack stack, PoseStack poseStack, AzBufferSource buffers, int packedLight, int packedOverlay) {
        lastStack = stack;
        renders++;
    }

    public ItemStack lastStack() {
        return lastStack;
    }

    public int renders() {
        return renders;
    }
}
