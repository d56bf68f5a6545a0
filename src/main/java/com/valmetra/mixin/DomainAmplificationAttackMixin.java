/*
 * Wraps Player.attack so that a server-side melee hit passes through two nested handlers before
 * the vanilla attack runs.
 */
package com.valmetra.mixin;

import com.valmetra.ability.DomainAmplification;
import com.valmetra.ability.InvertedSpearCombat;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Player.class)
public abstract class DomainAmplificationAttackMixin {
    /** Routes server-side melee attacks through the inverted spear and Domain Amplification handlers. */
    @WrapMethod(method = "attack")
    private void gojo$amplifiedContact(Entity target, Operation<Void> original) {
        // Client-side players skip both handlers and attack normally.
        if ((Object) this instanceof ServerPlayer player) {
            // InvertedSpearCombat.strike runs first and receives a callback that runs
            // DomainAmplification.strike, which in turn receives the vanilla attack as its
            // callback; each handler decides whether its callback runs.
            InvertedSpearCombat.strike(player, target,
                    () -> DomainAmplification.strike(player, target, () -> original.call(target)));
        } else {
            original.call(target);
        }
    }
}
