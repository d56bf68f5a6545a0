/*
 * Server-side counterpart of PrisonClientMotionMixin, driven by PrisonManager.immobilized.
 */
package com.valmetra.mixin;

import com.valmetra.prison.PrisonManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// An immobilized prisoner has their own motion cancelled, pinning them in place.
@Mixin(Entity.class)
public abstract class PrisonMotionMixin {
    @Inject(method = "move", at = @At("HEAD"), cancellable = true)
    private void gojo$restrained(MoverType type, Vec3 movement, CallbackInfo callback) {
        // The move call is cancelled whatever its MoverType, so pushes such as pistons are blocked
        // too.
        if ((Object) this instanceof ServerPlayer player && PrisonManager.immobilized(player)) {
            // Velocity is zeroed so none builds up while every move is cancelled.
            player.setDeltaMovement(Vec3.ZERO);
            callback.cancel();
        }
    }
}
