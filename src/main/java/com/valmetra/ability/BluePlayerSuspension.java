/*
 * Tracks, per player UUID, which Blue entities touched that player and on which player tick.
 * refresh merges new sources and interrupts a Toji dash. active reports contact within the last
 * five ticks, and blocksDash also needs a source that is pulling the player. The server tick
 * prunes expired entries, and a server stop clears them all.
 */
package com.valmetra.ability;

import com.valmetra.entity.BlueEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Tracks players touched by a Blue within the last few ticks. */
@EventBusSubscriber(modid = "valmetra")
public final class BluePlayerSuspension {
    private record Contact(ServerPlayer player, Set<BlueEntity> sources, int tick) { }
    private static final Map<UUID, Contact> CONTACTS = new HashMap<>();
    public static void refresh(ServerPlayer player, BlueEntity source) {
        Contact old = CONTACTS.get(player.getUUID());
        // A stored set is reused only for the same ServerPlayer instance; a new instance with the
        // same UUID starts fresh.
        Set<BlueEntity> sources = old == null || old.player != player ? new HashSet<>() : old.sources;
        sources.removeIf(s -> s.isRemoved() || s.level() != player.level());
        sources.add(source);
        CONTACTS.put(player.getUUID(), new Contact(player, sources, player.tickCount));
        TojiDash.interruptForBlue(player);
    }
    public static boolean blocksDash(ServerPlayer player) {
        Contact contact = CONTACTS.get(player.getUUID());
        return active(player) && contact.sources.stream().anyMatch(s -> s.pullsPlayer(player));
    }
    public static boolean active(ServerPlayer player) {
        Contact contact = CONTACTS.get(player.getUUID());
        // A contact at tick 100 is active through tick 104; a negative difference, from a reset
        // tickCount, counts as inactive.
        return contact != null && contact.player == player && player.isAlive() && player.tickCount - contact.tick >= 0
                && player.tickCount - contact.tick < 5;
    }
    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        CONTACTS.values().removeIf(c -> c.player.hasDisconnected() || !active(c.player));
    }
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { CONTACTS.clear(); }
    private BluePlayerSuspension() { }
}
