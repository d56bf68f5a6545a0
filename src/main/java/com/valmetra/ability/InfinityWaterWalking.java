/*
 * Decides on each server tick whether a player with Infinity is standing on a water surface, and
 * reports the steps. enabled() reads the ability on the server and the synced attachment on the
 * client. tick() writes the server result into that attachment. Only then does it check the fluid
 * at the feet and call onWaterStep at a steady interval.
 */
package com.valmetra.ability;

import com.valmetra.power.ModAttachments;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FluidState;

public final class InfinityWaterWalking {
    private InfinityWaterWalking() {
    }

    public static boolean enabled(Player player) {
        return player.isAlive() && !player.isSpectator() && !player.isPassenger()
            && (player.level().isClientSide()
                ? player.getData(ModAttachments.INFINITY_WATER_WALKING)
                : AbilityManager.hasInfinity(player));
    }

    public static void tick(ServerPlayer player) {
        boolean enabled = enabled(player);
        // Writes only on change, so an unchanged value is not set again each tick.
        if (player.getData(ModAttachments.INFINITY_WATER_WALKING) != enabled) {
            player.setData(ModAttachments.INFINITY_WATER_WALKING, enabled);
        }
        if (!enabled) return;

        ServerLevel level = player.level();
        // Probing 0.04 below the feet finds the water block under a player standing right on its
        // surface.
        BlockPos feet = BlockPos.containing(player.getX(), player.getY() - 0.04, player.getZ());
        FluidState fluid = level.getFluidState(feet);
        // Water in the block above means the player is submerged, not on the surface.
        if (!fluid.is(FluidTags.WATER) || level.getFluidState(feet.above()).is(FluidTags.WATER)) return;
        double surface = feet.getY() + fluid.getHeight(level, feet);
        // Only counts positions from 0.03 below to 0.12 above the fluid's actual surface height.
        if (player.getY() < surface - 0.03 || player.getY() > surface + 0.12) return;

        boolean moving = player.getDeltaMovement().horizontalDistanceSqr() > 0.0005;
        // Reports a step every 6 ticks while moving (horizontal speed squared above 0.0005) and
        // every 12 ticks otherwise.
        if (player.tickCount % (moving ? 6 : 12) == 0) AbilityManager.onWaterStep(player, surface);
    }
}
