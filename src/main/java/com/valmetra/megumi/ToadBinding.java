/*
 * Holds living targets in place for a limited time after a shadow toad binds them, then puts them
 * on a cooldown before they can be bound again. bind records a hold keyed by the target's UUID and
 * tells clients the duration. The entity tick handler pins a held entity and ends the hold once
 * bound() fails, while ToadMotionMixin cancels its move calls. Times are overworld game ticks, and
 * both static maps are cleared when the server stops.
 */
package com.valmetra.megumi;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.MahoragaAdaptation;
import com.valmetra.entity.ShadowToadEntity;
import com.valmetra.network.ToadBindPayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "valmetra")
public final class ToadBinding {
    /**
     * until is the overworld tick at which the hold expires; source and target are later compared
     * by identity.
     */
    private record Hold(ShadowToadEntity source, LivingEntity target, long until) {}

    private static final Map<UUID, Hold> HOLDS = new HashMap<>();
    /**
     * Game tick at which each target's cooldown ends; entries stay until the player-driven pruning
     * in tick removes them.
     */
    private static final Map<UUID, Long> READY = new HashMap<>();

    /**
     * Always reads the overworld clock, whatever level the entity is in, so holds and cooldowns
     * share one timeline across dimensions.
     */
    private static long now(Entity entity) {
        Level level = entity.level();
        MinecraftServer server = level.getServer();
        return server.overworld().getGameTime();
    }

    /**
     * A target with no READY entry defaults to 0, so it passes the cooldown check.
     */
    public static boolean available(LivingEntity target) {
        return !HOLDS.containsKey(target.getUUID())
                && now(target) >= READY.getOrDefault(target.getUUID(), 0L);
    }

    /**
     * Client-side copies always get false. A stale hold is not removed here; tick ends it.
     */
    public static boolean bound(Entity target) {
        if (target.level().isClientSide()) return false;
        Hold hold = HOLDS.get(target.getUUID());
        return hold != null && hold.target == target && hold.source.isAlive()
                && !hold.source.isRemoved() && hold.source.level() == target.level()
                && now(target) < hold.until;
    }

    public static boolean heldBy(ShadowToadEntity toad, LivingEntity target) {
        Hold hold = HOLDS.get(target.getUUID());
        return hold != null && hold.source == toad && bound(target);
    }

    /**
     * Refuses targets that are already held or cooling down, that are not the toad's enemy, or
     * that are players with Infinity.
     */
    public static boolean bind(ShadowToadEntity toad, LivingEntity target) {
        if (!available(target) || !TenShadows.enemy(toad, target)) return false;
        if (target instanceof ServerPlayer player && AbilityManager.hasInfinity(player)) return false;
        // Mahoraga's adaptation scales the hold duration; a near-zero multiplier blocks the bind.
        float resistance = MahoragaAdaptation.toadBindMultiplier(target);
        if (resistance <= 0.0001F) return false;
        // The base is 60 ticks, scaled, rounded and never below 1: a multiplier of 0.5 gives 30
        // ticks, and 0.005 rounds to 0 and is raised to 1.
        int duration = Math.max(1, Math.round(60.0F * resistance));
        long until = now(target) + duration;
        HOLDS.put(target.getUUID(), new Hold(toad, target, until));
        target.setDeltaMovement(Vec3.ZERO);
        // Marks the zeroed velocity so the server sends it to clients.
        target.hurtMarked = true;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
                new ToadBindPayload(target.getId(), duration));
        return true;
    }

    private static void end(Hold hold) {
        HOLDS.remove(hold.target.getUUID());
        // Starts a 140-tick cooldown, measured from when the hold ends rather than when it began.
        READY.put(hold.target.getUUID(), now(hold.source) + 140L);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(hold.target,
                new ToadBindPayload(hold.target.getId(), 0));
    }

    public static void release(ShadowToadEntity toad) {
        // Iterates over a copy because end removes entries from HOLDS; every hold owned by this
        // toad is ended.
        for (Hold hold : List.copyOf(HOLDS.values())) if (hold.source == toad) end(hold);
    }

    @SubscribeEvent
    public static void interrupted(LivingDamageEvent.Post event) {
        // Only damage above zero from a living attacker makes the toad let go.
        if (event.getEntity() instanceof ShadowToadEntity toad
                && event.getInflictedDamage() > 0.0F && event.getSource().getEntity() instanceof LivingEntity) toad.releaseTongue();
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        Hold hold = HOLDS.get(entity.getUUID());
        if (hold != null) {
            // An expired or invalid hold is ended on the target's next tick, so its cooldown
            // starts then.
            if (!bound(entity) || !entity.isAlive()) { end(hold); return; }
            entity.setDeltaMovement(Vec3.ZERO);
            // Reset so that hanging in place adds nothing to fall damage.
            entity.fallDistance = 0.0;
            if (entity instanceof Mob mob) { mob.getNavigation().stop(); mob.setJumping(false); }
        }
        // Expired cooldowns are pruned whenever any server player's tick count is a multiple of
        // 200.
        if (entity instanceof ServerPlayer player && player.tickCount % 200 == 0)
            READY.entrySet().removeIf(entry -> entry.getValue() <= now(player));
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { HOLDS.clear(); READY.clear(); }

    private ToadBinding() {}
}
