package com.valmetra.ability;

import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.entity.RikaEntity;
import com.valmetra.entity.SoulDoubleEntity;
import com.valmetra.geto.CursedSpiritManipulation;
import com.valmetra.geto.GetoData;
import com.valmetra.mahito.TransfiguredData;
import com.valmetra.mahito.TransfiguredHumans;
import com.valmetra.megumi.ShadowSummon;
import com.valmetra.network.BlackFlashPayload;
import com.valmetra.network.BlackFlashStatePayload;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Technique;
import com.valmetra.sound.ModSounds;
import com.valmetra.yuta.YutaCopy;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntPredicate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Black Flash: a chance on a fully charged unarmed strike in combat mode to
 * turn the hit into a Black Flash.  The hit deals at least 8 damage, multiplied
 * by 1.2 (more for Yuji), restores 15% of max Cursed Energy and grants a 110%
 * technique damage buff for 20 s.
 *
 * <p>{@link #onAttack} records a pending flash for the target in the current
 * tick; only a matching player attack on that target in the same tick consumes it.</p>
 */
public final class BlackFlash {
    /**
     * Each Black Flash hit therefore deals at least DAMAGE before the per-character multiplier;
     * the buff lasts BUFF_TICKS, which is 400 ticks.
     */
    public static final float CHANCE = 0.04f;
    public static final float DAMAGE = 8f;
    public static final float ENERGY_RESTORE = 0.15f;
    public static final int BUFF_TICKS = 20 * 20;
    public static final float BUFF_MULTIPLIER = 1.1f;
    /**
     * Keyed by attacker, holding {target entity id, game tick}; each attacker has at most one
     * pending flash, and a newer roll replaces it.
     */
    private static final Map<UUID, long[]> PENDING = new ConcurrentHashMap<>(); // {targetId, tick}
    private static final Map<UUID, Long> BUFF_UNTIL = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> MUSIC_READY_AT = new ConcurrentHashMap<>();
    /**
     * The music is not replayed until this many ticks after it last started, about 5.9 s.
     */
    private static final int MUSIC_TICKS = 118;
    private static final Set<UUID> FORCED = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> FORCED_KNOCKOUT = ConcurrentHashMap.newKeySet();
    /** Client-side buff check by entity id, set by the client. */
    public static IntPredicate clientBuffed = id -> false;

    /** Buff multiplier for a technique entity, looked up by its owner's entity id. */
    public static float rangeMultiplier(Entity technique, int ownerEntityId) {
        // If the id does not resolve to a player in the technique's level, multiplier(null) gives
        // 1.
        return multiplier(technique.level().getEntity(ownerEntityId) instanceof Player p ? p : null);
    }
    /**
     * Toji never procs, Yuji's chance depends on fingers and hometown, and everyone else rolls
     * CHANCE (4%).
     */
    public static float chance(Player p) { return AbilityManager.isToji(p) ? 0f : AbilityManager.isYuji(p) ? YujiRules.chance(YujiVessel.fingers(p), DomainManager.insideOwnHometown(p)) : CHANCE; }
    private BlackFlash() { }

    /**
     * Rolls for a Black Flash on a fully charged unarmed strike and records it
     * as pending for the target in this tick.
     */
    public static void onAttack(ServerPlayer player, Entity target) {
        // Every gate runs before FORCED is touched, so a guaranteed flash is kept until a strike
        // actually qualifies.
        if (PrisonManager.suppressed(player)) return;
        if (AbilityManager.isToji(player) || DomainAmplification.active(player)) return;
        if (!(target instanceof LivingEntity) || !CombatMode.isActive(player)
                || !player.getMainHandItem().isEmpty()
                || !AbilityManager.hasPower(player)
                || player.getAttackStrengthScale(0.5f) < 0.9f) return;
        // A forced flash skips both the copied-flash charge and the roll.
        boolean forced = FORCED.remove(player.getUUID());
        // A copied Black Flash guarantees the proc
        if (!forced && YutaCopy.takeFlash(player)) forced = true;
        // nextFloat is in [0, 1), so a chance of 0 can never proc.
        if (!forced && player.getRandom().nextFloat() >= chance(player)) return;
        // The tick stamp means an unconsumed pending never applies to a later hit.
        PENDING.put(player.getUUID(), new long[]{target.getId(), player.level().getGameTime()});
    }

    public static float adjustDamage(LivingEntity target, DamageSource source, float damage) {
        ServerPlayer player = matching(target, source);
        return player == null ? damage : damage(damage, AbilityManager.isYuji(player));
    }

    /**
     * Example: 5 incoming becomes max(5, 8) = 8, then 9.6 normally or about 13.73 for Yuji.
     */
    public static float damage(float incoming, boolean yuji) {
        float base = Math.max(incoming, DAMAGE);
        return base * (yuji ? 1.7160001F : 1.2F);
    }

    public static boolean pending(LivingEntity target, DamageSource source) {
        return matching(target, source) != null;
    }

    /** Drop the pending. A real hit also activates the 20-second buff. */
    public static void onDamaged(LivingEntity target, DamageSource source, float actualDamage) {
        ServerPlayer player = matching(target, source);
        if (player == null) return;
        // The pending is consumed even when the hit did no damage, so a second damage event in the
        // same tick cannot trigger again.
        PENDING.remove(player.getUUID());
        if (actualDamage <= 0f) return; // immune/cancelled: no buff
        if (target instanceof ServerPlayer victim) YutaCopy.observe(victim, Technique.BLACK_FLASH);
        trigger(player, target);
    }

    /**
     * Returns the attacker only for a direct player attack on the exact target
     * recorded by onAttack in the same tick.
     */
    private static @Nullable ServerPlayer matching(LivingEntity target, DamageSource source) {
        // This is a fast path, because it runs for every damage event.
        if (PENDING.isEmpty()) return null;
        // The direct entity must be the player, so projectiles the player owns never match.
        if (!source.is(DamageTypes.PLAYER_ATTACK) || !(source.getEntity() instanceof ServerPlayer player)
                || source.getDirectEntity() != player) return null;
        long[] pending = PENDING.get(player.getUUID());
        return pending != null && pending[0] == target.getId()
                && pending[1] == player.level().getGameTime() ? player : null;
    }

    private static void trigger(ServerPlayer player, LivingEntity target) {
        ServerLevel level = player.level();
        long now = level.getGameTime();
        CursedEnergy.set(player, CursedEnergy.get(player) + CursedEnergy.max(player) * ENERGY_RESTORE);
        CursedEnergy.sync(player);
        // A new flash resets the buff to 400 ticks from now rather than extending it.
        BUFF_UNTIL.put(player.getUUID(), now + BUFF_TICKS);
        broadcast(player, BUFF_TICKS);
        Vec3 look = player.getViewVector(1f);
        double resist = Mth.clamp(target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1);
        Vec3 push = new Vec3(look.x, 0, look.z);
        // When looking almost straight up or down the horizontal look is near zero and cannot be
        // normalized, so no push is applied.
        if (push.lengthSqr() > 1e-4) {
            // Full knockback resistance (1) cancels both the 1.15 horizontal and 0.42 vertical
            // push.
            push = push.normalize().scale(1.15 * (1 - resist));
            target.setDeltaMovement(push.x, 0.42 * (1 - resist), push.z);
            // Make sure the new velocity is sent to clients.
            target.hurtMarked = true;
            target.needsSync = true;
        }
        Vec3 impact = impactPoint(player, target);
        target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 20, 0, false, false, true), player);
        // With the Long.MIN_VALUE default, the first flash always plays the music.
        if (now >= MUSIC_READY_AT.getOrDefault(player.getUUID(), Long.MIN_VALUE)) {
            MUSIC_READY_AT.put(player.getUUID(), now + MUSIC_TICKS);
            level.playSound(null, impact.x, impact.y, impact.z,
                    ModSounds.BLACK_FLASH_MUSIC.get(), SoundSource.PLAYERS, 0.8F, 1F);
        }
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target, new BlackFlashPayload(
                player.getId(), target.getId(), new Vector3f((float) impact.x,
                (float) impact.y, (float) impact.z), new Vector3f(
                (float) look.x, (float) look.y, (float) look.z)));
        level.playSound(null, impact.x, impact.y, impact.z,
                ModSounds.BLACK_FLASH_THUNDER.get(), SoundSource.PLAYERS, 1.8F,
                0.95f + player.getRandom().nextFloat() * 0.1f);
        level.playSound(null, impact.x, impact.y, impact.z,
                ModSounds.BLACK_FLASH_ZAP.get(), SoundSource.PLAYERS, 2.2F,
                0.95f + player.getRandom().nextFloat() * 0.1f);
        level.playSound(null, impact.x, impact.y, impact.z,
                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.6F, 1.35F);
        level.playSound(null, impact.x, impact.y, impact.z,
                SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, 1.2F, 0.8F);
        level.playSound(null, impact.x, impact.y, impact.z,
                SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1F, 0.6F);
        level.playSound(null, impact.x, impact.y, impact.z,
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.5F, 1.9F);
        player.sendOverlayMessage(Component.translatable("message.valmetra.black_flash"));
        // A forced knockout is consumed here, and the 2% roll is skipped when it applies.
        if (FORCED_KNOCKOUT.remove(player.getUUID()) || player.getRandom().nextFloat() < 0.02f) {
            Knockout.apply(target, player);
        }
    }

    /**
     * Casts the look ray, reaching 1 block past interaction range, against the target box grown by
     * 0.1. On a miss it uses the box point nearest the eye. The result is then pulled 0.1 back
     * toward the player.
     */
    private static Vec3 impactPoint(ServerPlayer player, LivingEntity target) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1F);
        AABB box = target.getBoundingBox().inflate(0.1D);
        Vec3 reach = eye.add(look.scale(player.entityInteractionRange() + 1D));
        return box.clip(eye, reach).orElseGet(() -> new Vec3(
                Mth.clamp(eye.x, box.minX, box.maxX),
                Mth.clamp(eye.y, box.minY, box.maxY),
                Mth.clamp(eye.z, box.minZ, box.maxZ))).subtract(look.scale(0.1D));
    }

    /** Damage multiplier for the player's own offensive techniques while buffed. */
    public static float multiplier(@Nullable Player owner) {
        // The server reads BUFF_UNTIL, the client asks clientBuffed, and a null owner gets 1.
        return owner != null && (owner instanceof ServerPlayer player
                ? isBuffed(player) : owner.level().isClientSide() && clientBuffed.test(owner.getId()))
                ? BUFF_MULTIPLIER : 1f;
    }

    /**
     * Buff multiplier for technique damage, resolved to the owning player for
     * mod damage types, empowered fists, shadow summons, Rika, Mahoraga, the
     * soul double and controlled mobs.  Ordinary hits are not buffed.
     */
    public static float techniqueMultiplier(DamageSource source) {
        if (BUFF_UNTIL.isEmpty()) return 1f; // nobody is buffed
        // These damage types never receive the buff, even from a buffed owner.
        if (source.is(TechniqueDamageSources.WORLD_SLASH)
                || source.is(TechniqueDamageSources.BISECTED)
                || source.is(TechniqueDamageSources.SOUL)
                || source.is(TechniqueDamageSources.SOUL_DOMAIN)
                || source.is(TechniqueDamageSources.LIGHT_RECOIL)
                || source.is(CursedToolInjuries.BLEED)) return 1f;
        Entity attacker = source.getEntity(), direct = source.getDirectEntity();
        // Any damage type in the valmetra namespace counts as a technique.
        boolean art = source.typeHolder().unwrapKey().map(key -> key.identifier()
                .getNamespace().equals("valmetra")).orElse(false);
        if (attacker instanceof ServerPlayer p) {
            // Plain punches are only buffed with an empty hand while Blue Fists or Body
            // Reinforcement is active.
            boolean fist = source.is(DamageTypes.PLAYER_ATTACK) && p.getMainHandItem().isEmpty()
                    && (BlueFists.isActive(p) || BodyReinforcement.active(p));
            return art || fist || direct instanceof ShadowSummon ? multiplier(p) : 1f;
        }
        Player owner = null;
        if (attacker instanceof RikaEntity r) owner = r.owner();
        else if (attacker instanceof MahoragaEntity m) owner = m.owner();
        else if (attacker instanceof SoulDoubleEntity c
                && c.level().getEntity(c.ownerId()) instanceof ServerPlayer p) owner = p;
        else if (attacker instanceof ShadowSummon && attacker instanceof TamableAnimal pet
                && pet.getOwner() instanceof ServerPlayer p) owner = p;
        // Manipulated cursed spirits and transfigured humans act for their caster.
        else if (attacker instanceof Mob mob) {
            // -1 means the mob has no caster.
            int o = CursedSpiritManipulation.transformed(mob) ? mob.getData(GetoData.CASTER)
                    : TransfiguredHumans.transformed(mob) ? mob.getData(TransfiguredData.CASTER) : -1;
            if (o >= 0 && mob.level().getEntity(o) instanceof ServerPlayer p) owner = p;
        }
        return multiplier(owner);
    }

    public static boolean isBuffed(ServerPlayer player) {
        if (BUFF_UNTIL.isEmpty()) return false;
        Long until = BUFF_UNTIL.get(player.getUUID());
        // The comparison is strict, so the buff is already off on the tick equal to until.
        return until != null && player.level().getGameTime() < until;
    }

    /** Server tick: expire the buff and periodically resync its state. */
    public static void tick(ServerPlayer player) {
        // Elapsed music cooldowns are dropped so the map only holds players still waiting.
        MUSIC_READY_AT.computeIfPresent(player.getUUID(), (id, readyAt) ->
                readyAt <= player.level().getGameTime() ? null : readyAt);
        if (BUFF_UNTIL.isEmpty()) return;
        Long until = BUFF_UNTIL.get(player.getUUID());
        if (until == null) return;
        long left = until - player.level().getGameTime();
        // Death also ends the buff, and clients are told with a 0.
        if (left <= 0 || !player.isAlive()) {
            BUFF_UNTIL.remove(player.getUUID());
            broadcast(player, 0); // explicit clear
            return;
        }
        // About once a second the remaining ticks are resent, so players who start tracking later
        // still see the buff.
        if (player.tickCount % 20 == 7) broadcast(player, (int) left); // keepalive
    }

    private static void broadcast(ServerPlayer player, int ticksLeft) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new BlackFlashStatePayload(player.getId(), ticksLeft));
    }

    /** Guarantees a Black Flash on the player's next eligible strike. */
    public static void forceNext(ServerPlayer player) { FORCED.add(player.getUUID()); }

    /** Guarantees a Black Flash with a knockout on the player's next eligible strike. */
    public static void forceKnockout(ServerPlayer player) {
        FORCED.add(player.getUUID());
        FORCED_KNOCKOUT.add(player.getUUID());
    }

    public static void clear(UUID playerId) {
        PENDING.remove(playerId);
        BUFF_UNTIL.remove(playerId);
        FORCED.remove(playerId);
        FORCED_KNOCKOUT.remove(playerId);
        MUSIC_READY_AT.remove(playerId);
    }

    public static void clearAll() {
        PENDING.clear();
        BUFF_UNTIL.clear();
        FORCED.clear();
        FORCED_KNOCKOUT.clear();
        MUSIC_READY_AT.clear();
    }
}
