/*
 * While PrisonManager protects a server player, every setHealth call is clamped so health can stay
 * level or rise but never drop. For example, at 12 health a call to set 5 keeps 12, and a call to
 * set 18 gives 18.
 */
package com.valmetra.mixin;

import com.valmetra.prison.PrisonManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LivingEntity.class)
public abstract class PrisonHealthMixin {
    @ModifyVariable(method = "setHealth", at = @At("HEAD"), argsOnly = true)
    private float gojo$protectedHealth(float health) {
        // Before the player's first tick, such as when the entity is first built, health passes
        // through unchanged.
        if (!((Object) this instanceof ServerPlayer player) || player.tickCount <= 0) return health;
        return PrisonManager.protectedFromDamage(player) ? Math.max(player.getHealth(), health) : health;
    }
}
