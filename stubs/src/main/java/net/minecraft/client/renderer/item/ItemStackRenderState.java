// Stand-in for Minecraft's ItemStackRenderState: plain, not the game. The model of a stack whose item has a renderer
// registered with AzureLib (AzItemRendererRegistry) is that renderer, as AzureLib's hook into item rendering makes it;
// any other item draws nothing.
package net.minecraft.client.renderer.item;
import com.mojang.blaze3d.vertex.PoseStack;
import mod.azure.azurelib.render.AzBufferSource;
import mod.azure.azurelib.render.item.AzItemRenderer;
import mod.azure.azurelib.render.item.AzItemRendererRegistry;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;
public class ItemStackRenderState {
    private ItemStack stack = ItemStack.EMPTY;
    public boolean isEmpty() { return stack.isEmpty(); }
    public void clear() { stack = ItemStack.EMPTY; }
    /** What the game's ItemModelResolver leaves in the state: the stack's model. */
    public void update(ItemStack stack) { this.stack = stack; }
    public void submit(PoseStack poses, SubmitNodeCollector nodes, int light, int overlay, int outlineColor) {
        AzItemRenderer renderer = stack.isEmpty() ? null : AzItemRendererRegistry.getOrNull(stack.getItem());
        if (renderer == null) return;
        AzBufferSource buffers = new AzBufferSource();
        renderer.renderSpecial(stack, new PoseStack(), buffers, light, overlay);
        buffers.submitAll(nodes, poses);
    }
}
