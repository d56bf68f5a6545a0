/*
 * Applies attachment updates on the client and parks any update that cannot be applied yet under
 * the entity's UUID. Each client tick retries the parked updates and drops each one once it
 * applies or reaches 100 ticks, and logging out empties the queue.
 */
package com.valmetra.compat.attachment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Holds attachment updates briefly if the entity has not streamed in yet.
 */
@Mod.EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientAttachments {

    private record Pending(AttachmentUpdate packet, long expires) {
    }

    private static final Map<UUID, Pending> pending = new HashMap<>();
    private static long ticks;

    public static void receive(AttachmentUpdate packet) {
        Pending old = pending.get(packet.uuid());
        // An older parked update for the same dimension and numeric id is combined with the new
        // one, so neither set of keys is lost. Otherwise the new packet replaces the old one under
        // that UUID.
        if (old != null && old.packet.dimension().equals(packet.dimension())
                && old.packet.entityId() == packet.entityId()) {
            CompoundTag combined = old.packet.changes().m_6426_().m_128391_(packet.changes());
            packet = new AttachmentUpdate(packet.entityId(), packet.uuid(), packet.dimension(), combined);
        }
        if (apply(packet)) {
            pending.remove(packet.uuid());
        } else {
            pending.put(packet.uuid(), new Pending(packet, ticks + 100));
        }
    }

    private static boolean apply(AttachmentUpdate packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Applying only when dimension, numeric id and UUID all match keeps an update from landing
        // on a different entity that reuses the id.
        if (level == null || !level.m_46472_().m_135782_().equals(packet.dimension())) {
            return false;
        }
        Entity entity = level.m_6815_(packet.entityId());
        if (entity == null || !entity.m_20148_().equals(packet.uuid())) {
            return false;
        }
        ForgeAttachments.store(entity).receive(packet.changes());
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ticks++;
        // Expiry is tested first, so a packet that reaches its deadline is dropped without a final
        // apply attempt.
        pending.values().removeIf(p -> ticks >= p.expires || apply(p.packet));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        pending.clear();
    }
}
