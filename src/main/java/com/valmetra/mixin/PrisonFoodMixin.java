/*
 * Cancels FoodData.tick for imprisoned players, so vanilla's per-tick food processing is skipped
 * while they are held.
 */
package com.valmetra.mixin;

import com.valmetra.prison.PrisonManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FoodData.class)
public abstract class PrisonFoodMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void gojo$pausedFood(ServerPlayer player, CallbackInfo callback) {
        if (PrisonManager.imprisoned(player)) callback.cancel();
    }
}
