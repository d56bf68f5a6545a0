/*
 * Tracks an empty-handed guard for each player in a state map keyed by UUID, and scales incoming
 * damage and knockback while the guard is up. set raises the guard only when the player is
 * eligible and not exhausted. The damage handler multiplies the damage, counts an absorbed hit and
 * lowers the guard once the count reaches the character's cap. recover refunds one hit per 200
 * ticks of overworld game time and runs inside every query, so reads also advance the state. A map
 * of each entity's last guarded-hit time keeps knockback halved on that tick even after the guard
 * breaks.
 */
package com.valmetra.ability;

import com.valmetra.domain.DomainManager;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.guide.SorcererCharacter;
import com.valmetra.network.CombatBlockStatePayload;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ExplosionKnockbackEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Empty-handed combat guard. While held it reduces incoming damage and halves knockback; after a
 * character-dependent number of absorbed hits it breaks, and absorbed hits recover one per
 * cooldown period. A guarding Mahoraga gets its own damage reduction and the same knockback cut.
 */
@EventBusSubscriber(modid = "valmetra")
public final class CombatBlock {

    public static final int MAX_HITS = 3;
    public static final int TOJI_MAX_HITS = 4;
    public static final int SUKUNA_MAX_HITS = 4;
    public static final int YUJI_MAX_HITS = 4;
    public static final int COOLDOWN = 200;
    public static final float DAMAGE_MULTIPLIER = 0.5f;
    public static final float YUJI_DAMAGE_MULTIPLIER = 0.4f;
    public static final float MAHORAGA_DAMAGE_MULTIPLIER = 0.6f;
    public static final double KNOCKBACK_MULTIPLIER = 0.5;

    /**
     * held records the player's wish to block, and is cleared when the guard breaks or the player
     * becomes ineligible. readyAt only has meaning while hits is above zero, and drops back to 0
     * once every absorbed hit is recovered.
     */
    private static final class State {
        boolean held;
        int hits;          // absorbed hits not yet recovered
        long readyAt;      // when the next absorbed hit is recovered
    }
    private static final Map<UUID, State> STATES = new HashMap<>();

    private static long clock(ServerPlayer p) {
        return p.level().getServer().overworld().getGameTime();
    }

    private static boolean eligible(ServerPlayer p) {
        return AbilityManager.hasPower(p) && p.isAlive() && !p.isSpectator()
                && CombatMode.isActive(p) && !ArmInjury.injured(p)
                && p.getMainHandItem().isEmpty() && p.getOffhandItem().isEmpty()
                && !p.isUsingItem() && !p.isSleeping() && !p.isVisuallySwimming()
                && !p.isFallFlying() && !DomainManager.stunned(p) && !DomainManager.casting(p)
                && (!TechniqueCasting.busy(p) || SukunaTrueForm.active(p));
    }

    public static int maxHits(ServerPlayer p) {
        return maxHits(AbilityManager.character(p), SukunaTrueForm.active(p));
    }

    /**
     * A null character falls to the default cap of 3. Sukuna in true form gets 4 + 2 = 6 hits, and
     * Yuji shares Toji's constant of 4.
     */
    public static int maxHits(SorcererCharacter character, boolean trueForm) {
        return switch (character) {
            // The true form holds two more hits.
            case SUKUNA -> SUKUNA_MAX_HITS + (trueForm ? 2 : 0);
            case YUJI, TOJI -> TOJI_MAX_HITS;
            case CHOSO, DABURA, URAUME, GETO, JOGO, TODO, YUTA, MEGUMI, MAHITO -> 2;
            case null, default -> MAX_HITS;
        };
    }

    /**
     * Recovery runs first, so a cap reached earlier may already have eased. Because breaking
     * clears held, recovery alone never raises the guard again; set must be called.
     */
    public static boolean active(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        if (s != null) recover(p, s);
        return s != null && s.held && s.hits < maxHits(p) && eligible(p);
    }

    /**
     * The count is non-zero only while absorbed hits sit at the cap, and gives the ticks left
     * until the next recovery. One recovered hit brings it back to 0, which lets set raise the
     * guard again.
     */
    public static int cooldown(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        if (s != null) recover(p, s);
        return s != null && s.hits >= maxHits(p)
                ? (int) Math.max(0, s.readyAt - clock(p)) : 0;
    }

    /** How many more hits the block absorbs before it breaks. */
    public static int hitsLeft(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        if (s != null) recover(p, s);
        return Math.max(0, maxHits(p) - (s == null ? 0 : s.hits));
    }

    /** Recovers one absorbed hit per elapsed cooldown; returns whether any was recovered. */
    private static boolean recover(ServerPlayer p, State s) {
        if (s.hits <= 0 || clock(p) < s.readyAt) return false;
        // Overdue periods are all repaid at once. With 3 hits, readyAt 1000 and clock 1250, 1 +
        // 250/200 = 2 hits return, leaving 1 hit and readyAt 1400. At clock 1450 all 3 return and
        // readyAt resets to 0.
        int restored = (int) Math.min(s.hits, 1 + (clock(p) - s.readyAt) / COOLDOWN);
        s.hits -= restored;
        // readyAt moves by whole periods rather than to the current time, so partial progress
        // toward the next recovery is kept.
        s.readyAt = s.hits == 0 ? 0 : s.readyAt + restored * (long) COOLDOWN;
        return true;
    }

    /** Game time of each entity's last guarded hit, so that tick's knockback is halved too. */
    private static final Map<LivingEntity, Long> GUARDED_HIT = new WeakHashMap<>();

    private static void guarded(LivingEntity e) {
        GUARDED_HIT.put(e, ((ServerLevel) e.level())
                .getServer().overworld().getGameTime());
    }

    /**
     * Knockback scale: halved while a player holds the block or a Mahoraga is guarding, and on
     * the tick an entity took a guarded hit.
     */
    public static double knockbackMultiplier(Entity entity) {
        if (!(entity instanceof LivingEntity e)
                || !(e.level() instanceof ServerLevel level)) return 1.0;
        if (e instanceof ServerPlayer p && active(p)
                || e instanceof MahoragaEntity pet && pet.guarding()) return KNOCKBACK_MULTIPLIER;
        // Objects.equals also handles entities with no entry. Only a hit stamped with the current
        // game time counts, so the halving lasts a single tick.
        return Objects.equals(GUARDED_HIT.get(e), level.getServer().overworld().getGameTime())
                ? KNOCKBACK_MULTIPLIER : 1.0;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void incoming(LivingIncomingDamageEvent e) {
        // The stamp is wiped at the start of every incoming hit, even a cancelled one. A later
        // unguarded hit in the same tick therefore gets full knockback, until the damage handler
        // stamps it again.
        GUARDED_HIT.remove(e.getEntity());
    }

    /** Scales attack knockback. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void knockback(LivingKnockBackEvent e) {
        e.setStrength((float) (e.getStrength() * knockbackMultiplier(e.getEntity())));
    }

    /** Scales explosion knockback the same way. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void explosion(ExplosionKnockbackEvent e) {
        e.setKnockbackVelocity(e.getKnockbackVelocity().scale(knockbackMultiplier(e.getAffectedEntity())));
    }

    public static void set(ServerPlayer p, boolean held) {
        State s = STATES.get(p.getUUID());
        if (!held) {
            if (s != null && s.held) {
                s.held = false;
                broadcast(p);
            }
            return;
        }
        if (!eligible(p)) return;
        // A State is created only for eligible players, before the cooldown check, so the later
        // calls find it.
        if (s == null) STATES.put(p.getUUID(), s = new State());
        if (cooldown(p) > 0) {
            p.sendOverlayMessage(Component.translatable(
                    "message.valmetra.combat_block.cooldown", (cooldown(p) + 19) / 20));
            return;
        }
        if (!s.held) {
            s.held = true;
            broadcast(p);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent.Pre e) {
        // Bleeding, world slashes and soul damage ignore every guard.
        boolean world = e.getSource().is(CursedToolInjuries.BLEED)
                || e.getSource().is(TechniqueDamageSources.WORLD_SLASH)
                || e.getSource().is(TechniqueDamageSources.SOUL)
                || e.getSource().is(TechniqueDamageSources.SOUL_DOMAIN);
        // Mahoraga damage goes through its own guardedDamage and is stamped only when the result
        // drops. It returns before the player path, so it never touches hit counts.
        if (e.getEntity() instanceof MahoragaEntity pet) {
            if (!world) {
                float before = e.getNewDamage();
                e.setNewDamage(pet.guardedDamage(e.getSource(), before));
                if (e.getNewDamage() < before) guarded(pet);
            }
            return;
        }
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // active only passes with a State present, which keeps the lookup below from failing.
        if (!active(p) || e.getNewDamage() <= 0.0f || world
                || e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        float multiplier = AbilityManager.isYuji(p) ? YUJI_DAMAGE_MULTIPLIER
                : AbilityManager.isSukuna(p) ? 0.45f : DAMAGE_MULTIPLIER;
        e.setNewDamage(e.getNewDamage() * multiplier);
        guarded(p);
        State s = STATES.get(p.getUUID());
        // The recovery timer starts at the first absorbed hit. Later hits before any recovery
        // leave readyAt unchanged, so a burst of hits is repaid from that first hit's time.
        if (s.hits == 0) s.readyAt = clock(p) + COOLDOWN;
        s.hits++;
        boolean broken = s.hits >= maxHits(p);
        // Breaking lowers the guard. The hit that breaks it is still reduced, and its knockback is
        // still halved through the stamp.
        if (broken) {
            s.held = false;
            p.sendOverlayMessage(Component.translatable("message.valmetra.combat_block.broken"));
        }
        p.level().playSound(null, p.getX(), p.getEyeY(), p.getZ(),
                broken ? SoundEvents.SHIELD_BREAK : SoundEvents.SHIELD_BLOCK,
                SoundSource.PLAYERS, broken ? 0.45f : 0.30f, broken ? 1.25f : 1.45f);
        broadcast(p);
    }

    public static void tick(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        if (s == null) return;
        // Death or lost power drops the whole state, absorbed hits included. The broadcast then
        // reports the guard down, with full hits and no cooldown.
        if (!p.isAlive() || !AbilityManager.hasPower(p)) {
            STATES.remove(p.getUUID());
            broadcast(p);
            return;
        }
        boolean changed = recover(p, s);
        // Losing eligibility lowers the guard but keeps the absorbed hits and their timer.
        if (s.held && !eligible(p)) {
            s.held = false;
            changed = true;
        }
        // State is resent every 20 ticks even without a change, so clients that start tracking the
        // player pick it up.
        if (changed || p.tickCount % 20 == 0) broadcast(p);
    }

    private static void broadcast(ServerPlayer p) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                new CombatBlockStatePayload(p.getId(), active(p),
                        hitsLeft(p), cooldown(p)));
    }

    /** Lower the block if it is held. */
    public static void release(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        if (s != null && s.held) {
            s.held = false;
            broadcast(p);
        }
    }

    /** Lower the block when right-clicking a block that prefers to be used. */
    @SubscribeEvent
    public static void interact(PlayerInteractEvent.RightClickBlock e) {
        if (e.getEntity() instanceof ServerPlayer p
                && CombatInteractions.prefersUse(p.level(), e.getPos())) release(p);
    }

    /** Ends the exhaustion cooldown at once. */
    public static void resetCooldown(ServerPlayer p) {
        // Clears the absorbed hits but leaves held as it is. A guard still held comes back as soon
        // as eligibility allows.
        State s = STATES.get(p.getUUID());
        if (s != null) {
            s.hits = 0;
            s.readyAt = 0;
        }
        broadcast(p);
    }

    public static void disable(ServerPlayer p) {
        // Unlike release, this discards the absorbed hits too. It broadcasts only when a state
        // existed.
        if (STATES.remove(p.getUUID()) != null) broadcast(p);
    }

    public static void clear(UUID id) { STATES.remove(id); }

    public static void clearAll() {
        STATES.clear();
        GUARDED_HIT.clear();
    }

    private CombatBlock() {}
}
