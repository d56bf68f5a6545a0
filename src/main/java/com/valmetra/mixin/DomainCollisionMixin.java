/*
 * Post-processes Entity.collide so that each movement, once vanilla collision has resolved it, is
 * passed through DomainBarriers for a further clip.
 */
package com.valmetra.mixin;

import com.valmetra.domain.DomainBarriers;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
abstract class DomainCollisionMixin {
    /** Clips the resolved movement against domain barriers. */
    @Inject(method = "collide", at = @At("RETURN"), cancellable = true)
    private void valmetra$solidDomain(Vec3 movement, CallbackInfoReturnable<Vec3> result) {
        // DomainBarriers.clip receives the already-resolved vector, not the requested movement,
        // and its result replaces it.
        result.setReturnValue(DomainBarriers.clip((Entity) (Object) this, result.getReturnValue()));
    }
}
