// Stand-in for Minecraft's ItemInHandLayer: plain, not the game (each hand's stack submitted at the hand).
package net.minecraft.client.renderer.entity.layers;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
public class ItemInHandLayer<S extends ArmedEntityRenderState, M extends EntityModel<S> & ArmedModel<S>> extends RenderLayer<S, M> {
    public ItemInHandLayer(RenderLayerParent<S, M> parent) { super(parent); }
    @Override public void submit(PoseStack poses, SubmitNodeCollector nodes, int light, S state, float yRot, float xRot) {
        submitArmWithItem(state, item(state.rightHandItemStack), state.rightHandItemStack, HumanoidArm.RIGHT, poses, nodes, light);
        submitArmWithItem(state, item(state.leftHandItemStack), state.leftHandItemStack, HumanoidArm.LEFT, poses, nodes, light);
    }
    private static ItemStackRenderState item(ItemStack stack) { ItemStackRenderState item = new ItemStackRenderState(); item.update(stack); return item; }
    protected void submitArmWithItem(ArmedEntityRenderState state, ItemStackRenderState item, ItemStack stack, HumanoidArm arm, PoseStack poses, SubmitNodeCollector nodes, int light) {
        if (stack.isEmpty()) return;
        poses.pushPose();
        // Only the hand transform is applied, unlike the game, which also rotates and offsets the
        // item before submitting it.
        getParentModel().translateToHand(state, arm, poses);
        item.submit(poses, nodes, light, OverlayTexture.NO_OVERLAY, state.outlineColor);
        poses.popPose();
    }
}
