/*
 * Lets ShaderPackEffects.deferSoulMist take over batch extraction for Photon emitters. It receives
 * the emitter, the render state and a callback into the emitter's protected bakeBatches. When it
 * returns true, the emitter's own extractBatches is skipped.
 */
package com.valmetra.mixin;

import com.valmetra.client.render.ShaderPackEffects;
import com.lowdragmc.photon.client.gameobject.emitter.Emitter;
import com.lowdragmc.photon.client.render.PhotonFXRenderState;
import com.lowdragmc.photon.client.render.PhotonViewSettings;
import com.lowdragmc.photon.client.render.PhotonWorldRenderState;

import java.util.List;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Emitter.class, remap = false)
public abstract class PhotonDomainMistMixin {
    /**
     * Shadowed so the lambda below can call the protected method on this emitter.
     */
    @Shadow protected abstract void bakeBatches(PhotonViewSettings settings, List<PhotonWorldRenderState.DrawJob> jobs, Camera camera, float partialTick);
    @Inject(method = "extractBatches", at = @At("HEAD"), cancellable = true)
    private void valmetra$compositeDomainMist(PhotonFXRenderState state, Camera camera, float partialTick, CallbackInfo callback) {
        // The lambda captures this call's camera and partial tick, so deferred baking uses the
        // same view as the skipped extraction.
        if (ShaderPackEffects.deferSoulMist((Emitter)(Object)this, state, (settings, jobs) -> bakeBatches(settings, jobs, camera, partialTick))) callback.cancel();
    }
}
