/*
 * Injects at the end of HumanoidModel.setupAnim so ClientArmInjury.apply sees the model after
 * vanilla posing has finished. Its changes override the limb state that posing set.
 * FlightPoseMixin calls the same method at the same point.
 */
package com.valmetra.mixin;

import com.valmetra.client.ClientArmInjury;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Applies the client-side limb injury state once the humanoid model has been posed.
@Mixin(HumanoidModel.class)
public abstract class ArmInjuryModelMixin {
    @Inject(method = "setupAnim", at = @At("TAIL"))
    private void gojo$missingArm(HumanoidRenderState state, CallbackInfo ci) {
        ClientArmInjury.apply((HumanoidModel<?>) (Object) this, state);
    }
}
