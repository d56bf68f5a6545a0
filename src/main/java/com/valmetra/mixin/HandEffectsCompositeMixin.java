/*
 * Hooks the end of the feature render pass so that ShaderPackEffects can complete its hand effects
 * once for each call to renderAllFeatures.
 */
package com.valmetra.mixin;

import com.valmetra.client.render.ShaderPackEffects;

import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Finishes the shader-pack hand effects once all features have been rendered. */
@Mixin(FeatureRenderDispatcher.class)
public abstract class HandEffectsCompositeMixin {
    @Inject(method = "renderAllFeatures", at = @At("TAIL"))
    private void gojo$finishHandEffects(CallbackInfo callback) {
        // Placed at TAIL, so it runs after the whole pass and not partway through it.
        ShaderPackEffects.afterHands();
    }
}
