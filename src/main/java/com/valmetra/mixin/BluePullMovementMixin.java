/*
 * Cancels vanilla Player.travel whenever the Blue pull or, for the local player, the Toji dash
 * handles the movement. Each handler's boolean decides whether vanilla movement runs this tick.
 */
package com.valmetra.mixin;

import com.valmetra.client.ClientBluePull;
import com.valmetra.client.ClientTojiDash;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class BluePullMovementMixin {
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void valmetra$blueTravel(Vec3 travel, CallbackInfo callback) {
        Player player = (Player) (Object) this;
        // ClientTojiDash.move runs only when ClientBluePull.travel returned false, and only for a
        // LocalPlayer.
        if (ClientBluePull.travel(player) || player instanceof LocalPlayer local && ClientTojiDash.move(local)) callback.cancel();
    }
}
