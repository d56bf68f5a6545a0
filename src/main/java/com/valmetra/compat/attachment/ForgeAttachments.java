/*
 * Attaches an AttachmentStore to every entity as a serializable Forge capability and offers get,
 * has, set and remove on top of it. set and remove change the store and, on the server, send the
 * affected key to the entity and its trackers. Full snapshots go out when a player starts tracking
 * an entity, logs in, respawns or changes dimension. On clone, the old player's disk-codec values
 * are copied into the new player's store; after a death only copyOnDeath keys are copied.
 */
package com.valmetra.compat.attachment;

import com.valmetra.compat.network.LegacyChannel;
import com.google.common.collect.MapMaker;

import java.util.Objects;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge capability backing {@link AttachmentStore}: disk persistence,
 * synchronization to the entity and everybody tracking it, and the copy
 * across the player clone.
 */
@Mod.EventBusSubscriber(modid = "valmetra")
public final class ForgeAttachments {

    static final Capability<AttachmentStore> CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {
    });

    private static final ResourceLocation ID = new ResourceLocation("valmetra", "technique_data");

    // Weak keys: a lookup shortcut that never keeps an entity alive; the
    // capability owns the store.
    private static final ConcurrentMap<Entity, AttachmentStore> attached = new MapMaker().weakKeys().makeMap();

    public static void register(RegisterCapabilitiesEvent e) {
        e.register(AttachmentStore.class);
    }

    private static final class Provider implements ICapabilitySerializable<CompoundTag> {

        final AttachmentStore data = new AttachmentStore();
        final LazyOptional<AttachmentStore> ref = LazyOptional.of(() -> data);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            return CAPABILITY.orEmpty(cap, ref);
        }

        @Override
        public CompoundTag serializeNBT() {
            // Ordinary saves pass false, so every present key with a disk codec is written,
            // whether or not it is retained.
            return data.save(false);
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            data.load(tag);
        }
    }

    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<Entity> e) {
        Provider provider = new Provider();
        e.addCapability(ID, provider);
        attached.put(e.getObject(), provider.data);
        e.addListener(provider.ref::invalidate);
    }

    static AttachmentStore store(Entity entity) {
        AttachmentStore data = attached.get(entity);
        if (data != null) {
            return data;
        }
        // Not in the shortcut map: fall back to the capability lookup.
        return entity.getCapability(CAPABILITY).orElseThrow(
                () -> new IllegalStateException("Missing technique data for " + entity));
    }

    public static <T> T get(Entity entity, AttachmentKey<T> key) {
        // Reading an absent key stores its initial value but sends nothing, so has becomes true
        // before any client hears of it through a snapshot.
        return store(entity).value(key);
    }

    public static boolean has(Entity entity, AttachmentKey<?> key) {
        return store(entity).has(key);
    }

    public static <T> void set(Entity entity, AttachmentKey<T> key, T value) {
        AttachmentStore state = store(entity);
        // An equal value for a present key is a no-op and sends no packet. The comparison runs
        // only when the key is present, so it never creates an initial value. Changing an object
        // in place and passing the same instance back therefore sends nothing.
        if (state.has(key) && Objects.equals(state.value(key), value)) {
            return;
        }
        state.put(key, value);
        sync(entity, key, state);
    }

    public static void remove(Entity entity, AttachmentKey<?> key) {
        AttachmentStore state = store(entity);
        if (!state.has(key)) {
            return;
        }
        state.remove(key);
        sync(entity, key, state);
    }

    private static void sync(Entity entity, AttachmentKey<?> key, AttachmentStore state) {
        // Returns without sending for keys without a wire codec, when the level's f_46443_ is set,
        // when m_213877_ is true, or before the entity is added to a world. Values set at those
        // times stay in the store and go out with the next full snapshot.
        if (key.wire == null || entity.m_9236_().f_46443_ || entity.m_213877_() || !entity.isAddedToWorld()) {
            return;
        }
        CompoundTag update = new CompoundTag();
        state.writeWire(update, key);
        LegacyChannel.sendToPlayersTrackingEntityAndSelf(entity,
                new AttachmentUpdate(entity, update));
    }

    // Sends the synced keys of target to player; nothing is sent if there are none.
    private static void snapshot(ServerPlayer player, Entity target) {
        CompoundTag packet = store(target).snapshot();
        if (!packet.m_128456_()) {
            LegacyChannel.sendToPlayer(player, new AttachmentUpdate(target, packet));
        }
    }

    @SubscribeEvent
    public static void startTracking(PlayerEvent.StartTracking e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            snapshot(p, e.getTarget());
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            snapshot(p, p);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            snapshot(p, p);
        }
    }

    @SubscribeEvent
    public static void changeDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            snapshot(p, p);
        }
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone e) {
        Player old = e.getOriginal();
        // Reviving the old player's capabilities lets store() fall back to the capability lookup.
        // They are invalidated again in finally, even if the copy throws.
        old.reviveCaps();
        try {
            // load overwrites only the keys in the saved tag and sends nothing itself. Clients
            // learn of the copied values from a later snapshot, such as the one respawn sends.
            store(e.getEntity()).load(store(old).save(e.isWasDeath()));
        } finally {
            old.invalidateCaps();
        }
    }
}
