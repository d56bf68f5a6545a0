/*
 * Runs one player's Rika summon: the ring menu and actions, spawning Rika beside the player,
 * recalling her, and the cooldowns and cursed energy reserve that go with her. A static map keyed
 * by player UUID holds each live summon and its expiry time, read through current() and changed
 * only by toggle, recall, died and the shutdown handler. The per-player tick handler recalls Rika
 * once any summon condition fails, refills energy from the reserve, and pushes status every five
 * ticks. The event handlers stop owner and Rika from damaging each other, scale Rika's incoming
 * damage, feed her enemies, drop the ring on death and clear all state on death, logout, dimension
 * change and server stop.
 */
package com.valmetra.yuta;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.Knockout;
import com.valmetra.ability.WorldSlash;
import com.valmetra.domain.DomainBarriers;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.entity.ModEntities;
import com.valmetra.entity.RikaEntity;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.item.SpiritItems;
import com.valmetra.network.YutaActionPayload;
import com.valmetra.network.YutaStatusPayload;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Technique;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Handles Rika summoning and recall, the Rika ring menu, copied-technique status sync
 *  and Yuta's cursed energy reserve. */
@EventBusSubscriber(modid = "valmetra")
public final class YutaRika {
    /**
     * Tick counts measured on the overworld clock: LIFETIME 6000 is five minutes at 20 ticks per
     * second, COOLDOWN 600 is thirty seconds, and RESERVE is the energy granted per refill,
     * recharged over RECHARGE ticks.
     */
    public static final int LIFETIME = 6000, COOLDOWN = 600, RECHARGE = 400, RESERVE = 500;
    /**
     * until is the overworld game time at which the summon expires.
     */
    private record Summon(RikaEntity entity, long until) {}
    /**
     * Server-side only and never saved, so each exit path (recall, died, clear, server stop) must
     * remove its entry.
     */
    private static final Map<UUID, Summon> ACTIVE = new HashMap<>();

    private YutaRika() {}

    /**
     * Overworld time keeps expiry and cooldown stamps comparable when the player changes
     * dimension.
     */
    public static long clock(ServerPlayer p) { return p.level().getServer().overworld().getGameTime(); }
    public static boolean equipped(ServerPlayer p) { return p.getData(YutaData.RING).is(SpiritItems.RIKA_RING.get()); }
    public static RikaEntity current(ServerPlayer p) {
        Summon s = ACTIVE.get(p.getUUID());
        // Returns null for a Rika that is dead, removed, vanishing or expired even while the map
        // still holds her; the tick handler removes such entries later.
        return s == null || !s.entity.isAlive() || s.entity.isRemoved() || s.entity.vanishing() || clock(p) >= s.until ? null : s.entity;
    }
    /**
     * Compares by identity, so an older Rika bound to the same player does not count as owned.
     */
    public static boolean owns(ServerPlayer p, RikaEntity r) { var s = ACTIVE.get(p.getUUID()); return s != null && s.entity == r; }
    /**
     * Ticks left until READY, clamped at zero once that time has passed.
     */
    public static int cooldown(ServerPlayer p) { return Math.clamp(p.getData(YutaData.READY) - clock(p), 0, Integer.MAX_VALUE); }

    public static int reserve(ServerPlayer p) {
        long regenStart = p.getData(YutaData.ENERGY_READY);
        // Despite its name this is the ticks still left before ENERGY_READY, negative once that
        // time has passed.
        double regenerated = regenStart - clock(p);
        // Scales linearly from empty to full: with 200 of 400 ticks left this gives 500 * 0.5 =
        // 250, and any time past ENERGY_READY clamps to 500.
        return (int) Math.clamp(RESERVE * (1.0 - regenerated / RECHARGE), 0, RESERVE);
    }

    public static void action(ServerPlayer p, int action) {
        // Release is handled before the Yuta and alive checks, so it also works for players who
        // fail them.
        if (action == YutaActionPayload.RELEASE) { YutaCopy.release(p); return; }
        if (!AbilityManager.isYuta(p) || !p.isAlive() || p.isSpectator()) return;
        if (action == YutaActionPayload.RING) {
            // The ring menu stays closed while the player is suppressed, knocked out or bisected.
            if (PrisonManager.suppressed(p) || Knockout.active(p) || WorldSlash.bisected(p)) return;
            p.openMenu(new SimpleMenuProvider((id, inv, player) -> new RikaRingMenu(id, inv),
                    Component.translatable("screen.valmetra.rika_ring")));
        } else if (action == YutaActionPayload.SUMMON) {
            toggle(p);
        } else if (action == YutaActionPayload.BEAM) {
            PureLove.start(p);
        } else if (action == YutaActionPayload.CAST) YutaCopy.cast(p);
    }

    /**
     * Returns true whenever it summoned or recalled, and false if no Rika was spawned.
     */
    public static boolean toggle(ServerPlayer p) {
        // An active summon can always be recalled, regardless of other checks.
        if (ACTIVE.containsKey(p.getUUID())) {
            recall(p); return true;
        }
        if (!AbilityManager.isYuta(p) || !p.isAlive() || p.isSpectator()
                || !DomainManager.allowAction(p, false, Technique.RIKA)) return false;
        if (!equipped(p)) { p.sendOverlayMessage(Component.translatable("message.valmetra.yuta.ring_required")); return false; }
        if (cooldown(p) > 0) {
            p.sendOverlayMessage(Component.translatable("message.valmetra.yuta.rika_cooldown", String.format(Locale.ROOT, "%.1f", cooldown(p) / 20f)));
            return false;
        }
        RikaEntity r = new RikaEntity(ModEntities.RIKA.get(), p.level());
        r.bind(p);
        boolean found = false;
        // Tries 12 spots 2.6 blocks out and 0.1 up, starting behind the player (yaw + 180) and
        // stepping 30 degrees (PI/6), and keeps the first one where Rika's box is free.
        for (int i = 0; i < 12; i++) {
            double a = Math.toRadians(p.getYRot() + 180) + i * Math.PI / 6;
            Vec3 at = p.position().add(Math.sin(a) * 2.6, 0.1, Math.cos(a) * 2.6);
            r.setPos(at);
            if (p.level().noCollision(r, r.getBoundingBox())) { found = true; break; }
        }
        if (!found) { p.sendOverlayMessage(Component.translatable("message.valmetra.yuta.rika_space")); return false; }
        r.setYRot(p.getYRot());
        // If the world rejects the entity, nothing is recorded and no cooldown starts.
        if (!p.level().addFreshEntity(r)) return false;
        ACTIVE.put(p.getUUID(), new Summon(r, clock(p) + LIFETIME));
        // Register Rika with every domain that already exists.
        for (UnlimitedVoidEntity domain : DomainManager.domains()) DomainBarriers.registerCompanion(domain, r);
        // Covers the full lifetime plus cooldown; an early recall or death replaces this with now
        // + COOLDOWN.
        p.setData(YutaData.READY, clock(p) + LIFETIME + COOLDOWN);
        p.level().playSound(null, r.getX(), r.getY(), r.getZ(), SoundEvents.PHANTOM_AMBIENT, SoundSource.PLAYERS, 0.55f, 0.65f);
        sync(p);
        return true;
    }

    public static void recall(ServerPlayer p) {
        // Removing first makes a second call a no-op.
        Summon s = ACTIVE.remove(p.getUUID());
        if (s == null) return;
        // Close any active beam before Rika vanishes.
        if (s.entity.beam() != null) s.entity.beam().close();
        s.entity.vanish();
        p.setData(YutaData.READY, clock(p) + COOLDOWN);
        sync(p);
    }

    public static void died(RikaEntity r) {
        ServerPlayer p = r.owner();
        // The identity check keeps a stale Rika's death from ending a newer summon.
        if (p != null && owns(p, r)) { ACTIVE.remove(p.getUUID()); p.setData(YutaData.READY, clock(p) + COOLDOWN); sync(p); }
    }

    /**
     * Losing the ring ends both the summon and any copied technique; status is synced either way.
     */
    public static void equipmentChanged(ServerPlayer p) { if (!equipped(p)) { recall(p); YutaCopy.clear(p); } sync(p); }

    /** Clears the beam cooldown, and the summon cooldown when no Rika is currently active.
     *  A live Rika keeps her remaining lifetime. */
    public static void resetCooldown(ServerPlayer p) {
        p.setData(YutaData.BEAM_READY, 0L);
        if (current(p) == null) p.setData(YutaData.READY, 0L);
        sync(p);
    }

    public static void sync(ServerPlayer p) {
        Summon s = ACTIVE.get(p.getUUID());
        Technique copied = YutaCopy.copied(p), observed = YutaCopy.observed(p);
        // Payload fields are remaining lifetime, summon cooldown (sent as 0 while a summon entry
        // exists), reserve, copied technique id, copy remaining and observed technique id, with -1
        // meaning none.
        PacketDistributor.sendToPlayer(p, new YutaStatusPayload(s == null ? 0 : (int) Math.max(0, s.until - clock(p)),
                s == null ? cooldown(p) : 0, reserve(p), copied == null ? -1 : copied.id, YutaCopy.remaining(p), observed == null ? -1 : observed.id));
    }

    @SubscribeEvent public static void tick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        YutaCopy.tick(p);
        Summon s = ACTIVE.get(p.getUUID());
        if (s != null) {
            // Any failed condition, including expiry and a Rika left in another dimension, ends
            // the summon through recall, which also starts the cooldown.
            if (!AbilityManager.isYuta(p) || !p.isAlive() || p.isSpectator() || !equipped(p)
                    || s.entity.level() != p.level() || s.entity.isRemoved() || !s.entity.isAlive()
                    || clock(p) >= s.until || PrisonManager.suppressed(p)) recall(p);
            else if (CursedEnergy.get(p) < CursedEnergy.max(p) * 0.1f && clock(p) >= p.getData(YutaData.ENERGY_READY)) {
                CursedEnergy.set(p, CursedEnergy.get(p) + RESERVE);
                CursedEnergy.sync(p);
                // Starting the recharge here makes reserve() drop to 0 and climb back to 500 over
                // the next 400 ticks.
                p.setData(YutaData.ENERGY_READY, clock(p) + RECHARGE);
                p.level().sendParticles(ParticleTypes.ENCHANT, p.getX(), p.getY() + 1, p.getZ(), 20, .45, .65, .45, .1);
                p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, .5f, 1.2f);
            }
        }
        // Syncs every fifth tick, summon or not, so the client countdowns stay current.
        if (AbilityManager.isYuta(p) && p.tickCount % 5 == 0) sync(p);
    }

    /**
     * Cancels damage between a player and their own Rika in both directions, matched by owner
     * UUID, so it works even with no summon entry.
     */
    @SubscribeEvent(priority = EventPriority.HIGH) public static void friendly(LivingIncomingDamageEvent e) {
        if (e.getEntity() instanceof RikaEntity r && e.getSource().getEntity() instanceof ServerPlayer p && p.getUUID().equals(r.ownerUuid()))
            e.setCanceled(true);
        if (e.getEntity() instanceof ServerPlayer p && e.getSource().getEntity() instanceof RikaEntity r && p.getUUID().equals(r.ownerUuid()))
            e.setCanceled(true);
    }
    /**
     * Runs at low priority so guardedDamage sees the amount after earlier handlers have changed
     * it.
     */
    @SubscribeEvent(priority = EventPriority.LOW) public static void guard(LivingDamageEvent.Pre e) {
        if (e.getEntity() instanceof RikaEntity r) e.setNewDamage(r.guardedDamage(e.getSource(), e.getNewDamage()));
    }
    @SubscribeEvent public static void defend(LivingDamageEvent.Post e) {
        // Hits that ended up dealing no damage add no enemies.
        if (e.getInflictedDamage() <= 0) return;
        if (e.getEntity() instanceof ServerPlayer p && e.getSource().getEntity() instanceof LivingEntity enemy) {
            // Whoever hurts the owner is remembered with true; enemies that hit Rika or are hit by
            // the owner are remembered with false.
            RikaEntity r = current(p); if (r != null) r.rememberEnemy(enemy, true);
        }
        if (e.getEntity() instanceof RikaEntity r && e.getSource().getEntity() instanceof LivingEntity enemy) r.rememberEnemy(enemy, false);
        if (e.getSource().getEntity() instanceof ServerPlayer p) { RikaEntity r = current(p); if (r != null) r.rememberEnemy(e.getEntity(), false); }
    }
    @SubscribeEvent public static void drops(LivingDropsEvent e) {
        // Only without keepInventory; with it the ring stays in the player's data.
        if (e.getEntity() instanceof ServerPlayer p && !p.level().getGameRules().get(GameRules.KEEP_INVENTORY)
                && !p.getData(YutaData.RING).isEmpty()) {
            // Closes any open menu before the ring slot changes under it.
            p.closeContainer();
            ItemStack ring = p.getData(YutaData.RING);
            // Empty the ring slot before dropping the ring.
            p.setData(YutaData.RING, ItemStack.EMPTY);
            e.getDrops().add(new ItemEntity(p.level(), p.getX(), p.getY() + .4, p.getZ(), ring));
        }
    }
    /**
     * Ends the summon with its cooldown and drops any copied technique.
     */
    public static void clear(ServerPlayer p) { recall(p); YutaCopy.clear(p); }
    @SubscribeEvent public static void death(LivingDeathEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void stopping(ServerStoppingEvent e) { for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) clear(p); }
    /**
     * After stop no players are left to recall, so the maps are simply emptied.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { ACTIVE.clear(); YutaCopy.clearAll(); }
}
