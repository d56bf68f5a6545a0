/*
 * Client mirror of ToadMotionMixin for the local player. ToadBinding.bound always returns false on
 * the client side, so the client checks ClientTenShadows by entity id instead.
 */
package com.valmetra.mixin;

import com.valmetra.client.ClientTenShadows;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class ToadClientMotionMixin {
    @Inject(method = "move", at = @At("HEAD"), cancellable = true)
    private void gojo$toadPrediction(MoverType type, Vec3 movement, CallbackInfo callback) {
        Entity entity = (Entity)(Object)this;
        // Only the local player is stopped here; other entities are left to server updates.
        if (entity == Minecraft.getInstance().player && ClientTenShadows.bound(entity.getId())) { entity.setDeltaMovement(Vec3.ZERO); callback.cancel(); }
    }
}
