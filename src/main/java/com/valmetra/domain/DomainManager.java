/*
 * Runs the server-side lifecycle of player domains and the stun, burnout, cooldown and Void
 * after-effect states they cause. Domains are opened by toggle or quick, kept in DOMAINS by owner,
 * and driven each server tick by tick. That pass drains sustain energy, seals barriers at age 80,
 * rebuilds stuns and dispatches per-type field effects, then pushes status to every player.
 * Stunned entities live in FROZEN with a position anchor and their original AI flag; capture,
 * hold, restore and release manage those entries. Burnout and cooldown are absolute deadlines
 * stored in player attachments and measured against overworld game time. Closing, removal, logout
 * and clear hooks undo frozen state and drop map entries.
 */
package com.valmetra.domain;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.DomainAmplification;
import com.valmetra.ability.Knockout;
import com.valmetra.ability.MahoragaAdaptation;
import com.valmetra.ability.QuickDomainBoost;
import com.valmetra.ability.SixEyes;
import com.valmetra.ability.TechniqueActivity;
import com.valmetra.ability.TechniqueCasting;
import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.ability.TojiRules;
import com.valmetra.ability.WorldSlash;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.entity.ModEntities;
import com.valmetra.entity.ShrineEntity;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.item.BlackRopeItem;
import com.valmetra.jogo.IronMountain;
import com.valmetra.mahito.SelfEmbodiment;
import com.valmetra.network.DomainStatusPayload;
import com.valmetra.network.QuickDomainPayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Progression;
import com.valmetra.progression.ProgressionRules;
import com.valmetra.progression.Technique;
import com.valmetra.sound.ModSounds;
import com.valmetra.yuta.MutualLove;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Static-only holder; all state lives in the maps below and is shared by every level on the
 * server.
 */
public final class DomainManager {
    /**
     * One domain per owner UUID; a new put replaces the earlier entry, and onRemoved only deletes
     * an entry that still maps to the removed domain.
     */
    private static final Map<UUID, UnlimitedVoidEntity> DOMAINS = new HashMap<>();
    /**
     * Keyed by the victim's UUID, but every read also compares the stored entity instance, so a
     * different entity reusing that UUID is treated as not frozen.
     */
    private static final Map<UUID, Frozen> FROZEN = new HashMap<>();
    /**
     * Last status payload sent to each player, which syncStatus compares against to skip unchanged
     * updates.
     */
    private static final Map<UUID, DomainStatusPayload> SENT = new HashMap<>();

    private DomainManager() {
    }

    /**
     * Uses the overworld's game time rather than the player's own level, so deadlines written in
     * one dimension stay comparable after the player changes dimension.
     */
    private static long clock(ServerPlayer player) {
        return player.level().getServer().overworld().getGameTime();
    }

    /**
     * anchor is the position the entity is pinned to while stunned; noAi is a Mob's AI flag before
     * capture, put back by restore, and false for any non-mob.
     */
    private record Frozen(LivingEntity entity, Vec3 anchor, boolean noAi) {
    }

    /**
     * until is a game time of the victim's own level, not of the overworld clock used for burnout
     * and cooldown.
     */
    private record QuickStun(LivingEntity entity, long until) {
    }

    /**
     * Quick Domain stuns by victim UUID; refreshStuns drops an entry once the victim's level time
     * reaches until or the victim dies, is removed or gains Toji rules.
     */
    private static final Map<UUID, QuickStun> QUICK = new HashMap<>();
    /**
     * Void after-effect deadlines in overworld game time, kept alongside the VOID effect so
     * tickVoid can re-apply the effect if it is lost early.
     */
    private static final Map<UUID, Long> VOID_UNTIL = new HashMap<>();

    /**
     * Returns the map's live values view, so callers see later opens and removals.
     */
    public static Collection<UnlimitedVoidEntity> domains() {
        return DOMAINS.values();
    }

    /**
     * Registers a shrine barrier under its owner, replacing any domain already stored for that
     * owner.
     */
    static void trackShrineBarrier(UnlimitedVoidEntity barrier) {
        DOMAINS.put(barrier.ownerUuid(), barrier);
    }

    /** The owner's fully open Shadow Garden, if the owner stands inside it. */
    public static UnlimitedVoidEntity shadowGarden(ServerPlayer owner) {
        // Any failed check yields null, including when the owner has stepped outside the barrier
        // or the domain was overtaken.
        UnlimitedVoidEntity domain = DOMAINS.get(owner.getUUID());
        return domain != null && domain.shadowGarden()
                && domain.level() == owner.level()
                && domain.fullyOpen() && !domain.isRemoved() && !domain.overtaken()
                && domain.contains(owner.getBoundingBox().getCenter())
                ? domain : null;
    }

    /** True while the caster's own expanded hometown contains him. */
    public static boolean insideOwnHometown(Player owner) {
        UnlimitedVoidEntity domain = DOMAINS.get(owner.getUUID());
        return domain != null && domain.hometown() && domain.fullyOpen()
                && !domain.closing() && !domain.isRemoved() && !domain.overtaken()
                && !domain.broken() && domain.level() == owner.level()
                && domain.contains(owner.getBoundingBox().getCenter());
    }

    /**
     * Remaining burnout ticks: the stored deadline minus the overworld time, clamped at zero by
     * remaining.
     */
    public static int burnout(ServerPlayer player) {
        return remaining(player.getData(ModAttachments.TECHNIQUE_BURNOUT), clock(player));
    }

    public static void startBurnout(ServerPlayer player, int ticks) {
        // The deadline only moves later: with now 1000, an existing deadline of 1800 and ticks
        // 600, the result stays 1800; a negative ticks value counts as zero.
        player.setData(ModAttachments.TECHNIQUE_BURNOUT, Math.max(
                player.getData(ModAttachments.TECHNIQUE_BURNOUT),
                clock(player) + Math.max(0, ticks)));
        // Runs after the new deadline is stored, so AbilityManager sees the updated value.
        AbilityManager.tickBurnout(player);
    }

    /** Shortens the remaining burnout by the progression recovery rule. */
    public static void recoverBurnout(ServerPlayer player) {
        // The remaining ticks are passed through the progression rule and written back as a fresh
        // absolute deadline from now.
        int remaining = ProgressionRules.recoverBurnout(burnout(player));
        player.setData(ModAttachments.TECHNIQUE_BURNOUT, clock(player) + remaining);
        syncStatus(player);
    }

    public static int cooldown(ServerPlayer player) {
        return remaining(player.getData(ModAttachments.DOMAIN_READY_AT), clock(player));
    }

    /**
     * Clamps the difference into int range: until 5000 and now 4800 give 200, an expired deadline
     * gives 0, and a far-future one caps at Integer.MAX_VALUE.
     */
    private static int remaining(long until, long now) {
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, until - now));
    }

    /**
     * Counts the opening phase as active but a closing domain as inactive; a shrine counts through
     * ShrineManager.
     */
    public static boolean active(ServerPlayer player) {
        UnlimitedVoidEntity domain = DOMAINS.get(player.getUUID());
        return (domain != null && !domain.isRemoved() && !domain.closing())
                || ShrineManager.active(player);
    }

    /**
     * Casting means spawned but not yet fully open; allowAction rejects every action while this
     * holds.
     */
    public static boolean casting(ServerPlayer player) {
        UnlimitedVoidEntity domain = DOMAINS.get(player.getUUID());
        return (domain != null && !domain.isRemoved() && !domain.closing()
                && !domain.fullyOpen()) || ShrineManager.casting(player);
    }

    /** Holds the caster in place while the domain is still opening. */
    public static void holdCaster(ServerPlayer player) {
        // ShrineManager gets its turn first, even when the player has no domain of this kind.
        ShrineManager.holdCaster(player);
        UnlimitedVoidEntity domain = DOMAINS.get(player.getUUID());
        // Only acts during the opening phase and only in the domain's own level.
        if (domain == null || domain.isRemoved() || domain.closing()
                || domain.fullyOpen() || domain.level() != player.level()) {
            return;
        }

        /* Pin the caster just above the domain's origin. */
        Vec3 at = domain.position().add(0, 0.012, 0);
        // Teleports only after drift beyond 1e-4 blocks, the square root of 1.0E-8, so a player
        // already in place gets no teleport every tick.
        if (player.position().distanceToSqr(at) > 1.0E-8) {
            player.teleportTo(at.x, at.y, at.z);
        }
        // Clearing motion and fall distance stops the caster sliding away and keeps built-up
        // falling from landing as damage later.
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
    }

    public static boolean stunned(Entity entity) {
        // The exemptions come first, so stunned returns false for shrine entities, Toji-rule
        // holders and a Mahoraga adapted to the void, whatever quick stun or domain would
        // otherwise hold them.
        if (entity instanceof ShrineEntity) return false;
        if (TojiRules.active(entity)) return false;
        if (entity instanceof MahoragaEntity pet
                && MahoragaAdaptation.fullVoid(pet)) return false;
        /*
         * A quick-cast stun has its own short lifetime and is tracked even
         * when the victim stands outside a fully expanded domain.
         */
        QuickStun quick = QUICK.get(entity.getUUID());
        // The stored instance must be the same entity and the victim's own level time must still
        // be before until.
        if (quick != null && quick.entity() == entity
                && entity.level().getGameTime() < quick.until()) return true;
        /*
         * A frozen entity is tested at its anchor rather than its current
         * position. The exact stored entity is required so a reused UUID
         * cannot inherit a stale state.
         */
        Frozen frozen = FROZEN.get(entity.getUUID());
        // Half the bounding-box height is added to the anchor so the test point matches the centre
        // used for unfrozen entities.
        Vec3 at = frozen != null && frozen.entity() == entity
                ? frozen.anchor().add(0, entity.getBbHeight() * 0.5, 0)
                : entity.getBoundingBox().getCenter();
        /* Any fully open void-type domain stuns everyone inside but its owner. */
        for (UnlimitedVoidEntity domain : DOMAINS.values()) {
            // A domain neutralized by a clash stuns nobody, and its owner is exempt by UUID.
            if (domain.voidType() && !DomainClash.neutralized(domain)
                    && domain.fullyOpen() && !domain.isRemoved()
                    && domain.level() == entity.level()
                    && !entity.getUUID().equals(domain.ownerUuid())
                    && !entity.isSpectator() && domain.contains(at)) {
                return true;
            }
        }
        return false;
    }

    public static boolean allowAction(ServerPlayer player,
                                      boolean elementalTechnique) {
        // Passes a null requested technique, which is what the Domain Amplification and busy
        // checks then receive.
        return allowAction(player, elementalTechnique, null);
    }

    public static boolean allowAction(ServerPlayer player,
                                      boolean elementalTechnique,
                                      Technique requested) {
        return allowAction(player, elementalTechnique, requested, false);
    }

    /** Like allowAction, but exempt from the Domain Amplification lock. */
    public static boolean allowMahoragaAction(ServerPlayer player,
                                              boolean elementalTechnique,
                                              Technique requested) {
        return allowAction(player, elementalTechnique, requested, true);
    }

    /** True while a Quick Domain stun holds this exact entity. */
    public static boolean quickStunned(LivingEntity entity) {
        QuickStun quick = QUICK.get(entity.getUUID());
        // Unlike stunned, this reads only the quick stun table and applies none of the exemptions.
        return quick != null && quick.entity() == entity
                && quick.until() > entity.level().getGameTime();
    }

    /** Mode toggles are blocked while suppressed, knocked out or stunned. */
    public static boolean allowModeToggle(ServerPlayer player) {
        if (PrisonManager.suppressed(player)) {
            PrisonManager.say(player, "locked");
            return false;
        }
        if (Knockout.active(player) || stunned(player)) {
            // When knockout and stun both hold, the stun message is shown.
            player.sendOverlayMessage(Component.translatable(stunned(player)
                    ? "message.valmetra.domain.stunned"
                    : "message.valmetra.knockout.locked"));
            return false;
        }
        return true;
    }

    /**
     * Checks run in a fixed priority and only the first failing one sends its overlay message:
     * suppression, knockout, stun or casting, Domain Amplification, a busy technique, Black Rope
     * disruption, then burnout.
     */
    private static boolean allowAction(ServerPlayer player,
                                       boolean elementalTechnique,
                                       Technique requested,
                                       boolean mahoraga) {
        if (PrisonManager.suppressed(player)) {
            PrisonManager.say(player, "locked");
            return false;
        }
        if (Knockout.active(player)) {
            // A bisected knockout gets its own message; any other knockout gets the general one.
            player.sendOverlayMessage(Component.translatable(
                    WorldSlash.bisected(player)
                            ? "message.valmetra.world_slash.bisected_locked"
                            : "message.valmetra.knockout.locked"));
            return false;
        }
        if (stunned(player) || casting(player)) {
            // Stun takes the message when stun and casting both hold.
            player.sendOverlayMessage(Component.translatable(stunned(player)
                    ? "message.valmetra.domain.stunned"
                    : "message.valmetra.domain.casting"));
            return false;
        }
        /* Domain Amplification only lets through the techniques it permits. */
        if (DomainAmplification.active(player) && !mahoraga
                && !DomainAmplification.permits(requested)) {
            player.sendOverlayMessage(Component.translatable(
                    "message.valmetra.domain_amplification.locked"));
            return false;
        }
        // requested may be null when reached through the shorter overloads.
        if (TechniqueCasting.busy(player, requested)) {
            player.sendOverlayMessage(Component.translatable(
                    "message.valmetra.technique.casting"));
            return false;
        }
        // Black Rope disruption bars elemental techniques, Mahoraga actions and the RIKA and
        // PURE_LOVE techniques, and lets other actions through.
        if ((elementalTechnique || mahoraga
                || requested == Technique.RIKA
                || requested == Technique.PURE_LOVE)
                && BlackRopeItem.disrupted(player)) {
            player.sendOverlayMessage(Component.translatable(
                    "item.valmetra.black_rope.disrupted"));
            return false;
        }
        // Burnout only blocks elemental techniques; the message rounds ticks up to whole seconds,
        // so 21 ticks show as 2 and 20 as 1.
        int ticks = elementalTechnique ? burnout(player) : 0;
        if (ticks > 0) {
            player.sendOverlayMessage(Component.translatable(
                    "message.valmetra.domain.burnout", (ticks + 19) / 20));
            return false;
        }
        return true;
    }

    public static void toggle(ServerPlayer player) {
        /* Dabura cannot open a domain. */
        if (AbilityManager.isDabura(player)) {
            return;
        }
        VoidEyeBleeding.attempt(player);
        /* Sukuna opens or closes his shrine instead. */
        if (AbilityManager.isSukuna(player)) {
            ShrineManager.toggle(player);
            return;
        }
        if (stunned(player) || player.isSpectator() || !player.isAlive()) {
            return;
        }

        UnlimitedVoidEntity existing = DOMAINS.get(player.getUUID());
        // A press while a domain is fully open closes it and a press during expansion is refused;
        // a closing domain falls through so a new one can start.
        if (existing != null && !existing.closing()) {
            if (!existing.fullyOpen()) {
                player.sendOverlayMessage(Component.translatable(
                        "message.valmetra.domain.cancel_locked"));
            } else {
                existing.close();
            }
            return;
        }
        if (!AbilityManager.hasPower(player)) {
            player.sendOverlayMessage(Component.translatable("message.valmetra.no_power"));
            return;
        }
        // The caster's identity picks the technique checked against progression and pulsed on
        // success; anyone not matched uses the plain DOMAIN.
        Technique technique = AbilityManager.isMegumi(player)
                ? Technique.CHIMERA_SHADOW_GARDEN
                : AbilityManager.isJogo(player)
                ? Technique.COFFIN_IRON_MOUNTAIN
                : AbilityManager.isMahito(player)
                ? Technique.SELF_EMBODIMENT
                : AbilityManager.isYuta(player)
                ? Technique.MUTUAL_LOVE
                : AbilityManager.isYuji(player)
                ? Technique.HOMETOWN_DOMAIN : Technique.DOMAIN;
        if (!Progression.require(player, technique)) {
            return;
        }
        // Opening counts as an elemental technique, so a running burnout blocks it.
        if (!allowAction(player, true)) {
            return;
        }
        if (voidBlocks(player)) {
            return;
        }

        int remaining = cooldown(player);
        if (remaining > 0) {
            player.sendOverlayMessage(Component.translatable("message.valmetra.domain.cooldown", (remaining + 19) / 20));
            return;
        }

        // DOMAIN uses the rate 0.02 and every other technique 0.13; this only checks
        // affordability, and the draining itself happens in tick.
        float rate = technique == Technique.DOMAIN ? 0.02F : 0.13F;
        if (!CursedEnergy.hasEnough(player, rate)) {
            player.sendOverlayMessage(Component.translatable(
                    "message.valmetra.energy.not_enough",
                    Float.toString(rate), "0"));
            return;
        }

        ServerLevel level = player.level();
        UnlimitedVoidEntity domain = new UnlimitedVoidEntity(ModEntities.UNLIMITED_VOID.get(), level);
        domain.setup(player);
        // The domain is only registered if the level accepts it; if addFreshEntity fails, no map,
        // cooldown or message changes.
        if (level.addFreshEntity(domain)) {
            // holdCaster and syncStatus both read DOMAINS, so they must run after the put to pin
            // the caster and report casting.
            AbilityManager.interruptForDomainOpening(player);
            DOMAINS.put(player.getUUID(), domain);
            DomainClash.onOpened(domain);
            holdCaster(player);
            syncStatus(player);
            TechniqueActivity.pulse(player, technique);
            // Self-Embodiment and Iron Mountain get a voice line instead of a cast message, and
            // void-type domains additionally play the beacon sound.
            if (domain.shadowGarden()) {
                player.sendOverlayMessage(Component.translatable(
                        "message.valmetra.chimera_shadow_garden.cast"));
                level.playSound(null, player.blockPosition(),
                        SoundEvents.WARDEN_TENDRIL_CLICKS, SoundSource.PLAYERS,
                        0.7F, 0.65F);
            } else if (!domain.selfEmbodiment() && !domain.ironMountain()) {
                player.sendOverlayMessage(Component.translatable(
                        domain.mutualLove() ? "message.valmetra.mutual_love.cast"
                        : domain.hometown() ? "message.valmetra.hometown.cast"
                        : "message.valmetra.domain.cast"));
            }
            if (domain.selfEmbodiment() || domain.ironMountain()) {
                level.playSound(null, player.blockPosition(),
                        (domain.selfEmbodiment()
                                ? ModSounds.MAHITO_DOMAIN_VOICE
                                : ModSounds.JOGO_DOMAIN_VOICE).get(),
                        SoundSource.PLAYERS, 0.95F, 1.0F);
            }
            if (domain.voidType()) {
                level.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                        SoundSource.PLAYERS, 1.2F, 0.55F);
            }
        }
    }

    /* ----- Quick Domain ----- */

    public static void quick(ServerPlayer player) {
        /* Dabura cannot project a domain by any input. */
        if (AbilityManager.isDabura(player)) return;
        // These casters have no separate quick form, so the quick input is handed to toggle, which
        // then calls VoidEyeBleeding.attempt itself.
        if (AbilityManager.isMegumi(player) || AbilityManager.isJogo(player)
                || AbilityManager.isYuji(player) || AbilityManager.isYuta(player)
                || AbilityManager.isMahito(player)) {
            toggle(player);
            return;
        }
        VoidEyeBleeding.attempt(player);
        if (AbilityManager.isSukuna(player)) {
            // Sukuna's shrine is toggled with the extra true flag on this path.
            ShrineManager.toggle(player, true);
            return;
        }
        if (stunned(player) || player.isSpectator() || !player.isAlive()) {
            return;
        }

        UnlimitedVoidEntity existing = DOMAINS.get(player.getUUID());
        // Same rule as toggle: a fully open domain closes, an opening one refuses to cancel.
        if (existing != null && !existing.closing()) {
            if (!existing.fullyOpen()) {
                player.sendOverlayMessage(Component.translatable(
                        "message.valmetra.domain.cancel_locked"));
                return;
            }
            existing.close();
            return;
        }
        if (!AbilityManager.hasPower(player)) {
            player.sendOverlayMessage(Component.translatable("message.valmetra.no_power"));
            return;
        }
        if (!Progression.require(player, Technique.DOMAIN)) {
            return;
        }
        if (!allowAction(player, true)) {
            return;
        }
        if (voidBlocks(player)) {
            return;
        }

        int remaining = cooldown(player);
        if (remaining > 0) {
            player.sendOverlayMessage(Component.translatable(
                    "message.valmetra.domain.cooldown", (remaining + 19) / 20));
            return;
        }
        // tryConsume deducts 200 energy up front; if it fails the press ends here with no stun,
        // burnout or cooldown.
        if (!CursedEnergy.tryConsume(player, 200.0F)) {
            return;
        }

        /* Stun every living entity within range. */
        ServerLevel level = player.level();
        Vec3 center = player.position();
        // 519.84 is 22.8 squared, so the box inflated by 22.8 is trimmed to a sphere measured from
        // each victim's centre to the caster's feet.
        double radiusSq = 519.84;
        int caught = 0;
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(22.8), e -> e.isAlive()
                        && !e.isSpectator() && !(e instanceof ShrineEntity)
                        && !TojiRules.active(e)
                        && e != player
                        && !(e instanceof MahoragaEntity pet
                                && MahoragaAdaptation.fullVoid(pet))
                        && e.getBoundingBox().getCenter().distanceToSqr(center) <= radiusSq)) {
            // Each victim gets a 200-tick stun in its own level's time plus Slowness lasting the
            // same 200 ticks.
            QUICK.put(victim.getUUID(), new QuickStun(victim, victim.level().getGameTime() + 200L));
            slowMovement(victim);
            // A Frozen entry for the same entity keeps its anchor; a stale entry under a reused
            // UUID has its AI flag restored before the new capture replaces it.
            Frozen old = FROZEN.get(victim.getUUID());
            if (old == null || old.entity() != victim) {
                if (old != null) {
                    restore(old);
                }
                capture(victim);
            }
            caught++;
        }

        /* Burnout and cooldown never shorten an already longer timer. */
        long now = clock(player);
        // The same 600-tick burnout and SixEyes-adjusted 1200-tick cooldown as a closing domain,
        // each only ever extending the stored deadline.
        startBurnout(player, 600);
        player.setData(ModAttachments.DOMAIN_READY_AT, Math.max(
                player.getData(ModAttachments.DOMAIN_READY_AT),
                now + SixEyes.cooldown(player, 1200)));
        AbilityManager.interruptForDomainOpening(player);
        QuickDomainBoost.grant(player);
        TechniqueActivity.pulse(player, Technique.DOMAIN);
        // Sent to the caster and every player tracking him, carrying his eye position.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new QuickDomainPayload(player.getId(), player.getEyePosition()));

        /* A sharp, resonant snap plus a shatter. */
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 1.6F, 0.5F);
        level.playSound(null, player.blockPosition(), SoundEvents.GLASS_BREAK,
                SoundSource.PLAYERS, 1.4F, 0.6F);
        level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 0.7F, 1.8F);
        player.sendOverlayMessage(Component.translatable(
                "message.valmetra.domain.quick", caught));

        // Energy is synced after tryConsume changed it; status is synced after burnout and
        // cooldown changed.
        CursedEnergy.sync(player);
        syncStatus(player);
    }

    /* ----- Void after-effect ----- */

    /**
     * Remaining void ticks: the larger of the tracked deadline and the
     * actual VOID effect duration.
     */
    public static int voidTicks(ServerPlayer player) {
        long left = VOID_UNTIL.getOrDefault(player.getUUID(), 0L)
                - clock(player);
        MobEffectInstance effect = player.getEffect(ModEffects.VOID);
        // A deadline 300 ticks ahead with 120 ticks of effect left gives 300; an expired deadline
        // with a 50-tick effect gives 50.
        return (int) Math.max(
                Math.max(0, Math.min(Integer.MAX_VALUE, left)),
                effect == null ? 0 : effect.getDuration());
    }

    /** Tells a caster why a technique is barred while still Void'd. */
    public static boolean voidBlocks(ServerPlayer player) {
        // Returns true, with the seconds left rounded up, while either the deadline or the effect
        // still runs.
        int ticks = voidTicks(player);
        if (ticks <= 0) {
            return false;
        }
        player.sendOverlayMessage(Component.translatable(
                "message.valmetra.void.blocked", (ticks + 19) / 20));
        return true;
    }

    private static void setVoid(ServerPlayer player, int ticks) {
        // setVoid does nothing for Toji-rule players.
        if (TojiRules.active(player)) {
            return;
        }
        VOID_UNTIL.put(player.getUUID(), clock(player) + ticks);
        // Removing first makes the new duration apply exactly even if it is shorter than the
        // running effect, and the deadline is overwritten the same way.
        player.removeEffect(ModEffects.VOID);
        player.addEffect(new MobEffectInstance(ModEffects.VOID, ticks, 0, false, false, true));
    }

    private static void keepVoid(ServerPlayer player, int ticks) {
        if (TojiRules.active(player)) {
            return;
        }
        // Refreshes only when the new deadline lies more than 100 ticks past the stored one: at
        // now 1000 with ticks 1000 the target is 2000, so a stored 1950 is kept and a stored 1850
        // replaced.
        long until = clock(player) + ticks;
        if (VOID_UNTIL.getOrDefault(player.getUUID(), 0L) >= until - 100L) {
            return;
        }
        VOID_UNTIL.put(player.getUUID(), until);
        /*
         * Applying the longer effect replaces the shorter one without the
         * remove-then-apply reset used by setVoid.
         */
        player.addEffect(new MobEffectInstance(ModEffects.VOID, ticks, 0, false, false, true));
    }

    /**
     * Drops expired void deadlines and re-applies the VOID effect to online
     * players whose deadline is still running but who lost the effect.
     */
    private static void tickVoid(MinecraftServer server) {
        // Offline players are skipped without removing their entry, so a deadline survives until
        // they return, or until forgetVoid or clear.
        Iterator<Map.Entry<UUID, Long>> it = VOID_UNTIL.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                continue;
            }
            // Measured on the overworld clock, the same one setVoid and keepVoid stored against.
            long left = entry.getValue() - clock(player);
            if (left <= 0) {
                it.remove();
            } else if (player.isAlive() && !player.hasEffect(ModEffects.VOID)) {
                // Dead players are not given the effect; their entry stays until the deadline
                // passes.
                player.addEffect(new MobEffectInstance(
                        ModEffects.VOID, (int) Math.min(Integer.MAX_VALUE, left), 0, false, false, true));
            }
        }
    }

    public static void forgetVoid(ServerPlayer player) {
        VOID_UNTIL.remove(player.getUUID());
        // Also drops any quick stun recorded under this player.
        QUICK.remove(player.getUUID());
    }

    /* ----- Per-tick: sustain + sealing + re-assert stuns ----- */

    public static void tick(MinecraftServer server) {
        // Order per tick: Void deadlines, sustain and sealing, stun rebuild, field effects, then
        // status for every player.
        tickVoid(server);
        /* Drain sustain energy and hold casters. */
        for (UnlimitedVoidEntity domain : new ArrayList<>(DOMAINS.values())) {
            if (domain.isRemoved() || domain.closing()) {
                continue;
            }
            // A shrine barrier skips the owner checks and energy drain and is only sealed when its
            // age reaches 80.
            if (domain.shrineBarrier()) {
                /* A shrine barrier has no owner cast or sustain cost. */
                if (domain.age() == 80) {
                    seal(domain);
                }
                continue;
            }
            ServerPlayer owner = server.getPlayerList().getPlayer(domain.ownerUuid());
            // A domain whose owner is offline, dead, spectating, in another level or without power
            // closes at once.
            if (owner == null || !owner.isAlive() || owner.isSpectator()
                    || owner.level() != domain.level()
                    || !AbilityManager.hasPower(owner)) {
                domain.close();
                continue;
            }
            // Sustain starts at age 40. The close test uses the energy read before deduction: with
            // cost 0.4, energy 0.5 drains to 0.1 and stays open, and on the next tick 0.1 is not
            // above the cost, so the domain closes.
            if (domain.age() >= 40) {
                float energy = CursedEnergy.get(owner);
                // Same two rates as toggle, but chosen here by voidType rather than by technique.
                float rate = domain.voidType() ? 0.02F : 0.13F;
                CursedEnergy.set(owner, energy - CursedEnergy.cost(owner, rate));
                if (energy <= CursedEnergy.cost(owner, rate) + 1.0E-5F) {
                    domain.close();
                }
            }
            // Called every tick; holdCaster itself stops pinning once the domain is fully open.
            holdCaster(owner);

            /* Seal the barrier once the opening finishes. */
            if (domain.age() == 80
                    && !DomainClash.doomed(domain)) {
                seal(domain);
                if (domain.voidType()) {
                    domain.level().playSound(null, domain.blockPosition(), SoundEvents.END_PORTAL_SPAWN,
                            SoundSource.PLAYERS, 0.7F, 0.65F);
                }
            }
        }

        /* Re-assert stunned state for everyone inside a void. */
        refreshStuns();

        /* Per-type field-tick effects. */
        for (UnlimitedVoidEntity domain : new ArrayList<>(DOMAINS.values())) {
            // This loop also visits closing domains; each handler, and the hometown checks below,
            // decide for themselves whether closing or removal matters.
            if (domain.shadowGarden() || domain.shrineBarrier()) {
                /* No field effect for these. */
            } else if (domain.ironMountain()) {
                IronMountain.tick(domain, server);
            } else if (domain.selfEmbodiment()) {
                SelfEmbodiment.tick(domain, server);
            } else if (domain.mutualLove()) {
                MutualLove.tick(domain, server);
            } else if (domain.hometown()) {
                // The hometown sound stops once closing begins, while damage is decided by
                // HometownRules from age and closingAt.
                if (!domain.isRemoved() && !domain.closing()
                        && !DomainClash.neutralized(domain)) {
                    HometownCombat.sound(domain);
                }
                if (!domain.isRemoved() && !DomainClash.neutralized(domain)
                        && HometownRules.damageDue(domain.age(), domain.closingAt())) {
                    HometownCombat.damage(domain, server);
                }
            } else {
                // Plain domains: when DomainRules says damage is due, each living non-owner inside
                // takes 1 technique damage credited to the owner; an offline owner skips this
                // domain for the tick.
                if (DomainRules.damageDue(domain.age(), domain.closingAt())
                        && !domain.isRemoved()
                        && !DomainClash.neutralized(domain)) {
                    ServerLevel level = (ServerLevel) domain.level();
                    ServerPlayer owner = server.getPlayerList().getPlayer(domain.ownerUuid());
                    if (owner == null) {
                        continue;
                    }
                    for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                            domain.getBoundingBox().inflate(22.8), e -> e.isAlive()
                                    && !e.isSpectator() && !(e instanceof ShrineEntity)
                                    && !TojiRules.active(e)
                                    && !e.getUUID().equals(domain.ownerUuid()) && domain.contains(e.getBoundingBox().getCenter()))) {
                        victim.hurtServer(level, TechniqueDamageSources.technique(domain, owner), 1);
                    }
                }
            }
        }

        /* Push domain status to every online player. */
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Called every tick, but syncStatus decides whether a packet is actually sent.
            syncStatus(player);
        }
    }

    /** Lifts every entity inside onto the floor, then seals the barrier. */
    private static void seal(UnlimitedVoidEntity domain) {
        // Entities are lifted before the barrier is sealed; the inflated box is only a coarse
        // prefilter for domain.contains.
        for (Entity entity : domain.level().getEntities(domain,
                domain.getBoundingBox().inflate(22.8),
                e -> domain.contains(e.getBoundingBox().getCenter()))) {
            DomainBarriers.liftToFloor(domain, entity);
        }
        DomainBarriers.seal(domain);
    }

    /**
     * Rebuilds the frozen set each tick: seen collects UUIDs from entries still stunned at their
     * anchor, from entities inside open void domains and from live quick stuns, and any FROZEN
     * entry not seen is released.
     */
    private static void refreshStuns() {
        HashSet<UUID> seen = new HashSet<>();
        for (Frozen frozen : new ArrayList<>(FROZEN.values())) {
            if (frozen.entity().isAlive() && !frozen.entity().isRemoved()
                    && stunned(frozen.entity())) {
                seen.add(frozen.entity().getUUID());
            }
        }
        // Newcomers inside a fully open void domain are captured; an existing entry for the same
        // entity keeps its original anchor.
        for (UnlimitedVoidEntity domain : new ArrayList<>(DOMAINS.values())) {
            if (!domain.voidType() || !domain.fullyOpen() || domain.isRemoved()
                    || DomainClash.neutralized(domain)) continue;
            ServerLevel level = (ServerLevel) domain.level();
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                    domain.getBoundingBox().inflate(22.8),
                    e -> e.isAlive() && !e.isSpectator() && !(e instanceof ShrineEntity)
                            && !TojiRules.active(e)
                            && !e.getUUID().equals(domain.ownerUuid())
                            && domain.contains(e.getBoundingBox().getCenter()))) {
                seen.add(entity.getUUID());
                Frozen old = FROZEN.get(entity.getUUID());
                if (old != null && old.entity() == entity) {
                    continue;
                }
                if (old != null) {
                    restore(old);
                }
                capture(entity);
            }
        }
        // Invalid or expired quick stuns leave QUICK here; live ones are captured the same way as
        // domain victims.
        Iterator<Map.Entry<UUID, QuickStun>> it = QUICK.entrySet().iterator();
        while (it.hasNext()) {
            QuickStun quick = it.next().getValue();
            LivingEntity entity = quick.entity();
            if (TojiRules.active(entity) || !entity.isAlive() || entity.isRemoved()
                    || entity.level().getGameTime() >= quick.until()) {
                it.remove();
                continue;
            }
            seen.add(entity.getUUID());
            Frozen old = FROZEN.get(entity.getUUID());
            if (old != null && old.entity() == entity) continue;
            if (old != null) restore(old);
            capture(entity);
        }
        // Unseen entries are released and removed; kept ones are re-pinned, and frozen players get
        // keepVoid every 20 of their own ticks.
        Iterator<Map.Entry<UUID, Frozen>> frozenIt = FROZEN.entrySet().iterator();
        while (frozenIt.hasNext()) {
            Map.Entry<UUID, Frozen> entry = frozenIt.next();
            if (!seen.contains(entry.getKey())) {
                release(entry.getValue());
                frozenIt.remove();
            } else {
                hold(entry.getValue());
                if (entry.getValue().entity() instanceof ServerPlayer player
                        && player.tickCount % 20 == 0) {
                    keepVoid(player, 1000);
                }
            }
        }
    }

    /* ----- Capture / release (mob AI, player hold, void refresh) ----- */

    private static void capture(LivingEntity entity) {
        // Toji-rule holders and a void-adapted Mahoraga are never captured.
        if (TojiRules.active(entity)) {
            return;
        }
        if (entity instanceof MahoragaEntity pet
                && MahoragaAdaptation.fullVoid(pet)) {
            return;
        }
        slowMovement(entity);
        // The anchor is the position at capture time, which hold snaps the entity back to.
        Frozen frozen = new Frozen(entity, entity.position(),
                entity instanceof Mob m && m.isNoAi());
        if (entity instanceof Mob mob) {
            // Stores the original flag as 1 or 0 on the mob, so restoreLoadedMob can recover it if
            // the mob is saved and reloaded while frozen and FROZEN no longer knows it.
            mob.setData(ModAttachments.DOMAIN_ORIGINAL_AI, mob.isNoAi() ? 1 : 0);
        }
        FROZEN.put(entity.getUUID(), frozen);
        // Players have their running techniques interrupted on capture.
        if (entity instanceof ServerPlayer player) {
            AbilityManager.interruptTechniques(player, true);
            /* Frozen players keep the Void effect topped up. */
            keepVoid(player, 1000);
        }
    }

    private static void release(Frozen frozen) {
        // Unlike a bare restore, release also gives a living, non-Toji player 800 ticks of
        // recovery Void.
        restore(frozen);
        if (frozen.entity() instanceof ServerPlayer player && player.isAlive()
                && !TojiRules.active(player)) {
            /* Recovery Void once released. */
            setVoid(player, 800);
        }
    }

    /** Re-anchors an entity that is still frozen and stunned. */
    public static void holdStunned(Entity entity) {
        Frozen frozen = FROZEN.get(entity.getUUID());
        // Re-pins only the exact stored entity, and only while stunned still holds.
        if (frozen != null && frozen.entity() == entity && stunned(entity)) {
            hold(frozen);
        }
    }

    /**
     * Replaces a frozen, stunned mob's tick: only its hurt timers and
     * slowness keep counting down while it is held at its anchor. Returns
     * false for mobs that should tick normally.
     */
    public static boolean pauseMobTick(Mob mob) {
        Frozen frozen = FROZEN.get(mob.getUUID());
        if (frozen == null || frozen.entity() != mob || !stunned(mob)) {
            return false;
        }
        // Only these timers and Slowness advance; Slowness's tickServer returns false once the
        // effect has run out, and it is then removed.
        if (mob.invulnerableTime > 0) mob.invulnerableTime--;
        if (mob.hurtTime > 0) mob.hurtTime--;
        MobEffectInstance slow = mob.getEffect(MobEffects.SLOWNESS);
        if (slow != null && !slow.tickServer((ServerLevel) mob.level(), mob,
                () -> mob.forceAddEffect(new MobEffectInstance(slow), null))) {
            mob.removeEffect(MobEffects.SLOWNESS);
        }
        // tickCount still advances so anything keyed to it keeps counting.
        mob.tickCount++;
        hold(frozen);
        return true;
    }

    /** Hidden Slowness II for ten seconds. */
    private static void slowMovement(LivingEntity entity) {
        entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
                200, 1, false, false, true));
    }

    /**
     * Re-pins the entity on each call: mobs lose AI, path and target, item use stops and velocity
     * is zeroed.
     */
    private static void hold(Frozen frozen) {
        LivingEntity entity = frozen.entity();
        if (entity instanceof Mob mob) {
            mob.setNoAi(true);
            mob.getNavigation().stop();
            mob.setTarget(null);
        }
        entity.stopUsingItem();
        entity.setDeltaMovement(Vec3.ZERO);
        Vec3 at = frozen.anchor();
        if (entity instanceof ServerPlayer player) {
            // Players are only teleported after drifting more than 0.001 blocks; other entities
            // are moved directly with setPos.
            if (player.position().distanceToSqr(at) > 1.0E-6) {
                player.teleportTo(at.x, at.y, at.z);
            }
        } else {
            entity.setPos(at.x, at.y, at.z);
        }
        entity.resetFallDistance();
        // Setting hurtMarked makes vanilla send the entity's motion to clients, pushing out the
        // zeroed velocity.
        entity.hurtMarked = true;
    }

    /**
     * Puts back the saved AI flag and clears the attachment; position stays where the last hold
     * placed it.
     */
    private static void restore(Frozen frozen) {
        if (frozen.entity() instanceof Mob mob) {
            mob.setNoAi(frozen.noAi());
            mob.removeData(ModAttachments.DOMAIN_ORIGINAL_AI);
        }
        frozen.entity().setDeltaMovement(Vec3.ZERO);
    }

    /** Restores a loaded mob's AI flag saved before it was frozen. */
    public static void restoreLoadedMob(Entity entity) {
        if (entity instanceof Mob mob && mob.hasData(ModAttachments.DOMAIN_ORIGINAL_AI)) {
            int original = mob.getData(ModAttachments.DOMAIN_ORIGINAL_AI);
            // A negative stored value leaves the AI flag untouched but still clears the
            // attachment.
            if (original >= 0) mob.setNoAi(original == 1);
            mob.removeData(ModAttachments.DOMAIN_ORIGINAL_AI);
        }
    }

    /* ----- Closing / removal hooks ----- */

    public static void onClosed(UnlimitedVoidEntity domain) {
        // Shrine barriers skip owner penalties and the release pass.
        if (domain.shrineBarrier()) return;
        MutualLove.close(domain);
        // Falls back to originalOwner when the UUID does not resolve to an online player.
        ServerPlayer owner = domain.level().getServer().getPlayerList()
                .getPlayer(domain.ownerUuid());
        if (owner == null) {
            owner = domain.originalOwner();
        }
        if (owner != null) {
            long now = clock(owner);
            // Burnout of 600 ticks and cooldown of 1200 passed through SixEyes.cooldown, each only
            // extending its stored deadline.
            startBurnout(owner, 600);
            /* Never shorten a cooldown that is already longer. */
            owner.setData(ModAttachments.DOMAIN_READY_AT, Math.max(
                    owner.getData(ModAttachments.DOMAIN_READY_AT),
                    now + SixEyes.cooldown(owner, 1200)));
            AbilityManager.interruptTechniques(owner, false, true);
            owner.sendOverlayMessage(Component.translatable(
                    "message.valmetra.domain.closed"));
            CursedEnergy.sync(owner);
            syncStatus(owner);
        }
        /* Release everyone no longer stunned by any other domain. */
        Iterator<Map.Entry<UUID, Frozen>> it = FROZEN.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Frozen> entry = it.next();
            if (!stunned(entry.getValue().entity())) {
                release(entry.getValue());
                it.remove();
            }
        }
    }

    public static void onRemoved(UnlimitedVoidEntity domain) {
        // The two-argument remove deletes only if the owner still maps to this exact domain, so a
        // newer domain of the same owner survives.
        DOMAINS.remove(domain.ownerUuid(), domain);
        DomainBarriers.forget(domain);
    }

    public static void absorb(UnlimitedVoidEntity winner, UnlimitedVoidEntity hometown) {
        // Absorption needs a non-hometown winner, a non-void loser and a shared level; the loser
        // is marked overtaken, which shadowGarden and insideOwnHometown reject, and the winner is
        // sealed.
        if (winner.hometown() || hometown.voidType()
                || winner.level() != hometown.level()) {
            return;
        }
        hometown.setOvertaken();
        DomainBarriers.seal(winner);
    }

    /* ----- Shutdown + status sync ----- */

    public static void closeFor(ServerPlayer owner) {
        // The shrine is closed too; a domain already closing is left alone.
        ShrineManager.closeFor(owner);
        UnlimitedVoidEntity domain = DOMAINS.get(owner.getUUID());
        if (domain != null && !domain.closing()) {
            domain.close();
        }
    }

    public static void closeAll() {
        ShrineManager.closeAll();
        // Iterates a snapshot and skips removed or closing domains.
        for (UnlimitedVoidEntity domain : new ArrayList<>(DOMAINS.values())) {
            if (!domain.isRemoved() && !domain.closing()) {
                domain.close();
            }
        }
    }

    /**
     * Synchronizes local prediction whenever authoritative state changes.
     * Active timers are refreshed twice per second so action-bar and HUD
     * countdowns remain correct during expansion, technique recovery and
     * domain cooldown.
     */
    public static void syncStatus(ServerPlayer player) {
        // Builds the status from the same checks that gate actions.
        DomainStatusPayload status = new DomainStatusPayload(stunned(player),
                casting(player), burnout(player), cooldown(player),
                active(player), ShrineManager.active(player));
        DomainStatusPayload old = SENT.get(player.getUUID());
        // Sends when any flag changes, when burnout or cooldown starts or ends, or every 10 player
        // ticks while either runs: a cooldown going from 400 to 399 sends nothing unless tickCount
        // is a multiple of 10.
        if (old == null
                || old.stunned() != status.stunned()
                || old.casting() != status.casting()
                || old.active() != status.active()
                || old.shrine() != status.shrine()
                || (old.burnoutTicks() > 0) != (status.burnoutTicks() > 0)
                || (old.cooldownTicks() > 0) != (status.cooldownTicks() > 0)
                || (player.tickCount % 10 == 0
                        && (status.burnoutTicks() > 0
                                || status.cooldownTicks() > 0))) {
            PacketDistributor.sendToPlayer(player, status);
            SENT.put(player.getUUID(), status);
        }
    }

    public static void logout(ServerPlayer player) {
        // Closes the player's domain, then restores any frozen entry without adding Void;
        // VOID_UNTIL is kept, so a returning player's Void continues.
        closeFor(player);
        Frozen frozen = FROZEN.remove(player.getUUID());
        if (frozen != null) {
            restore(frozen);
        }
        QUICK.remove(player.getUUID());
        SENT.remove(player.getUUID());
    }

    /**
     * Restores every frozen mob's AI flag before dropping all maps, so no mob keeps the AI-off
     * state after a reset.
     */
    public static void clear() {
        ShrineManager.clear();
        DomainClash.clear();
        for (Frozen frozen : FROZEN.values()) {
            restore(frozen);
        }
        FROZEN.clear();
        QUICK.clear();
        VOID_UNTIL.clear();
        DOMAINS.clear();
        SENT.clear();
        DomainBarriers.clear();
    }
}
