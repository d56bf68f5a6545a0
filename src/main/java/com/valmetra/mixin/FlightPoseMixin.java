/*
 * Adds the combat, flight, dash and transfigured poses to every humanoid model after vanilla
 * posing, then hides legs for the dash-knee layer and applies limb injury masking. Six fields
 * carry state from one setupAnim pass to the next. TAIL records which limbs were masked and their
 * visibility before masking. HEAD of the following pass writes those values back and clears both
 * flags.
 */
package com.valmetra.mixin;

import com.valmetra.ability.ArmInjury;
import com.valmetra.client.ClientArmInjury;
import com.valmetra.client.anim.CombatMovement;
import com.valmetra.client.anim.FlightAnimations;
import com.valmetra.client.anim.TojiDashAnimations;
import com.valmetra.client.anim.TransfiguredAnimations;
import com.valmetra.client.render.DashKneesLayer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Layers the mod's poses onto humanoid models at TAIL and masks injured limbs; the HEAD hook restores
// the limb visibility saved on the previous pass so the mask does not persist on the shared model.
@Mixin(HumanoidModel.class)
public abstract class FlightPoseMixin {
    /**
     * True when the last pass masked an arm, so the next HEAD restores both arm flags.
     */
    @Unique private boolean gojo$armMask;
    @Unique private boolean gojo$leftVisible;
    @Unique private boolean gojo$rightVisible;
    /**
     * Same as the arm flag, for the legs.
     */
    @Unique private boolean gojo$legMask;
    @Unique private boolean gojo$leftLegVisible;
    @Unique private boolean gojo$rightLegVisible;

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V", at = @At("HEAD"))
    private void gojo$restoreArmMask(HumanoidRenderState entity, CallbackInfo callback) {
        HumanoidModel<?> self = (HumanoidModel<?>) (Object) this;
        // Arm visibility is restored only for models that are not PlayerModel; leg visibility is
        // restored for any humanoid model.
        if (gojo$armMask && !(self instanceof PlayerModel)) { self.leftArm.visible = gojo$leftVisible; self.rightArm.visible = gojo$rightVisible; }
        if (gojo$legMask) { self.leftLeg.visible = gojo$leftLegVisible; self.rightLeg.visible = gojo$rightLegVisible; }
        gojo$armMask = false; gojo$legMask = false;
    }
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V", at = @At("TAIL"))
    private void gojo$flightPose(HumanoidRenderState entity, CallbackInfo callback) {
        // The four animation layers run after vanilla posing in this fixed order.
        CombatMovement.apply((HumanoidModel<?>) (Object) this, entity);
        FlightAnimations.apply((HumanoidModel<?>) (Object) this, entity);
        TojiDashAnimations.apply((HumanoidModel<?>) (Object) this, entity);
        TransfiguredAnimations.apply((HumanoidModel<?>) (Object) this, entity);
        HumanoidModel<?> self = (HumanoidModel<?>) (Object) this;
        // Only player models whose avatar state has the dash-knee layer enabled lose their legs
        // here.
        if (self instanceof PlayerModel && entity instanceof AvatarRenderState player && DashKneesLayer.enabled(player)) { self.leftLeg.visible = false; self.rightLeg.visible = false; }
        // Saved before ClientArmInjury.apply, so the restore undoes only the injury masking.
        gojo$leftVisible = self.leftArm.visible; gojo$rightVisible = self.rightArm.visible;
        // The limb id comes from render data; when none is set, it is 0.
        int limb = entity.getRenderDataOrDefault(ClientArmInjury.MISSING, 0);
        gojo$armMask = ArmInjury.isArm(limb); gojo$legMask = ArmInjury.isLeg(limb);
        // Leg visibility is saved after the dash-knee hiding, so a restore brings back hidden legs
        // when that layer was on.
        gojo$leftLegVisible = self.leftLeg.visible; gojo$rightLegVisible = self.rightLeg.visible;
        ClientArmInjury.apply(self, entity);
    }
}
