/*
 * Gives tool hits from a qualifying Toji player a chance to crit and start a bleed, then runs that
 * bleed on the victim over time. incoming rolls the crit at high priority, scales the damage and
 * marks the target under its DamageSource in CRITICAL. landed takes that mark back once damage has
 * landed, may sever a player's arm, and on a crit plays effects and starts bleeding. Bleed state
 * lives in entity attachments timed by overworld game time. tick deals damage every BLEED_INTERVAL
 * until UNTIL passes, mend builds CURE toward CURE_TICKS, and clear resets all of it.
 */
package com.valmetra.ability;

import com.valmetra.ValmeTra;
import com.mojang.serialization.Codec;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * Tool hits by Toji can crit and cause bleeding, which deals periodic damage and slows healing
 * until it runs out or is mended.
 */
@EventBusSubscriber(modid = "valmetra")
public final class CursedToolInjuries {
    private CursedToolInjuries() {}

    /**
     * A crit happens when a random float is below 0.05 (about one hit in twenty) and scales 10
     * damage to 13; HEAL_MULTIPLIER is what healingMultiplier returns while a tool bleed is
     * active.
     */
    public static final float CRIT_CHANCE = 0.05F, CRIT_MULTIPLIER = 1.3F, HEAL_MULTIPLIER = 0.7F;
    /**
     * A standard bleed started at time T sets UNTIL to T+200 and hits at T+20, T+40 and so on
     * through T+200, which is ten hits of 1.0 damage.
     */
    public static final int BLEED_TICKS = 200, BLEED_INTERVAL = 20;
    /**
     * Threshold for accumulated mend rate: at a rate of 2 per call, the bleed clears on the
     * twentieth call.
     */
    public static final float CURE_TICKS = 40.0F;
    /** Damage type dealt by each bleed tick. */
    public static final ResourceKey<DamageType> BLEED = ResourceKey.create(Registries.DAMAGE_TYPE,
            ValmeTra.id("tool_bleeding"));
    /**
     * The bleed state is kept in attachments written with codecs, so it is saved with the entity;
     * only UNTIL is also synced to clients.
     */
    public static final DeferredRegister<AttachmentType<?>> DATA = DeferredRegister.create(
            NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "valmetra");
    /**
     * Absolute overworld game time at which the bleed ends; 0 means no bleed.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> UNTIL = DATA
            .register("tool_bleed_until", () -> AttachmentType.builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("until")).sync(ByteBufCodecs.VAR_LONG).build());
    /**
     * Overworld game time at or after which the next bleed hit is due.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> NEXT = DATA
            .register("tool_bleed_next", () -> AttachmentType.builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("next")).build());
    /**
     * Mend progress toward CURE_TICKS, reset to zero whenever a bleed starts.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Float>> CURE = DATA
            .register("tool_bleed_cure", () -> AttachmentType.builder(() -> 0.0F)
                    .serialize(Codec.FLOAT.fieldOf("cure")).build());
    /**
     * Set only by blast bleeds; removed, not set to false, when a tool bleed starts or the bleed
     * clears.
     */
    private static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> BLAST_BLEED = DATA
            .register("blast_bleeding", () -> AttachmentType.builder(() -> false)
                    .serialize(Codec.BOOL.fieldOf("blast_bleeding")).build());
    // Who inflicted the bleed; not synced to clients.
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> OWNER = DATA
            .register("tool_bleed_owner", () -> AttachmentType.builder(() -> "")
                    .serialize(Codec.STRING.fieldOf("owner")).build());
    /** Overworld game time, so bleed timers agree across dimensions. */
    public static long clock(LivingEntity e) { return ((ServerLevel) e.level()).getServer().overworld().getGameTime(); }
    /** Targets critically hit by a damage source, kept until the damage lands; weak keys let sources be collected. */
    private static final java.util.Map<DamageSource, Set<UUID>> CRITICAL = new WeakHashMap<>();
    /**
     * Records the tickCount of the last mend, the CURE value before any mending on that tick, and
     * the strongest rate seen on it.
     */
    private record Mend(int tick, float before, float rate) {}
    private static final Map<ServerPlayer, Mend> MENDING = new WeakHashMap<>();

    /**
     * The end time is inclusive, so an entity still counts as bleeding on the tick where the clock
     * equals UNTIL.
     */
    public static boolean bleeding(LivingEntity e) {
        return e.hasData(UNTIL) && e.getData(UNTIL) > 0 && e.getData(UNTIL) >= clock(e);
    }
    public static float healingMultiplier(ServerPlayer p) {
        // Blast bleeding does not slow healing; tool bleeding does.
        return bleeding(p) && !p.getData(BLAST_BLEED) ? HEAL_MULTIPLIER : 1.0F;
    }

    /**
     * True only when the source is a tool hit and its entity is a ServerPlayer that passes both
     * the Toji check and the holding check.
     */
    public static boolean criticalUser(DamageSource source) {
        return InvertedSpearCombat.toolHit(source)
                && source.getEntity() instanceof ServerPlayer p && AbilityManager.isToji(p) && InvertedSpearCombat.holding(p);
    }
    /**
     * Runs at HIGH priority so the crit multiplier applies to the amount before normal-priority
     * listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void incoming(LivingIncomingDamageEvent e) {
        Set<UUID> pending = CRITICAL.get(e.getSource());
        // Drops any earlier mark for this target under the same source, so a later non-crit hit
        // with that source is not taken as a crit in landed.
        if (pending != null) pending.remove(e.getEntity().getUUID());
        if (e.getAmount() <= 0.0F || !criticalUser(e.getSource())) return;
        ServerPlayer p = (ServerPlayer) e.getSource().getEntity();
        if (p.getRandom().nextFloat() < CRIT_CHANCE) {
            e.setAmount(e.getAmount() * CRIT_MULTIPLIER);
            CRITICAL.computeIfAbsent(e.getSource(), s -> new HashSet<>()).add(e.getEntity().getUUID());
        }
    }

    /**
     * The crit mark is taken out before any early return, so a mark never outlives the hit it was
     * made for.
     */
    @SubscribeEvent
    public static void landed(LivingDamageEvent.Post e) {
        Set<UUID> pending = CRITICAL.get(e.getSource());
        boolean crit = pending != null && pending.remove(e.getEntity().getUUID());
        if (e.getInflictedDamage() <= 0.0F || !e.getEntity().isAlive() || !InvertedSpearCombat.toolHit(e.getSource())) return;
        LivingEntity target = e.getEntity();
        ServerPlayer attacker = (ServerPlayer) e.getSource().getEntity();
        // Tool hits on another vulnerable player may sever an arm.
        if (target instanceof ServerPlayer p && !p.getAbilities().invulnerable && p != attacker)
            ArmInjury.trySever(p, attacker.getRandom().nextFloat(), attacker.getRandom().nextBoolean(), 0.10F);
        // Arm severing can follow any tool hit, but crit effects and bleeding follow only a crit.
        if (!crit) return;
        target.level().playSound(null, target.getX(), target.getEyeY(), target.getZ(),
                SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 0.65F, 1.05F);
        ((ServerLevel) target.level()).sendParticles(ParticleTypes.CRIT, target.getX(),
                target.getY() + target.getBbHeight() * 0.65, target.getZ(), 10, 0.25, 0.25, 0.25, 0.05);
        // Sparks targets and creative or spectator players still get the crit sound and particles
        // but never start bleeding.
        if (CombatTrauma.sparks(target) || (target instanceof Player player
                && (player.isCreative() || player.isSpectator()))) return;
        startBleeding(target, attacker);
    }

    public static void startBleeding(LivingEntity target, ServerPlayer attacker) {
        startBleeding(target, attacker, BLEED_TICKS, false);
    }

    public static void startBlastBleeding(ServerPlayer target, @Nullable ServerPlayer attacker) {
        // An ongoing tool bleed is not replaced by a shorter blast bleed.
        if (bleeding(target) && !target.getData(BLAST_BLEED)) return;
        // A 60-tick blast bleed gives three hits, at T+20, T+40 and T+60.
        startBleeding(target, attacker, 60, true);
    }

    /**
     * Starting a bleed overwrites any running one, restarting its timers, and zeroes CURE; it also
     * drops the player's Mend record, so a same-tick mend cannot reuse the old bleed's starting
     * CURE.
     */
    private static void startBleeding(LivingEntity target, @Nullable ServerPlayer attacker,
                                      int ticks, boolean blast) {
        long now = clock(target);
        target.setData(UNTIL, now + ticks);
        target.setData(NEXT, now + BLEED_INTERVAL);
        target.setData(CURE, 0.0F);
        // A null attacker stores an empty string; UUID.fromString rejects it in tick, so those
        // bleed hits have no attacker.
        target.setData(OWNER, attacker == null ? "" : attacker.getUUID().toString());
        if (blast) target.setData(BLAST_BLEED, true); else target.removeData(BLAST_BLEED);
        if (target instanceof ServerPlayer p) MENDING.remove(p);
    }

    /**
     * Values are zeroed rather than removed, so hasData stays true but an UNTIL of 0 makes tick
     * and bleeding treat the entity as clean.
     */
    public static void clear(LivingEntity e) {
        e.setData(UNTIL, 0L); e.setData(NEXT, 0L); e.setData(CURE, 0.0F);
        e.setData(OWNER, ""); e.removeData(BLAST_BLEED);
        if (e instanceof ServerPlayer p) MENDING.remove(p);
    }

    /**
     * Within one tick the strongest rate wins instead of the rates adding up: with CURE at 0, a
     * rate 1 call and then a rate 3 call on tick 50 leave CURE at 3, not 4.
     */
    public static void mend(ServerPlayer p, float rate) {
        if (!bleeding(p) || rate <= 0.0F) return;
        float before = p.getData(CURE);
        Mend old = MENDING.get(p);
        // Several mend sources in the same tick count only the strongest.
        if (old != null && old.tick == p.tickCount) { before = old.before; rate = Math.max(rate, old.rate); }
        p.setData(CURE, before + rate); MENDING.put(p, new Mend(p.tickCount, before, rate));
        if (before + rate >= CURE_TICKS) clear(p);
    }

    /**
     * Fires for every entity each tick and returns at once unless a server-side living entity has
     * a nonzero UNTIL.
     */
    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity e) || !(e.level() instanceof ServerLevel level)
                || !e.hasData(UNTIL) || e.getData(UNTIL) == 0) return;
        long now = clock(e);
        // Expiry uses a strict greater-than, so the hit due exactly at UNTIL still lands before
        // the bleed clears.
        if (!e.isAlive() || now > e.getData(UNTIL)
                || e instanceof Player p && (p.isCreative() || p.isSpectator())) { clear(e); return; }
        if (now < e.getData(NEXT)) return;
        // The next hit is scheduled before damage is dealt, so the 20-tick spacing holds whether
        // or not hurtServer accepts the hit.
        e.setData(NEXT, now + BLEED_INTERVAL);
        Entity owner = null;
        // The owner is looked up by UUID on every hit.
        try { owner = level.getServer().getPlayerList().getPlayer(UUID.fromString(e.getData(OWNER))); }
        catch (IllegalArgumentException ignored) {}
        Holder.Reference<DamageType> type = e.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(BLEED);
        // An offline or unknown owner leaves the damage without an attacker.
        e.hurtServer(level, new DamageSource(type, null, owner), 1.0F);
        // Clears on the final hit when the clock reaches UNTIL, which ends the bleed at T+200
        // after its tenth hit.
        if (now >= e.getData(UNTIL)) clear(e);
    }
    /**
     * Resets bleed state on death so a respawned or reloaded entity does not carry it on.
     */
    @SubscribeEvent public static void death(LivingDeathEvent e) { if (e.getEntity().hasData(UNTIL)) clear(e.getEntity()); }
}
