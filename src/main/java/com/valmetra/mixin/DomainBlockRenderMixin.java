/*
 * While ClientDomain reports a camera domain, the render call of BlockEntityRenderDispatcher is
 * cancelled at its start, so no block entity is drawn; when cameraDomain() is null, rendering runs
 * unchanged.
 */
package com.valmetra.mixin;

import com.valmetra.client.ClientDomain;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockEntityRenderDispatcher.class)
public abstract class DomainBlockRenderMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void gojo$hideBlockEntities(CallbackInfo callback) {
        if (ClientDomain.cameraDomain() != null) callback.cancel();
    }
}
