/*
 * Replaces the third-person held-item drawing for the inverted spear on humanoid models. The
 * custom drawing runs only when the stack is the spear tool, the state is a HumanoidRenderState
 * and the parent model is a HumanoidModel. Otherwise, vanilla drawing proceeds untouched.
 */
package com.valmetra.mixin;

import com.valmetra.ability.InvertedSpearCombat;
import com.valmetra.client.ClientArmInjury;
import com.valmetra.client.anim.InvertedSpearAnimations;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandLayer.class)
public abstract class InvertedSpearHandMixin {
    @Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true)
    private void gojo$spear(ArmedEntityRenderState arm, ItemStackRenderState renderItem, ItemStack stack,
            HumanoidArm side, PoseStack pose, SubmitNodeCollector submitCollector, int lightCoords, CallbackInfo callback) {
        if (!InvertedSpearCombat.tool(stack) || !( (Object) arm instanceof HumanoidRenderState)) return;
        if (!(((ItemInHandLayer<?, ?>) (Object) this).getParentModel() instanceof HumanoidModel<?>)) return;
        // Vanilla drawing is cancelled before the injury check, so a spear in a missing arm's hand
        // is not drawn at all.
        callback.cancel();
        HumanoidRenderState entity = (HumanoidRenderState) (Object) arm;
        if (ClientArmInjury.missing(entity, side)) return;
        // The parent model, hand side, stack, pose stack, collector and light value are passed
        // straight through.
        InvertedSpearAnimations.thirdPerson((HumanoidModel<?>) ((ItemInHandLayer<?, ?>) (Object) this)
                .getParentModel(), entity, side, stack, pose, submitCollector, lightCoords);
    }
}
