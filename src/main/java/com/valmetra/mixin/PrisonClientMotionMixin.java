/*
 * Pins the local player on the client during ClientPrison phases 2 and 5. It zeroes velocity and
 * cancels every Entity.move call for that player, leaving other entities unaffected.
 */
package com.valmetra.mixin;

import com.valmetra.client.ClientPrison;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class PrisonClientMotionMixin {
    @Inject(method = "move", at = @At("HEAD"), cancellable = true)
    private void gojo$localGrab(MoverType type, Vec3 movement, CallbackInfo callback) {
        // Identity comparison with the local player, so remote players in the same phase still
        // move.
        if ((ClientPrison.phase == 2 || ClientPrison.phase == 5)
                && (Object) this == Minecraft.getInstance().player) { ((Entity)(Object)this).setDeltaMovement(Vec3.ZERO); callback.cancel(); }
    }
}
