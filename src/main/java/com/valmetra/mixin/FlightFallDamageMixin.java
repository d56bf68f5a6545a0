package com.valmetra.mixin;

import com.valmetra.ability.AbilityManager;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * For powered players outside creative and spectator mode, only actual flight prevents
 * fall damage, not the mere permission to fly.
 */
@Mixin(Player.class)
public abstract class FlightFallDamageMixin {
    /**
     * Replaces only the mayFly call inside causeFallDamage. Every other use of mayFly is
     * unaffected.
     */
    @Redirect(method = "causeFallDamage", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;mayFly()Z"))
    private boolean gojo$onlyActualFlightPreventsFall(Player player) {
        // Creative and spectator players, and players without power, keep the vanilla permission
        // check.
        if (AbilityManager.hasPower(player) && !player.isCreative() && !player.isSpectator()) {
            return player.getAbilities().flying;
        }
        return player.mayFly();
    }
}
