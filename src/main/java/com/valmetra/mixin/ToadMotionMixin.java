/*
 * Cancels every Entity.move call for an entity that ToadBinding reports as bound. This pins it
 * between the per-tick stops in ToadBinding.tick.
 */
package com.valmetra.mixin;

import com.valmetra.megumi.ToadBinding;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class ToadMotionMixin {
    @Inject(method = "move", at = @At("HEAD"), cancellable = true)
    private void gojo$toadHold(MoverType type, Vec3 movement, CallbackInfo callback) {
        Entity entity = (Entity)(Object)this;
        // bound is false on the client side, so this only takes effect on the server.
        if (ToadBinding.bound(entity)) { entity.setDeltaMovement(Vec3.ZERO); callback.cancel(); }
    }
}
