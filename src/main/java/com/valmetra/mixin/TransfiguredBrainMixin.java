/*
 * Injects at the head of Brain.tick and cancels it when the owner is transformed and is a Mob that
 * TransfiguredHumans reports as using soul melee, so that brain's sensors and behaviours skip the
 * whole tick.
 */
package com.valmetra.mixin;

import com.valmetra.mahito.TransfiguredHumans;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips the brain tick of transfigured mobs that fight with the soul melee
 *  behaviour. */
@Mixin(Brain.class)
public abstract class TransfiguredBrainMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void gojo$soulBrain(ServerLevel level, LivingEntity owner, CallbackInfo ci) {
        // An owner that is not a Mob fails the pattern, so its brain always ticks.
        if (TransfiguredHumans.transformed(owner)
                && owner instanceof Mob mob && TransfiguredHumans.soulMelee(mob)) {
            ci.cancel();
        }
    }
}
