package com.valmetra.mixin;

import com.valmetra.ability.AbilityManager;
import com.valmetra.prison.PrisonManager;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

// Efficient Body (hunger side): players with power take 20% less food exhaustion.
@Mixin(Player.class)
public abstract class HungerDrainMixin {
    /**
     * Rewrites the amount argument at HEAD, so every exhaustion call on the player goes through
     * this scaling.
     */
    @ModifyVariable(method = "causeFoodExhaustion", at = @At("HEAD"), argsOnly = true)
    private float gojo$efficientBody(float amount) {
        Player player = (Player) (Object) this;
        // Imprisoned players get no exhaustion at all.
        if (PrisonManager.imprisoned(player)) return 0F;
        // 20% off: an exhaustion of 0.1 becomes 0.08.
        return AbilityManager.hasPower(player) ? amount * 0.8F : amount;
    }
}
