/*
 * Keeps each player's single shadow pool entity in a static map keyed by player UUID. The toggle
 * method checks permissions, then either closes the active pool or raycasts downward and places a
 * new pool on the ground. The open method opens the storage menu only after valid confirms that
 * the pool is still the registered, nearby, open pool of that owner. The close method closes the
 * menu and the pool and drops the map entry. The map lives only in memory and is emptied when the
 * server stops.
 */
package com.valmetra.megumi;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.Knockout;
import com.valmetra.ability.TechniqueActivity;
import com.valmetra.domain.DomainManager;
import com.valmetra.entity.ModEntities;
import com.valmetra.entity.ShadowPoolEntity;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Technique;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** One server-authoritative ground pool per Megumi. */
@EventBusSubscriber(modid = "valmetra")
public final class ShadowStorage {
    private static final Map<UUID, ShadowPoolEntity> POOLS = new HashMap<>();

    /**
     * A player may use storage only while alive, not a spectator, Megumi, and not suppressed,
     * stunned or knocked out.
     */
    public static boolean allowed(Player player) {
        return player.isAlive() && !player.isSpectator()
                && AbilityManager.isMegumi(player)
                && !PrisonManager.suppressed(player)
                && !DomainManager.stunned(player)
                && !Knockout.active(player);
    }

    /**
     * A pool counts as active only while it is registered, not removed and not closing (closing()
     * == 0).
     */
    public static boolean active(ServerPlayer player) {
        ShadowPoolEntity pool = POOLS.get(player.getUUID());
        return pool != null && !pool.isRemoved() && pool.closing() == 0;
    }

    public static ShadowPoolEntity pool(ServerPlayer player) { return POOLS.get(player.getUUID()); }

    /**
     * This always reports no cooldown.
     */
    public static int cooldown(ServerPlayer player) { return 0; }

    /**
     * Writing 0 to STORAGE_READY is the only thing this method does.
     */
    public static void resetCooldown(ServerPlayer player) {
        player.setData(TenShadowsData.STORAGE_READY, 0L);
    }

    /**
     * The same key closes an active pool and places a new one otherwise. Both paths first need
     * allowed and the domain action check.
     */
    public static void toggle(ServerPlayer player) {
        if (!allowed(player)
                || !DomainManager.allowAction(player, true, Technique.SHADOW_STORAGE)) return;
        if (active(player)) {
            close(player);
            resetCooldown(player);
            return;
        }
        // The ray runs from 0.4 above the feet to 6 below and hits block colliders only, ignoring
        // fluids. The pool is placed only when the ray lands on a block's top face.
        BlockHitResult hit = player.level().clip(new ClipContext(
                player.position().add(0, 0.4, 0), player.position().add(0, -6, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP) {
            player.sendOverlayMessage(Component.translatable("message.valmetra.shadow_storage.ground"));
            return;
        }
        // Any previous pool, for example one still closing, is closed first so the map holds at
        // most one pool per player.
        close(player);
        ShadowPoolEntity pool = new ShadowPoolEntity(ModEntities.SHADOW_POOL.get(), player.level());
        pool.bind(player);
        // The small 0.015 lift places the pool just above the surface it hit.
        pool.setPos(hit.getLocation().add(0, 0.015, 0));
        // If spawning fails, nothing is registered and the player is left without a pool.
        if (!player.level().addFreshEntity(pool)) return;
        POOLS.put(player.getUUID(), pool);
        resetCooldown(player);
        TechniqueActivity.pulse(player, Technique.SHADOW_STORAGE);
        pool.playSound(SoundEvents.SOUL_ESCAPE.value(), 0.6f, 0.6f);
    }

    /**
     * 64.0 is a squared distance, so the player must be within 8 blocks. The identity check
     * against POOLS rejects stale or replaced pools even when the owner matches.
     */
    public static boolean valid(Player player, ShadowPoolEntity pool) {
        return allowed(player) && pool != null && pool.isAlive() && pool.closing() == 0
                && pool.level() == player.level()
                && Objects.equals(pool.ownerUuid(), player.getUUID())
                && player.distanceToSqr(pool) < 64.0
                && POOLS.get(player.getUUID()) == pool;
    }

    /**
     * The pool's entity id goes to the server-side menu and is also written to the open buffer, so
     * the client-side menu can find the same pool.
     */
    public static void open(ServerPlayer player, ShadowPoolEntity pool) {
        if (!valid(player, pool)) return;
        player.openMenu(new SimpleMenuProvider((id, inv, owner) ->
                new ShadowStorageMenu(id, inv, pool.getId()),
                Component.translatable("technique.valmetra.shadow_storage")),
                buf -> buf.writeInt(pool.getId()));
    }

    /**
     * The storage menu is closed before the pool, so no open menu is left pointing at a closed
     * pool.
     */
    public static void close(ServerPlayer player) {
        if (player.containerMenu instanceof ShadowStorageMenu) player.closeContainer();
        ShadowPoolEntity pool = POOLS.remove(player.getUUID());
        if (pool != null) pool.close();
    }

    /**
     * This only empties the map; it does not close the pool entities.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { POOLS.clear(); }

    private ShadowStorage() {}
}
