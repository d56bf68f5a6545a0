/*
 * Keeps a server-side map from entity UUID to the game tick at which that entity's knockout ends.
 * apply fills an entry and notifies clients; the entity tick handler freezes the entity each tick
 * and drops the entry on expiry, death or removal. The HIGHEST-priority handlers cancel attacks,
 * interactions, item use and block breaking for anyone that active reports as knocked out. On the
 * client, active defers to clientActive, and payloads carrying the remaining ticks (zero ends the
 * state) keep clients in step, including players who start tracking partway through.
 */
package com.valmetra.ability;

import com.valmetra.entity.ShrineEntity;
import com.valmetra.item.SorcererEquipment;
import com.valmetra.network.KnockoutPayload;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntPredicate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Knocks eligible targets out for a fixed number of ticks, blocking their actions meanwhile. */
@EventBusSubscriber(modid = "valmetra")
public final class Knockout {
    public static final float CHANCE = 0.02f;
    /**
     * Knockout length in game ticks, a little over two seconds at 20 ticks per second.
     */
    public static final int TICKS = 42;
    /**
     * End tick for each entity UUID, compared with the game time of the entity's own level;
     * entries are removed on expiry, death, logout and server stop.
     */
    private static final Map<UUID, Long> UNTIL = new ConcurrentHashMap<>();
    /**
     * Client-side lookup by entity id; the default reports nobody as knocked out.
     */
    public static IntPredicate clientActive = id -> false;

    private Knockout() {}

    /**
     * A bisected entity counts as knocked out whatever the map holds; otherwise an entry applies
     * only while the current tick is before its end tick.
     */
    public static boolean active(Entity entity) {
        if (entity == null) return false;
        if (entity.level().isClientSide()) return clientActive.test(entity.getId());
        if (WorldSlash.bisected(entity)) return true;
        if (UNTIL.isEmpty()) return false;
        Long until = UNTIL.get(entity.getUUID());
        return until != null && entity.level().getGameTime() < until;
    }

    /**
     * Shrines, dead or spectating entities, anything tagged as a boss, and creative players cannot
     * be knocked out.
     */
    public static boolean eligible(LivingEntity target) {
        return !(target instanceof ShrineEntity) && target.isAlive() && !target.isSpectator()
            && !target.getType().builtInRegistryHolder().is(Tags.EntityTypes.BOSSES)
            && !(target instanceof ServerPlayer player && player.isCreative());
    }

    /** Returns true only when this call actually started the fixed-duration state. */
    public static boolean apply(LivingEntity target, ServerPlayer attacker) {
        // Overwrites any existing entry, so a repeat knockout restarts the full 42 ticks instead
        // of adding to the remainder; for example, at tick 1000 the end becomes 1042.
        if (target.level().isClientSide() || !eligible(target)) return false;
        UNTIL.put(target.getUUID(), target.level().getGameTime() + TICKS);
        if (target instanceof ServerPlayer player) {
            AbilityManager.interruptTechniques(player, true);
            player.setSprinting(false);
            player.sendOverlayMessage(Component.translatable("message.valmetra.knockout.victim"));
        }
        if (target instanceof Mob mob) mob.getNavigation().stop();
        if (attacker != null)
            attacker.sendOverlayMessage(Component.translatable("message.valmetra.knockout.attacker"));
        target.level().playSound(null, target.getX(), target.getEyeY(), target.getZ(),
            SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.1f, 0.7f);
        // Clients get the full duration here; only for players does the tick handler later send
        // the closing zero.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
            new KnockoutPayload(target.getId(), TICKS));
        return true;
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Pre event) {
        // Runs for every entity on every tick, so the empty-map check comes first.
        if (UNTIL.isEmpty()) return;
        if (event.getEntity().level().isClientSide()) return;
        Entity entity = event.getEntity();
        Long until = UNTIL.get(entity.getUUID());
        if (until == null) return;
        // Fires once, 33 ticks before the end (9 ticks into a fresh knockout), for a player
        // wearing the wheel whose head item is not summoned.
        if (entity instanceof ServerPlayer stunned && until - stunned.level().getGameTime() == 33L
                && SorcererEquipment.wheel(stunned)
                && !WheelMemory.summoned(stunned.getItemBySlot(EquipmentSlot.HEAD))) {
            stunned.level().playSound(null, stunned.getX(), stunned.getY() + 0.12, stunned.getZ(),
                SoundEvents.CHAIN_HIT, SoundSource.PLAYERS, 0.85f, 1.35f);
        }
        // Expiry also covers dead or removed entities; only players are sent the zero-tick payload
        // that ends the state on clients.
        if (entity.level().getGameTime() >= until || !entity.isAlive() || entity.isRemoved()) {
            UNTIL.remove(entity.getUUID());
            if (entity instanceof ServerPlayer player)
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new KnockoutPayload(player.getId(), 0));
            return;
        }
        // While the knockout lasts, mobs lose their path and their jump every tick, and a
        // creeper's swell direction is set to -1, which shrinks its fuse.
        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.setJumping(false);
            if (mob instanceof Creeper creeper) creeper.setSwellDir(-1);
        }
        // Players cannot keep sprinting or keep using an item, such as a drawn bow or a raised
        // guard.
        if (entity instanceof ServerPlayer player) {
            player.setSprinting(false);
            if (player.isUsingItem()) player.stopUsingItem();
        }
    }

    /**
     * HIGHEST priority cancels these actions before other handlers of the same events act on them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent e) { if (active(e.getEntity())) e.setCanceled(true); }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void block(PlayerInteractEvent.RightClickBlock e) {
        if (active(e.getEntity())) e.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void item(PlayerInteractEvent.RightClickItem e) {
        if (active(e.getEntity())) e.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hitBlock(PlayerInteractEvent.LeftClickBlock e) {
        if (active(e.getEntity())) e.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract e) {
        if (active(e.getEntity())) e.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void use(LivingEntityUseItemEvent.Start e) {
        if (active(e.getEntity())) e.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breakBlock(BreakBlockEvent e) {
        if (!active(e.getPlayer())) return;
        e.setCanceled(true);
        // Asks for the client to be notified of the cancelled break, so its view of the block
        // stays in step.
        e.setNotifyClient(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void incoming(LivingIncomingDamageEvent e) {
        // Cancels damage dealt in person by a knocked-out entity; a projectile launched before the
        // knockout is a different direct entity and still hits.
        Entity source = e.getSource().getEntity();
        if (source != null && source == e.getSource().getDirectEntity() && active(source))
            e.setCanceled(true);
    }

    /**
     * Death goes through clear, which notifies clients for players; logout and server stop drop
     * entries without sending any packet.
     */
    @SubscribeEvent public static void death(LivingDeathEvent e) { clear(e.getEntity()); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        UNTIL.remove(e.getEntity().getUUID());
    }
    @SubscribeEvent public static void stopped(ServerStoppedEvent ignored) { UNTIL.clear(); }

    private static void clear(Entity entity) {
        if (!entity.level().isClientSide() && UNTIL.remove(entity.getUUID()) != null
                && entity instanceof ServerPlayer player)
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new KnockoutPayload(player.getId(), 0));
    }
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (UNTIL.isEmpty()) return;
        Long until = UNTIL.get(event.getTarget().getUUID());
        if (until == null) return;
        // Remaining ticks, sent only to the player who started tracking; for example, end 1042 at
        // tick 1030 sends 12, and an expired entry that is still in the map sends nothing.
        int left = (int) (until - event.getTarget().level().getGameTime());
        if (left > 0) PacketDistributor.sendToPlayer(player, new KnockoutPayload(event.getTarget().getId(), left));
    }
}
