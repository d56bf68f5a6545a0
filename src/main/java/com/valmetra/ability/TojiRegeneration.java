/*
 * Heals eligible Toji players by HEAL once every INTERVAL of their own server-side player ticks,
 * keeping a per-player counter in TICKS. Whenever any condition fails, full health included, the
 * counter is dropped, so the next heal needs a full 40 eligible ticks again. Logout, respawn and
 * server stop clear the counters as well.
 */
package com.valmetra.ability;

import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Toji's physical regeneration: once unlocked, heals one half-heart every 40
 * ticks and stops at full health. */
@EventBusSubscriber(modid = "valmetra")
public final class TojiRegeneration {
    public static final int INTERVAL = 40;
    public static final float HEAL = 1f;
    /**
     * Eligible ticks since the last heal, keyed by player UUID.
     */
    private static final Map<UUID, Integer> TICKS = new HashMap<>();

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (PrisonManager.suppressed(p) || !AbilityManager.isToji(p)
                || !Progression.has(p, Technique.PHYSICAL_REGENERATION) || !p.isAlive()
                || p.isSpectator() || WorldSlash.bisected(p) || p.getHealth() >= p.getMaxHealth()) {
            TICKS.remove(p.getUUID());
            return;
        }
        // Example: on the 40th consecutive eligible tick the counter reaches 40. The player heals
        // 1 health point (half a heart) and the counter restarts at 0.
        int t = TICKS.getOrDefault(p.getUUID(), 0) + 1;
        if (t >= INTERVAL) {
            p.heal(HEAL);
            t = 0;
        }
        TICKS.put(p.getUUID(), t);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        TICKS.remove(e.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        TICKS.remove(e.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        TICKS.clear();
    }

    private TojiRegeneration() {
    }
}
