/*
 * Skips Mob.burnUndead entirely for any mob that CursedSpiritManipulation.transformed reports as
 * transformed, so that vanilla step does nothing for it.
 */
package com.valmetra.mixin;

import com.valmetra.geto.CursedSpiritManipulation;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class) public abstract class ControlledSpiritSunMixin { @Inject(method = "burnUndead", at = @At("HEAD"), cancellable = true) private void valmetra$controlledDaylight(CallbackInfo callback) { if (CursedSpiritManipulation.transformed((Mob)(Object)this)) callback.cancel(); } }
