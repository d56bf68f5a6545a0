/*
 * Forces LivingEntity.isImmobile to true while Knockout reports the entity as active, after
 * vanilla has produced its own result.
 */
package com.valmetra.mixin;

import com.valmetra.ability.Knockout;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps knocked-out entities immobile. */
@Mixin(LivingEntity.class)
public abstract class KnockoutImmobileMixin {
    @Inject(method = "isImmobile", at = @At("RETURN"), cancellable = true)
    private void valmetra$knockout(CallbackInfoReturnable<Boolean> result) {
        // A vanilla true is left as it is, so Knockout is consulted only when vanilla would allow
        // movement.
        if (!result.getReturnValueZ() && Knockout.active((LivingEntity) (Object) this)) {
            result.setReturnValue(true);
        }
    }
}
