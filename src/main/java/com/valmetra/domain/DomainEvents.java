/*
 * Hands server-side game events to DomainManager and DomainBarriers, and cancels the event when
 * they report that an action must not happen. Server ticks drive DomainManager.tick. Each entity
 * tick is split into two phases: the Pre phase can skip a mob's tick entirely, and the Post phase
 * holds players who are casting, enforces barriers and holds stunned entities. Handlers that veto
 * teleports, dimension travel or actions by stunned players run at HIGHEST priority. Shutdown
 * happens in two steps: domains are closed while the server is stopping, and state is cleared once
 * it has stopped.
 */
package com.valmetra.domain;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "valmetra")
public final class DomainEvents {
    private DomainEvents() {}

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // The Post phase fires once per server tick, after that tick's own work is done.
        DomainManager.tick(event.getServer());
    }

    @SubscribeEvent
    public static void freezeMob(EntityTickEvent.Pre event) {
        // The client-side check runs first, so DomainManager only ever sees server mobs.
        // Cancelling the Pre event skips that mob's whole tick, which freezes it.
        if (!event.getEntity().level().isClientSide()
                && event.getEntity() instanceof Mob mob && DomainManager.pauseMobTick(mob)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void hold(EntityTickEvent.Post event) {
        // The order is fixed: the caster hold applies only to server players, while barrier
        // enforcement and the stunned hold apply to every entity.
        if (event.getEntity().level().isClientSide()) return;
        if (event.getEntity() instanceof ServerPlayer player) DomainManager.holdCaster(player);
        DomainBarriers.enforce(event.getEntity());
        DomainManager.holdStunned(event.getEntity());
    }

    /**
     * HIGHEST priority cancels the event before normal-priority listeners act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void teleport(EntityTeleportEvent event) {
        if (DomainBarriers.blocksTeleport(event.getEntity(), event.getTargetLevel(), event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void dimension(EntityTravelToDimensionEvent event) {
        // Any dimension change is refused while the entity is trapped, whatever its destination.
        if (DomainBarriers.trapped(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Only player deaths matter here; deaths of other living entities are ignored.
            DomainManager.closeFor(player);
            DomainManager.forgetVoid(player);
        }
    }

    /** Restores domain state for entities as they join a server level. */
    @SubscribeEvent
    public static void load(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        // Saved mob state is restored before the entity is registered as a technique.
        DomainManager.restoreLoadedMob(event.getEntity());
        DomainBarriers.registerTechnique(event.getEntity());
    }

    /** Block interactions for stunned players. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) {
        if (DomainManager.stunned(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void block(PlayerInteractEvent.RightClickBlock event) {
        if (DomainManager.stunned(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void item(PlayerInteractEvent.RightClickItem event) {
        if (DomainManager.stunned(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hitBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (DomainManager.stunned(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (DomainManager.stunned(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void use(LivingEntityUseItemEvent.Start event) {
        if (DomainManager.stunned(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breakBlock(BreakBlockEvent event) {
        // Cancelling alone would leave the client showing the block as broken. Notifying the
        // client tells it the block is still there.
        if (DomainManager.stunned(event.getPlayer())) {
            event.setCanceled(true);
            event.setNotifyClient(true);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) DomainManager.logout(player);
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) { DomainManager.closeAll(); }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) { DomainManager.clear(); }
}
