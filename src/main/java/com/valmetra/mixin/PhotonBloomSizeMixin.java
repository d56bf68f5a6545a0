/*
 * Adjusts static state in Photon's BloomEffect. resize never receives a width or height below 1.
 * Before resetBloomTarget runs, the translucent target's colour texture is set to -1 when it
 * matches INPUT's by m_83975_.
 */
package com.valmetra.mixin;

import com.lowdragmc.photon.client.postprocessing.BloomEffect;
import com.mojang.blaze3d.pipeline.RenderTarget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = com.lowdragmc.photon.client.postprocessing.BloomEffect.class, remap = false)
abstract class PhotonBloomSizeMixin {
    @Shadow private static RenderTarget INPUT;
    @Shadow private static RenderTarget TRANSLUCENT_INPUT;

    @Inject(method = "resetBloomTarget", at = @At("HEAD"))
    private static void gojo$releaseBorrowedTexture(int width, int height, CallbackInfo callback) {
        if (INPUT == null || !((Object) TRANSLUCENT_INPUT instanceof BloomEffect.BloomTarget target)) return;
        // This runs only when m_83975_ returns the same value for both targets.
        // setColorTexture(-1) is applied before the original reset continues.
        if (target.m_83975_() == INPUT.m_83975_()) target.setColorTexture(-1);
    }

    /**
     * Index 0 and index 1 select the static method's first and second parameters. For example, a
     * width of 0 becomes 1, while 640 stays 640.
     */
    @ModifyVariable(method = "resize", at = @At("HEAD"), argsOnly = true, index = 0)
    private static int gojo$positiveWidth(int width) { return Math.max(1, width); }

    @ModifyVariable(method = "resize", at = @At("HEAD"), argsOnly = true, index = 1)
    private static int gojo$positiveHeight(int height) { return Math.max(1, height); }
}
