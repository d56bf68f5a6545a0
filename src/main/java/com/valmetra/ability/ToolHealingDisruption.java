/*
 * Stores, on a player hit by a cursed tool, the game time until which their healing is hindered.
 * autoPaused and manualMultiplier read those expiries against the same overworld clock.
 */
package com.valmetra.ability;

import com.valmetra.power.ModAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/** Cursed tool hits disrupt healing: a katana hit leaves a soul wound for 60
 * ticks, a spear hit blocks reverse cursed technique healing for 5 ticks. */
@EventBusSubscriber(modid = "valmetra")
public final class ToolHealingDisruption {
    /**
     * Uses overworld time so that expiries stored in one dimension still compare correctly after
     * the player changes dimension.
     */
    public static long clock(ServerPlayer p) {
        return p.level().getServer().overworld().getGameTime();
    }

    public static boolean autoPaused(ServerPlayer p) {
        long now = clock(p);
        return p.getData(ModAttachments.SOUL_WOUND_UNTIL) > now
                || p.getData(ModAttachments.SPEAR_RCT_UNTIL) > now;
    }

    public static float manualMultiplier(ServerPlayer p) {
        long now = clock(p);
        // A spear block takes precedence and zeroes healing; a soul wound alone scales it to 0.75.
        // That result is multiplied by CursedToolInjuries, so a 0.5 injury multiplier under a soul
        // wound gives 0.375.
        float tool = p.getData(ModAttachments.SPEAR_RCT_UNTIL) > now ? 0f
                : p.getData(ModAttachments.SOUL_WOUND_UNTIL) > now ? 0.75f : 1f;
        return tool * CursedToolInjuries.healingMultiplier(p);
    }

    @SubscribeEvent
    public static void hit(LivingDamageEvent.Post e) {
        // Ignores zero-damage hits, non-player victims and any source that toolHit rejects.
        if (e.getInflictedDamage() <= 0 || !(e.getEntity() instanceof ServerPlayer victim)
                || !InvertedSpearCombat.toolHit(e.getSource())) return;
        // The cast relies on toolHit having accepted the source.
        ServerPlayer attacker = (ServerPlayer) e.getSource().getEntity();
        // The katana is checked first. Each hit overwrites the expiry, so a new hit restarts the
        // window from now rather than extending it.
        if (InvertedSpearCombat.katana(attacker.getMainHandItem()))
            victim.setData(ModAttachments.SOUL_WOUND_UNTIL, clock(victim) + 60L);
        else if (InvertedSpearCombat.spear(attacker.getMainHandItem()))
            victim.setData(ModAttachments.SPEAR_RCT_UNTIL, clock(victim) + 5L);
    }
}
