/*
 * Keeps each player's technique state on the server and turns key actions into effects: normal and
 * amplified Blue, Red, Purple, Reverse Cursed Technique healing and the Infinity field. The
 * handlers check the character, progression, domain rules, cooldowns and cursed energy, then spawn
 * an entity and record it in a map keyed by player UUID. The spawned entities call back
 * (onNormalBlueEnded, onAmplifiedEnded, onRedFired, onPurpleFired) to release holds and write
 * cooldown deadlines. Per-tick methods (tickRct, tickSlow, tickBurnout, applyInfinity) keep
 * healing, movement slows and the field consistent with that state. The interrupt and clear
 * methods tear the state down again.
 */
package com.valmetra.ability;

import com.valmetra.ValmeTra;
import com.valmetra.choso.BloodManipulation;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.entity.AmplifiedBlueEntity;
import com.valmetra.entity.BlueEntity;
import com.valmetra.entity.FugaEntity;
import com.valmetra.entity.InfinityRippleEntity;
import com.valmetra.entity.ModEntities;
import com.valmetra.entity.PurpleEntity;
import com.valmetra.entity.RedEntity;
import com.valmetra.entity.RikaLoveBeamEntity;
import com.valmetra.entity.SlashEntity;
import com.valmetra.entity.SlashGridEntity;
import com.valmetra.entity.WorldSlashEntity;
import com.valmetra.geto.CursedSpiritManipulation;
import com.valmetra.guide.SorcererCharacter;
import com.valmetra.jogo.JogoAbilities;
import com.valmetra.mahito.IdleTransfiguration;
import com.valmetra.mahito.MahitoBody;
import com.valmetra.megumi.ShadowStorage;
import com.valmetra.megumi.TenShadows;
import com.valmetra.network.RctStatePayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.sound.ModSounds;
import com.valmetra.yuta.YutaCopy;
import com.valmetra.yuta.YutaRika;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/** Server-side state and handlers for sorcerer techniques. */
public final class AbilityManager {
    /**
     * Reach of normal Infinity, measured from the owner's bounding-box centre; applyInfinity
     * compares squared distances against this value squared.
     */
    public static final double INFINITY_RADIUS = 1.47;
    public static final double AMPLIFIED_INFINITY_RADIUS = 2.5;
    public static final float AMPLIFIED_INFINITY_DAMAGE = 1.0F;
    public static final Identifier AMPLIFIED_SLOW_ID = ValmeTra.id("amplified_blue_slow");
    /**
     * ADD_MULTIPLIED_TOTAL with -0.4 scales the final movement speed by 0.6, so a speed of 0.1
     * becomes 0.06. The fixed ID lets hasModifier and removeModifier find this modifier again
     * after it has been added.
     */
    private static final AttributeModifier AMPLIFIED_SLOW = new AttributeModifier(AMPLIFIED_SLOW_ID,
            -0.4, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    /**
     * Longest Blue reach in blocks before the BlackFlash multiplier is applied. It is also the
     * upper bound used by clampNormalBlueDistance.
     */
    public static final double BLUE_RANGE = 13.44;
    /**
     * Distance ahead of the eye used when the spawn ray hits no block; BLUE_MIN_DISTANCE and
     * BLUE_WALL_MIN_DISTANCE bound how close to the eye normalBlueSpawn may place the sphere.
     */
    public static final double BLUE_FALLBACK_DISTANCE = 6.4;
    public static final double BLUE_MIN_DISTANCE = 2.4;
    public static final double BLUE_WALL_MIN_DISTANCE = 1.0;
    /**
     * Cooldowns are in game ticks; the overlay messages divide by 20.0 to show seconds. Each value
     * goes through SixEyes.cooldown before it is stored as a deadline.
     */
    public static final int BLUE_COOLDOWN_TICKS = 80;
    public static final int AMPLIFIED_COOLDOWN_TICKS = 145;
    public static final int RED_COOLDOWN_TICKS = 73;
    public static final int AMPLIFIED_RED_COOLDOWN_TICKS = 194;
    /**
     * Absolute game time at which the player may cast Red again. A missing entry reads as 0, which
     * means ready.
     */
    private static final Map<UUID, Long> RED_READY_AT = new ConcurrentHashMap<>();
    public static final int PURPLE_COOLDOWN_TICKS = PurpleStats.NORMAL.cooldownTicks();
    public static final Identifier PURPLE_SLOW_ID = ValmeTra.id("purple_cast_slow");
    private static final AttributeModifier PURPLE_SLOW = new AttributeModifier(PURPLE_SLOW_ID, -0.4,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    private static final Map<UUID, Long> PURPLE_READY_AT = new ConcurrentHashMap<>();
    /**
     * The Purple the player is charging. The entry is removed on fire, on interruption, or by
     * tickSlow once the entity is no longer casting.
     */
    private static final Map<UUID, PurpleEntity> HELD_PURPLE = new ConcurrentHashMap<>();
    /** Blue timer sentinel marking an amplified Blue that is still held. */
    private static final long AMPLIFIED_ACTIVE = 2305843009213693951L;
    /**
     * Players with Infinity switched on. AMPLIFIED_INFINITY is kept as a subset: toggleInfinity
     * adds to it only together with this set, and every removal from this set shown here also
     * removes the amplified entry.
     */
    private static final Set<UUID> INFINITY_ACTIVE = ConcurrentHashMap.newKeySet();
    /**
     * The Red entity the player last cast. The entry survives release by onRedFired and is dropped
     * by the stop action, by interruption or by clearing.
     */
    private static final Map<UUID, RedEntity> HELD_RED = new ConcurrentHashMap<>();
    private static final Set<UUID> RCT_ACTIVE = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> AMPLIFIED_INFINITY = ConcurrentHashMap.newKeySet();
    /**
     * Set from startAmplified until the release action, the sphere's end callback, or an
     * interruption. While set, it blocks new Blue casts and routes distance changes to the
     * amplified sphere.
     */
    private static final Set<UUID> HOLDING_AMPLIFIED = ConcurrentHashMap.newKeySet();
    /**
     * Shared by both Blue variants: it holds either a real deadline or the AMPLIFIED_ACTIVE
     * sentinel while an amplified sphere is held, so one entry blocks both casts.
     */
    private static final Map<UUID, Long> BLUE_READY_AT = new ConcurrentHashMap<>();
    /**
     * Follow distance of the held amplified sphere, stored divided by the BlackFlash multiplier
     * and clamped by AmplifiedBlueEntity.clampDistance.
     */
    private static final Map<UUID, Double> FOLLOW_DISTANCE = new ConcurrentHashMap<>();
    /**
     * The normal Blue each player steers. Callers compare by identity, so a stale Blue never
     * counts as controlled.
     */
    private static final Map<UUID, BlueEntity> CONTROLLED_BLUE = new ConcurrentHashMap<>();

    private AbilityManager() {}

    /**
     * GOJO_POWER is the flag for having any sorcerer character at all; Boolean.TRUE.equals treats
     * a null attachment as no power.
     */
    public static boolean hasPower(Player player) {
        return Boolean.TRUE.equals(player.getData(ModAttachments.GOJO_POWER));
    }

    /**
     * Returns null for players without power, so every character predicate below is false for them
     * even if the CHARACTER attachment still holds an id.
     */
    public static SorcererCharacter character(Player player) {
        return hasPower(player)
                ? SorcererCharacter.byId(player.getData(ModAttachments.CHARACTER))
                : null;
    }
    public static boolean hasGojoPower(Player player) {
        return character(player) == SorcererCharacter.GOJO;
    }
    public static boolean isChoso(Player p) {
        return character(p) == SorcererCharacter.CHOSO;
    }
    public static boolean isDabura(Player player) {
        return character(player) == SorcererCharacter.DABURA;
    }
    public static boolean isUraume(Player player) {
        return character(player) == SorcererCharacter.URAUME;
    }
    public static boolean isGeto(Player player) {
        return character(player) == SorcererCharacter.GETO;
    }
    public static boolean isJogo(Player player) {
        return character(player) == SorcererCharacter.JOGO;
    }
    public static boolean isTodo(Player player) {
        return character(player) == SorcererCharacter.TODO;
    }
    public static boolean isMegumi(Player player) {
        return character(player) == SorcererCharacter.MEGUMI;
    }
    public static boolean isYuta(Player player) {
        return character(player) == SorcererCharacter.YUTA;
    }
    public static boolean isMahito(Player player) {
        return character(player) == SorcererCharacter.MAHITO;
    }
    public static boolean isToji(Player player) {
        return character(player) == SorcererCharacter.TOJI;
    }
    public static boolean isYuji(Player player) {
        return character(player) == SorcererCharacter.YUJI;
    }
    /** Sukuna and Yuji have slash techniques. */
    public static boolean hasSlashes(Player player) {
        return isSukuna(player) || isYuji(player);
    }
    public static boolean isSukuna(Player player) {
        return character(player) == SorcererCharacter.SUKUNA;
    }

    /** Grants Gojo or clears the character. */
    public static void setPower(ServerPlayer player, boolean power) {
        setCharacter(player, power ? SorcererCharacter.GOJO : null);
    }

    /**
     * When switching between two different characters, the recursive call with null first runs the
     * full teardown. For example, going from Gojo to Choso drops Infinity, RCT and held spheres
     * before Choso is stored. Picking the character already held skips that teardown, and null
     * always runs it.
     */
    public static void setCharacter(ServerPlayer player, @Nullable SorcererCharacter character) {
        boolean power = character != null;
        if (power && hasPower(player) && character(player) != character)
            setCharacter(player, null); // Clear the previous sorcerer before switching.
        if (!power) { // Every bit of custom persistent state belongs to a sorcerer.
            MahitoBody.clear(player);
            BloodManipulation.clear(player);
            CursedSpiritManipulation.clear(player);
            TenShadows.clear(player);
            YutaRika.clear(player);
            DomainManager.closeFor(player); // A cleared sorcerer cannot leave an active domain behind.
        }
        player.setData(ModAttachments.GOJO_POWER, power);
        // With power off the id is reset to "gojo", but hasPower is false, so character() ignores
        // it.
        player.setData(ModAttachments.CHARACTER, power ? character.id : "gojo");
        GojoPassives.update(player);
        // A newly set character starts with full cursed energy for that character, and a cleared
        // one is zeroed.
        CursedEnergy.set(player, power ? CursedEnergy.max(player) : 0f);
        SixEyes.sync(player);
        if (isToji(player)) DomainManager.forgetVoid(player);
        SpatialMovement.tick(player);
        if (!power) {
            IdleTransfiguration.disable(player);
            DomainAmplification.disable(player);
            BodyReinforcement.disable(player);
            stopNormalBlue(player.getUUID());
            AutoRct.disable(player);
            CombatBlock.disable(player);
            INFINITY_ACTIVE.remove(player.getUUID());
            AMPLIFIED_INFINITY.remove(player.getUUID());
            HOLDING_AMPLIFIED.remove(player.getUUID());
            stopRct(player);
            BlueFists.setActive(player, false);
            CombatMode.set(player, false);
            // A Purple is discarded only while it is still charging, so one that was already fired
            // keeps flying. A Red is discarded whatever its state.
            PurpleEntity purple = HELD_PURPLE.remove(player.getUUID());
            if (purple != null && purple.isCasting()) purple.discard();
            RedEntity red = HELD_RED.remove(player.getUUID());
            if (red != null) red.discard();
        }
        // Both syncs run last, so clients receive the final state after the teardown and the new
        // attachment data.
        CursedEnergy.sync(player);
        Progression.sync(player);
    }

    private static boolean checkPower(ServerPlayer player) {
        return checkPower(player, null);
    }

    /**
     * With power, the answer comes from DomainManager.allowAction with its second argument false.
     * Without power, the player sees the no-power overlay and the action is refused.
     */
    private static boolean checkPower(ServerPlayer player, @Nullable Technique requested) {
        if (hasPower(player)) return DomainManager.allowAction(player, false, requested);
        player.sendOverlayMessage(Component.translatable("message.valmetra.no_power"));
        return false;
    }

    // Handlers for each technique's abilities -----------------------------------------------------

    /** Dispatches the played sorcerer's Blue bindings (Toji uses them for his dash and leap). */
    public static void onBlueAction(ServerPlayer player, byte action) {
        // Action codes: 0 normal Blue, 1 amplified Blue, 2 release the amplified hold, 3 stop the
        // normal Blue, 4 Toji's leap. Toji is handled first, so his bindings never reach Blue.
        if (isToji(player)) {
            if (action == 4) TojiLeap.start(player);
            if (action == 0 || action == 1) TojiDash.start(player);
            return;
        }
        // Stop and release run before the progression, domain and energy checks, so a player can
        // always let go.
        if (action == 3) { // Stop: release the controlled normal Blue.
            stopNormalBlue(player.getUUID());
            return;
        }
        // Access comes either from the Gojo character or from Yuta having copied either Blue
        // technique.
        if (!hasGojoPower(player) && !YutaCopy.has(player, Technique.BLUE)
                && !YutaCopy.has(player, Technique.AMPLIFIED_BLUE)) return;
        if (action == 2) {
            // Only the hold flag is cleared here. The cooldown is written later, when the sphere
            // reports its end through onAmplifiedEnded.
            HOLDING_AMPLIFIED.remove(player.getUUID());
            return;
        }
        Technique requested = action == 0 ? Technique.BLUE
                : Technique.AMPLIFIED_BLUE;
        if (!Progression.require(player, requested)) return;
        if (!DomainManager.allowAction(player, true, requested)) return;
        if (player.isSpectator() || !player.isAlive() || !checkPower(player, requested)) return;
        ServerLevel level = player.level();
        switch (action) {
            case 0 -> castBlue(player, level);                  // primary: launch/aim Blue
            case 1 -> startAmplified(player, level);            // secondary: amplified Blue
            default -> {}
        }
    }

    /** Remaining cooldown ticks of the timer group the technique belongs to. */
    public static int cooldownTicks(ServerPlayer player, Technique technique) {
        // Techniques that share a timer group share one map, so for example Red and amplified Red
        // report the same remaining time.
        Map<UUID, Long> timers = switch (TechniqueCooldowns.group(technique)) {
            case BLUE -> BLUE_READY_AT;
            case RED -> RED_READY_AT;
            case PURPLE -> PURPLE_READY_AT;
            default -> null;
        };
        if (timers == null) return 0;
        long ready = timers.getOrDefault(player.getUUID(), 0L);
        // While the sentinel is stored, Blue reports no countdown instead of an enormous one.
        if ((technique == Technique.BLUE || technique == Technique.AMPLIFIED_BLUE)
                && ready >= AMPLIFIED_ACTIVE) return 0;
        // Example: ready at tick 1000 at game time 940 gives 60; a deadline already passed clamps
        // to 0.
        return (int) Math.clamp(ready - player.level().getGameTime(), 0L, Integer.MAX_VALUE);
    }

    /** Cancels cooldown-derived timers without disturbing active Blue abilities. */
    public static void resetCooldowns(ServerPlayer player) {
        UUID id = player.getUUID();
        RED_READY_AT.remove(id);
        PURPLE_READY_AT.remove(id);
        // Returning null from computeIfPresent deletes the entry. The sentinel is returned
        // unchanged, so a held sphere still blocks recasting and isAmplifiedActive stays true.
        BLUE_READY_AT.computeIfPresent(id, (key, until) -> until >= AMPLIFIED_ACTIVE ? until : null);
    }

    /** True while the player may not yet start Blue: a tick-based cooldown or an amplified hold. */
    private static boolean onCooldown(ServerPlayer player, long now) {
        // Example: readyAt 1030 at time 1000 shows "1.5" seconds; a sentinel value shows the
        // "active" message instead.
        long readyAt = BLUE_READY_AT.getOrDefault(player.getUUID(), 0L);
        if (now >= readyAt) return false;
        if (readyAt >= AMPLIFIED_ACTIVE) {
            player.sendOverlayMessage(Component.translatable("message.valmetra.blue.active"));
        } else {
            String seconds = String.format(java.util.Locale.ROOT, "%.1f", (readyAt - now) / 20.0);
            player.sendOverlayMessage(Component.translatable("message.valmetra.blue.cooldown", seconds));
        }
        return true;
    }

    /** Starts a controllable normal Blue; it stays under control until the player releases it. */
    private static void castBlue(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        long now = level.getGameTime();
        // The hold and cooldown checks come before tryConsume, so a rejected cast spends no
        // energy.
        if (HOLDING_AMPLIFIED.contains(id) || onCooldown(player, now)
                || !CursedEnergy.tryConsume(player, CursedEnergy.BLUE_COST, Technique.BLUE)) return;
        // The cooldown is written before the entity is added, and the control entry only after it
        // was added.
        BLUE_READY_AT.put(id, now + SixEyes.cooldown(player, BLUE_COOLDOWN_TICKS));
        Vec3 center = normalBlueSpawn(player);
        BlueEntity blue = new BlueEntity(ModEntities.BLUE.get(), level);
        blue.setOwner(player);
        // Centre the entity's box on the aim point.
        blue.setPos(center.x, center.y - blue.getBbHeight() * 0.5, center.z);
        // The distance is divided by the BlackFlash multiplier so it is stored unscaled;
        // normalBlueAim multiplies it again. Example: a spawn 12 blocks away with multiplier 1.5
        // stores 8.
        blue.beginControl(center.distanceTo(player.getEyePosition()) / BlackFlash.multiplier(player));
        if (level.addFreshEntity(blue)) {
            CONTROLLED_BLUE.put(id, blue);
            TechniqueActivity.pulse(player, Technique.BLUE);
        }
    }

    public static Vec3 normalBlueSpawn(Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // The ray reaches BLUE_RANGE times the multiplier and ignores fluids. It passes the player
        // as the context entity.
        BlockHitResult hit = player.level().clip(new ClipContext(eye,
                eye.add(look.scale(BLUE_RANGE * BlackFlash.multiplier(player))),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // On a block hit the centre sits 0.8 back along the look vector from the hit. On a miss it
        // sits at the fallback distance ahead.
        Vec3 center = hit.getType() == HitResult.Type.BLOCK
                ? hit.getLocation().subtract(look.scale(0.8))
                : eye.add(look.scale(BLUE_FALLBACK_DISTANCE * BlackFlash.multiplier(player)));
        // This keeps the sphere from spawning in the caster's face. Example: a wall 1.2 from the
        // eye puts the centre 0.4 away, so it becomes min(2.4, max(1.0, 0.7)) = 1.0. With no wall
        // it becomes 2.4.
        if (center.distanceTo(eye) < BLUE_MIN_DISTANCE) {
            double wall = hit.getType() == HitResult.Type.BLOCK
                    ? hit.getLocation().distanceTo(eye) : Double.MAX_VALUE;
            center = eye.add(look.scale(Math.min(BLUE_MIN_DISTANCE, Math.max(BLUE_WALL_MIN_DISTANCE,
                    wall - 0.5))));
        }
        return TechniqueHits.aim(player, center);
    }

    public static Vec3 normalBlueAim(Player player, double distance) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // The requested distance is clamped to 1..BLUE_RANGE in unscaled units, then multiplied by
        // BlackFlash.
        double requested = clampNormalBlueDistance(distance) * BlackFlash.multiplier(player);
        Vec3 end = eye.add(look.scale(requested));
        BlockHitResult hit = player.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The pull-back is min(0.8, hitDistance - 1), never negative. A hit 1.5 away moves back
        // 0.5, which leaves the point 1.0 from the eye; a hit 0.7 away moves back 0.
        if (hit.getType() != HitResult.Type.MISS) {
            end = hit.getLocation().subtract(look.scale(Math.min(0.8,
                    Math.max(0.0, eye.distanceTo(hit.getLocation()) - 1.0))));
        }
        return end;
    }

    public static double clampNormalBlueDistance(double distance) {
        return Math.clamp(distance, 1.0, BLUE_RANGE);
    }

    public static boolean controlsNormalBlue(BlueEntity blue) {
        return blue.getOwnerId() != null && CONTROLLED_BLUE.get(blue.getOwnerId()) == blue;
    }

    /**
     * The two-argument remove deletes only if this exact entity is still mapped, so the end of an
     * old Blue cannot drop a newer one.
     */
    public static void onNormalBlueEnded(BlueEntity blue) {
        if (blue.getOwnerId() != null) CONTROLLED_BLUE.remove(blue.getOwnerId(), blue);
    }

    private static void stopNormalBlue(UUID id) {
        // The entry is removed first. releaseControl is skipped for an entity already gone from
        // the world.
        BlueEntity blue = CONTROLLED_BLUE.remove(id);
        if (blue != null && !blue.isRemoved()) blue.releaseControl();
    }

    /** Begins holding the amplified sphere, if not on cooldown and the energy is available. */
    private static void startAmplified(ServerPlayer player, ServerLevel level) {
        if (!Progression.require(player, Technique.AMPLIFIED_BLUE)) return;
        // Unlike normal Blue, this cast also honours DomainManager.voidBlocks, and progression is
        // checked again here.
        if (DomainManager.voidBlocks(player)) return;
        UUID id = player.getUUID();
        long now = level.getGameTime();
        if (HOLDING_AMPLIFIED.contains(id) || onCooldown(player, now)
                || !CursedEnergy.tryConsume(player, CursedEnergy.AMPLIFIED_BLUE_COST, Technique.AMPLIFIED_BLUE)) return;
        HOLDING_AMPLIFIED.add(id);
        AmplifiedBlueEntity blue = new AmplifiedBlueEntity(ModEntities.AMPLIFIED_BLUE.get(), level);
        blue.setOwner(player);
        // Materialize in front of the caster and remember that distance.
        Vec3 center = AmplifiedBlueEntity.spawnPoint(player);
        // The follow distance is stored before the spawn attempt, so it is written even when the
        // spawn fails.
        FOLLOW_DISTANCE.put(id, AmplifiedBlueEntity.clampDistance(
                center.distanceTo(player.getEyePosition()) / BlackFlash.multiplier(player)));
        blue.setPos(center.x, center.y - blue.getBbHeight() * 0.5, center.z);
        // The sentinel and the slow are set only after a successful spawn. Otherwise the hold flag
        // is undone and energy is refunded.
        if (level.addFreshEntity(blue)) {
            BLUE_READY_AT.put(id, AMPLIFIED_ACTIVE); // Sentinel: the amplified cast is held.
            setSlowed(player, true);
        } else {
            HOLDING_AMPLIFIED.remove(id);
            CursedEnergy.refund(player, 40.0f, Technique.AMPLIFIED_BLUE);
            CursedEnergy.sync(player);
        }
    }

    /**
     * The modifier is transient, so it is not saved with the player. A null owner, such as one
     * that has left, is skipped.
     */
    private static void setSlowed(@Nullable Player player, boolean slowed) {
        if (player == null) return;
        var speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        if (slowed) speed.addOrUpdateTransientModifier(AMPLIFIED_SLOW);
        else speed.removeModifier(AMPLIFIED_SLOW_ID);
    }

    /** True while the amplified Blue cast is actively held (its sentinel timer is still set). */
    public static boolean isAmplifiedActive(UUID playerId) {
        return BLUE_READY_AT.getOrDefault(playerId, 0L) >= AMPLIFIED_ACTIVE;
    }

    /** Refreshes every cast-slow attribute from the live state so releases cannot leave one stuck. */
    public static void tickSlow(ServerPlayer player) {
        FugaAbility.updateCastSlow(player);
        var speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        // This catches sphere endings that never reached onAmplifiedEnded. The slow is removed
        // once the sentinel has been replaced or removed.
        if (speed.hasModifier(AMPLIFIED_SLOW_ID) && !isAmplifiedActive(player.getUUID()))
            speed.removeModifier(AMPLIFIED_SLOW_ID);
        // A Purple that is dead, gone or no longer charging loses both its map entry and the slow,
        // even if onPurpleFired never ran.
        if (speed.hasModifier(PURPLE_SLOW_ID) && !isCastingPurple(player.getUUID())) {
            HELD_PURPLE.remove(player.getUUID());
            speed.removeModifier(PURPLE_SLOW_ID);
        }
    }

    /** Is the owner still holding the amplified sphere? */
    public static boolean isHoldingAmplified(UUID playerId) {
        return HOLDING_AMPLIFIED.contains(playerId);
    }

    /**
     * Called when the amplified sphere ends: releases the hold, removes the slow and starts the
     * cooldown.
     */
    public static void onAmplifiedEnded(UUID playerId, long gameTime, @Nullable Player owner) {
        // put overwrites the held sentinel. Example: an end at tick 5000 with an unchanged
        // 145-tick cooldown allows Blue again at 5145. The owner may be null and is passed to
        // SixEyes.cooldown as is.
        if (owner instanceof ServerPlayer p) TechniqueCooldowns.used(p, Technique.AMPLIFIED_BLUE);
        HOLDING_AMPLIFIED.remove(playerId);
        // Overwrites the held sentinel with a real deadline.
        BLUE_READY_AT.put(playerId, gameTime + SixEyes.cooldown(owner, AMPLIFIED_COOLDOWN_TICKS));
        setSlowed(owner, false);
    }

    /** Follow distance of the held amplified Blue, 8 by default. */
    public static double getFollowDistance(UUID playerId) {
        return FOLLOW_DISTANCE.getOrDefault(playerId, 8.0);
    }

    /** Sets the authoritative distance and immediately reports it in the overlay. */
    public static void setFollowDistance(ServerPlayer player, float distance) {
        // Non-finite input is rejected before clamping, since Math.clamp does not turn NaN into a
        // bound.
        if (!Float.isFinite(distance)) return;
        double clamped;
        BlueEntity normal = CONTROLLED_BLUE.get(player.getUUID());
        // A steered normal Blue takes priority. startAmplified does not check CONTROLLED_BLUE, so
        // both can exist at once, and then the scroll moves the normal one.
        if (normal != null && !normal.isRemoved() && normal.isControlled()) {
            clamped = clampNormalBlueDistance(distance);
            normal.setFollowDistance(clamped);
        } else if (isHoldingAmplified(player.getUUID())) {
            clamped = AmplifiedBlueEntity.clampDistance(distance);
            FOLLOW_DISTANCE.put(player.getUUID(), clamped);
        } else {
            return;
        }
        player.sendOverlayMessage(Component.translatable("message.valmetra.blue.distance",
                String.format(java.util.Locale.ROOT, "%.1f", clamped)));
    }

    /** Handles the Red bindings: 0 normal, 1 amplified, 2 release. */
    public static void onRedAction(ServerPlayer player, byte action) {
        UUID id = player.getUUID();
        // The stop action runs before any power or domain check, so release always works. It also
        // forgets the entity, so a later cast is not blocked by it.
        if (action == 2) { // One stop interaction stops ordinary and amplified Red alike.
            RedEntity red = HELD_RED.remove(id);
            if (red != null && red.isAlive()) red.requestRelease();
            return;
        }

        Technique requested = action == 1 ? Technique.AMPLIFIED_RED : Technique.RED;
        if (!DomainManager.allowAction(player, true, requested)) return;
        if (!player.isSpectator() && player.isAlive() && checkPower(player, requested)) {
            RedEntity held = HELD_RED.get(id);
            // Only a Red that is still held blocks a new cast. After release, the cooldown written
            // by onRedFired governs instead.
            if (held != null && held.isAlive() && held.isHeld()) return; // Existing Red owns the bind.
            long now = player.level().getGameTime();
            long readyAt = RED_READY_AT.getOrDefault(id, 0L);
            if (now < readyAt) {
                player.sendOverlayMessage(Component.translatable("message.valmetra.red.cooldown",
                        String.format(java.util.Locale.ROOT, "%.1f", (readyAt - now) / 20.0)));
                return;
            }
            boolean amplified = action == 1;
            // Progression is checked after the cooldown, so a cooling-down player sees the
            // cooldown message first.
            if (!Progression.require(player, amplified ? Technique.AMPLIFIED_RED : Technique.RED)) return;
            if (amplified && DomainManager.voidBlocks(player)) return;
            float cost = amplified ? CursedEnergy.AMPLIFIED_RED_COST : CursedEnergy.RED_COST;
            if (!CursedEnergy.tryConsume(player, cost,
                    amplified ? Technique.AMPLIFIED_RED : Technique.RED)) return;
            ServerLevel level = player.level();
            RedEntity red = new RedEntity(ModEntities.RED.get(), level);
            red.setup(player, amplified);
            // When the world refuses the entity, the exact cost is refunded and synced.
            if (level.addFreshEntity(red)) HELD_RED.put(id, red);
            else {
                CursedEnergy.refund(player, cost, amplified ? Technique.AMPLIFIED_RED : Technique.RED);
                CursedEnergy.sync(player);
            }
        }
    }

    /** Called by a Red projectile the moment it is released. */
    public static void onRedFired(UUID playerId, boolean amplified, long gameTime,
                                  @Nullable Player owner) {
        if (owner instanceof ServerPlayer p)
            TechniqueActivity.pulse(p, amplified ? Technique.AMPLIFIED_RED : Technique.RED);
        int ticks = amplified ? AMPLIFIED_RED_COOLDOWN_TICKS : RED_COOLDOWN_TICKS;
        long until = gameTime + SixEyes.cooldown(owner, ticks);
        // Math::max keeps the later deadline, so a short normal-Red cooldown cannot shorten a
        // pending amplified one. Example: stored 2000, new 1900, the result stays 2000.
        RED_READY_AT.merge(playerId, until, Math::max);
    }

    /** Boolean overload: variant 0 for normal, 1 for amplified. */
    public static void onPurpleAction(ServerPlayer player, boolean amplified) {
        onPurpleAction(player, amplified ? 1 : 0);
    }

    /** Starts charging one Purple variant (0 to 2). */
    public static void onPurpleAction(ServerPlayer player, int variant) {
        // Variants 1 and 2 both count as amplified for the void check; PurpleStats supplies each
        // variant's technique, cost and cooldown.
        if (variant < 0 || variant > 2) return;
        boolean amplified = variant > 0;
        if (!DomainManager.allowAction(player, true)) return;
        if (player.isSpectator() || !player.isAlive() || !checkPower(player)) return;
        if (!Progression.require(player, PurpleStats.technique(variant))) return;
        if (amplified && DomainManager.voidBlocks(player)) return;
        UUID id = player.getUUID();
        PurpleEntity held = HELD_PURPLE.get(id);
        // The charging check comes before the cooldown check, so pressing again mid-charge gives
        // no message.
        if (held != null && held.isAlive() && held.isCasting()) return; // Still charging.
        long now = player.level().getGameTime();
        long readyAt = PURPLE_READY_AT.getOrDefault(id, 0L);
        if (now < readyAt) {
            player.sendOverlayMessage(Component.translatable("message.valmetra.purple.cooldown",
                    String.format(java.util.Locale.ROOT, "%.1f", (readyAt - now) / 20.0)));
            return;
        }
        PurpleStats stats = PurpleStats.of(variant);
        if (!CursedEnergy.tryConsume(player, stats.energyCost())) return;
        ServerLevel level = player.level();
        PurpleEntity purple = new PurpleEntity(ModEntities.PURPLE.get(), level);
        purple.setup(player, variant); // Begins charging.
        if (level.addFreshEntity(purple)) {
            HELD_PURPLE.put(id, purple);
            // The slow is applied only once the entity exists; tickSlow or onPurpleFired removes
            // it.
            setPurpleSlowed(player, true);
        } else {
            CursedEnergy.refund(player, stats.energyCost());
            CursedEnergy.sync(player);
        }
    }

    /** Boolean overload: variant 0 for normal, 1 for amplified. */
    public static void onPurpleFired(UUID playerId, long gameTime, @Nullable Player owner,
            boolean amplified) {
        onPurpleFired(playerId, gameTime, owner, amplified ? 1 : 0);
    }

    /** Called by a Purple variant when it is fired. */
    public static void onPurpleFired(UUID playerId, long gameTime, @Nullable Player owner,
            int variant) {
        if (owner instanceof ServerPlayer p)
            TechniqueActivity.pulse(p, PurpleStats.technique(variant));
        HELD_PURPLE.remove(playerId);
        // put replaces any earlier deadline outright, unlike Red's max merge.
        PURPLE_READY_AT.put(playerId, gameTime + SixEyes.cooldown(owner,
                PurpleStats.of(variant).cooldownTicks()));
        setPurpleSlowed(owner, false);
    }

    /** Is this player's Purple still charging? */
    public static boolean isCastingPurple(UUID playerId) {
        PurpleEntity purple = HELD_PURPLE.get(playerId);
        return purple != null && purple.isAlive() && purple.isCasting();
    }

    /** True while the player is holding a normal, not amplified, Red. */
    public static boolean holdingNormalRed(ServerPlayer player) {
        RedEntity red = HELD_RED.get(player.getUUID());
        // Requires the same level as the player, so a Red left in another dimension is not
        // counted.
        return red != null && red.level() == player.level()
                && red.isAlive() && red.isHeld() && !red.isAmplified();
    }

    /** Bitmask of the techniques the player is currently casting and holding. */
    public static long castActivityMask(ServerPlayer player) {
        // Each held cast ORs in its technique bit. Example: a held amplified Blue plus a held
        // normal Red gives AMPLIFIED_BLUE.bit() | RED.bit(). A steered normal Blue adds nothing.
        long mask = isAmplifiedActive(player.getUUID()) ? Technique.AMPLIFIED_BLUE.bit() : 0L;
        RedEntity red = HELD_RED.get(player.getUUID());
        if (red != null && red.isAlive() && red.isHeld()) {
            mask |= (red.isAmplified() ? Technique.AMPLIFIED_RED : Technique.RED).bit();
        }
        PurpleEntity purple = HELD_PURPLE.get(player.getUUID());
        if (purple != null && purple.isAlive() && purple.isCasting())
            mask |= PurpleStats.technique(purple.variant()).bit();
        return mask;
    }

    /** Applies or removes the Purple cast slow. */
    private static void setPurpleSlowed(@Nullable Player player, boolean slowed) {
        if (player == null) return;
        var speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        if (slowed) speed.addOrUpdateTransientModifier(PURPLE_SLOW);
        else speed.removeModifier(PURPLE_SLOW_ID);
    }

    /** Starts or stops Reverse Cursed Technique from the healing key. */
    public static void onRctAction(ServerPlayer player, boolean active) {
        // Releasing the key stops RCT unconditionally. Pressing it is ignored while RCT is already
        // running.
        if (!active) {
            stopRct(player);
            return;
        }
        if (isUsingRct(player)) return;
        if (!DomainManager.allowAction(player, false, Technique.RCT)) return;
        if (player.isSpectator() || !player.isAlive() || !checkPower(player, Technique.RCT)) return;
        if (!Progression.require(player, Technique.RCT)) return;
        // The sounds play and the state is broadcast only when the add actually inserted the
        // player; the pitch varies between 0.95 and 1.05.
        if (RCT_ACTIVE.add(player.getUUID())) {
            broadcastRct(player, true);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.RCT_ACTIVATE.get(), SoundSource.PLAYERS, 1.1f, 0.95f + player.getRandom().nextFloat() * 0.1f);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.SOUL_ESCAPE, SoundSource.PLAYERS, 0.6f, 0.8f);
        }
    }

    public static boolean isUsingRct(Player player) {
        // The isEmpty test is a quick exit for the common case where nobody is healing.
        return !RCT_ACTIVE.isEmpty() && RCT_ACTIVE.contains(player.getUUID());
    }

    /** Health restored per tick by RCT. */
    public static final float RCT_BASE_HEAL_PER_TICK = 0.14f;
    /**
     * Health per tick before the healing multiplier; at multiplier 1 that is 3.08 health per
     * second.
     */
    public static final float RCT_HEAL_PER_TICK = 0.154f;
    /** Ticks healed while burnt out; every 20 of them recover the burnout. */
    private static final java.util.Map<UUID, Integer> RCT_RECOVERY_TICKS =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Applies actual recovery and drain only while Reverse Cursed Technique remains active. */
    public static void tickRct(ServerPlayer player) {
        // Called every tick. RCT stops when the technique is lost, on death or spectating, when
        // stunned, or during knockout.
        if (!isUsingRct(player)) return;
        if (!Progression.has(player, Technique.RCT) || !player.isAlive()
                || player.isSpectator() || DomainManager.stunned(player)
                || Knockout.active(player)) {
            stopRct(player);
            return;
        }
        float healingMultiplier = ToolHealingDisruption.manualMultiplier(player);
        // A zero multiplier pauses healing without stopping RCT or draining energy.
        if (healingMultiplier == 0f) return;
        ArmInjury.regrow(player, healingMultiplier);
        boolean burntOut = DomainManager.burnout(player) > 0;
        // Energy is drained only on ticks with something to mend, so RCT can stay on at full
        // health for free.
        if (player.getHealth() < player.getMaxHealth() || burntOut
                || PlayerWounds.wounded(player) || PlayerWounds.bruised(player)
                || RctCleansing.needed(player) || CursedToolInjuries.bleeding(player)) {
            // The message shows the per-second cost (per-tick cost times 20) and the current
            // energy as an integer.
            if (!CursedEnergy.hasEnough(player, CursedEnergy.RCT_COST_PER_TICK)) {
                player.sendOverlayMessage(Component.translatable("message.valmetra.energy.not_enough",
                        String.format(java.util.Locale.ROOT, "%.1f", CursedEnergy.cost(player, CursedEnergy.RCT_COST_PER_TICK) * 20.0f),
                        String.valueOf((int) CursedEnergy.get(player))));
                stopRct(player);
                return;
            }
            CursedEnergy.drain(player, CursedEnergy.RCT_COST_PER_TICK);
            RctCleansing.cleanse(player);
            player.heal(RCT_HEAL_PER_TICK * healingMultiplier);
            CursedToolInjuries.mend(player, healingMultiplier);
            // Wounds heal about 0.0167 per tick, or 0.33 per second at multiplier 1.
            PlayerWounds.heal(player, 0.016666668f * healingMultiplier);
            // Every 20 healing ticks spent burnt out recover the burnout once. A healing tick
            // without burnout resets the count.
            if (burntOut) {
                int ticks = RCT_RECOVERY_TICKS.merge(player.getUUID(), 1, Integer::sum);
                if (ticks >= 20) {
                    RCT_RECOVERY_TICKS.remove(player.getUUID());
                    DomainManager.recoverBurnout(player);
                }
            } else {
                RCT_RECOVERY_TICKS.remove(player.getUUID());
            }
        }
        // The active state is re-sent every 10 ticks so that players who start tracking later also
        // see it.
        if (player.tickCount % 10 == 0) broadcastRct(player, true);
    }

    private static void stopRct(ServerPlayer player) {
        RCT_RECOVERY_TICKS.remove(player.getUUID());
        // The broadcast goes out only when RCT was actually active, so repeated stops send
        // nothing.
        if (RCT_ACTIVE.remove(player.getUUID())) broadcastRct(player, false);
    }

    private static void broadcastRct(ServerPlayer player, boolean active) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new RctStatePayload(player.getId(), active));
    }

    /** Toggles Infinity, amplified Infinity, or normal Infinity from amplified mode. */
    public static void toggleInfinity(ServerPlayer player, boolean amplified) {
        // The normal key turns the field off when it is on, or on in normal mode. The amplified
        // key turns amplified off but keeps the field on, upgrades a normal field without the
        // canEnableInfinity checks, or turns both on from off.
        if (!hasGojoPower(player)) return;
        if (!DomainManager.allowAction(player, true)) return;
        if (amplified && !Progression.require(player, Technique.AMPLIFIED_INFINITY)) return;
        // voidBlocks is consulted only when turning amplified mode on, never when stepping down
        // from it.
        if (amplified && !AMPLIFIED_INFINITY.contains(player.getUUID()) && DomainManager.voidBlocks(player)) return;
        UUID id = player.getUUID();
        boolean active = INFINITY_ACTIVE.contains(id);
        boolean wasAmplified = AMPLIFIED_INFINITY.contains(id);
        String message;
        boolean enabled;
        if (!amplified) {
            if (active) {
                INFINITY_ACTIVE.remove(id);
                AMPLIFIED_INFINITY.remove(id);
                message = "message.valmetra.infinity.off";
                enabled = false;
            } else if (canEnableInfinity(player)) {
                INFINITY_ACTIVE.add(id);
                message = "message.valmetra.infinity.on";
                enabled = true;
            } else {
                return;
            }
        } else if (active && wasAmplified) {
            AMPLIFIED_INFINITY.remove(id);
            message = "message.valmetra.infinity.normal";
            enabled = true;
        } else if (active || canEnableInfinity(player)) {
            INFINITY_ACTIVE.add(id);
            AMPLIFIED_INFINITY.add(id);
            message = "message.valmetra.infinity.amplified_on";
            enabled = true;
        } else {
            return;
        }
        player.sendOverlayMessage(Component.translatable(message));

        boolean nowAmplified = AMPLIFIED_INFINITY.contains(id);
        // Pitches: 1.25 for amplified on, 1.7 for normal on, 1.3 for off. The extra charge sound
        // plays only on the transition into amplified mode.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                enabled ? SoundEvents.BEACON_POWER_SELECT : SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 0.8f, enabled ? (nowAmplified ? 1.25f : 1.7f) : 1.3f);
        if (nowAmplified && !wasAmplified) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 0.35f, 2.0f);
        }
    }

    /** Checks power, brain overload and remaining energy before Infinity is switched on. */
    private static boolean canEnableInfinity(ServerPlayer player) {
        // Energy must be strictly above zero; the message uses fixed arguments rather than a
        // computed cost.
        if (!checkPower(player) || !BrainOverload.canEnable(player)) return false;
        if (CursedEnergy.get(player) > 0f) return true;
        player.sendOverlayMessage(Component.translatable(
                "message.valmetra.energy.not_enough", "0.1", "0"));
        return false;
    }

    /** Turns both Infinity layers off, with feedback if Infinity was on. */
    public static void forceInfinityOff(ServerPlayer player, String messageKey) {
        // The amplified entry is removed even when the field was already off. Feedback plays only
        // if the field was actually on.
        AMPLIFIED_INFINITY.remove(player.getUUID());
        if (INFINITY_ACTIVE.remove(player.getUUID())) {
            player.sendOverlayMessage(Component.translatable(messageKey));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.8f, 1.3f);
        }
    }

    /** Infinity cannot stay up while the player is burnt out. */
    public static void tickBurnout(ServerPlayer player) {
        if (DomainManager.burnout(player) > 0)
            forceInfinityOff(player, "message.valmetra.infinity.burnout_off");
    }


    public static boolean hasAmplifiedInfinity(Player player) {
        // The isEmpty check is a quick exit. Burnout is checked only on ServerPlayer instances, so
        // client-side players skip it.
        return hasGojoPower(player) && !AMPLIFIED_INFINITY.isEmpty()
                && AMPLIFIED_INFINITY.contains(player.getUUID())
                && (!(player instanceof ServerPlayer p) || DomainManager.burnout(p) == 0);
    }

    public static boolean hasInfinity(Player player) {
        return hasGojoPower(player) && !INFINITY_ACTIVE.isEmpty()
                && INFINITY_ACTIVE.contains(player.getUUID())
                && (!(player instanceof ServerPlayer p) || DomainManager.burnout(p) == 0);
    }

    /** Infinity blocks damage unless the source bypasses invulnerability or pierces Infinity. */
    public static boolean blocksDamage(Player player, DamageSource source) {
        // hasInfinity already covers the character, the field toggle and burnout. Each later test
        // is a way a source can get through.
        return hasInfinity(player)
                && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !TechniqueDamageSources.piercing(source)
                && !MahoragaAdaptation.fullInfinity(source.getDirectEntity())
                && !DomainAmplification.bypasses(source)
                && !InvertedSpearCombat.bypasses(player, source);
    }

    /** Cursed energy one blocked strike costs while Infinity is up. */
    private static final float INFINITY_BLOCK_COST = 0.2f;

    /** Cursed-energy cost and ripple feedback for one blocked strike. */
    public static void onDamageBlocked(ServerPlayer player, DamageSource source) {
        // The block is always reported to MahoragaAdaptation first, even for falls or damage with
        // no source.
        MahoragaAdaptation.infinityBlocked(source);
        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();
        boolean explosion = source.is(DamageTypeTags.IS_EXPLOSION);
        boolean fall = source.is(DamageTypeTags.IS_FALL);
        // A blow with an attacker, a direct entity or an explosion costs 0.2 energy, floored at 0,
        // and a fall costs nothing. Reaching zero drops the whole field.
        if (!fall && (attacker != null || direct != null || explosion)) {
            CursedEnergy.set(player, Math.max(0f, CursedEnergy.get(player) - INFINITY_BLOCK_COST));
            if (CursedEnergy.get(player) <= 0f) forceInfinityOff(player,
                    "message.valmetra.infinity.off"); // Out of energy: the field cannot stay up.
            CursedEnergy.sync(player);
        }
        // Damage with no source that is not a fall costs nothing and shows no ripple.
        if (attacker == null && direct == null && !explosion && !fall) return;
        // Strain is applied only for direct hits by a living attacker other than the player, such
        // as melee, not projectiles.
        if (attacker instanceof LivingEntity striker && direct == attacker && striker != player)
            InfinityZeno.strain(striker, player);
        Vec3 center = player.getBoundingBox().getCenter();
        Vec3 from = source.getSourcePosition();
        // The origin is taken from the source position first, then the direct entity, then the
        // attacker. A fall or an unknown origin gives an upward ring at the feet.
        if (from == null && direct != null) from = direct.getBoundingBox().getCenter();
        if (from == null && attacker != null) from = attacker.getBoundingBox().getCenter();
        if (fall || from == null) {
            spawnRipple(player, player.position().add(0.0, 0.05, 0.0), new Vec3(0.0, 1.0, 0.0), 1.0f);
            return;
        }
        Vec3 dir = from.subtract(center);
        if (dir.lengthSqr() < 1.0E-4) dir = player.getLookAngle();
        dir = dir.normalize();
        // Example: a source 3 blocks east puts the ring 0.85 east of the centre, facing east.
        // Explosions use size 1.5.
        spawnRipple(player, center.add(dir.scale(0.85)), dir, explosion ? 1.5f : 1.0f);
    }

    /** A ripple at the Infinity barrier's feet when a fall is stopped (heavier = bigger). */
    public static void onFallBlocked(ServerPlayer player, double distance) {
        if (distance < 2.0) return; // Not worth a ring.
        // Size is 0.7 + 0.05 per block, clamped to 0.8..1.8. A 10-block fall gives 1.2, and 30
        // blocks caps at 1.8.
        float size = (float) Math.max(0.8, Math.min(1.8, 0.7 + distance * 0.05));
        spawnRipple(player, player.position().add(0.0, 0.05, 0.0), new Vec3(0.0, 1.0, 0.0), size);
    }

    /** A ripple on the water surface under the player's step. Rate-limited inside spawnRipple. */
    public static void onWaterStep(ServerPlayer player, double surface) {
        spawnRipple(player, new Vec3(player.getX(), surface + 0.018, player.getZ()),
                new Vec3(0.0, 1.0, 0.0), 0.7f);
    }

    /** Per-player spawn time of the last ripple, to throttle bursts (melee, walking). */
    private static final Map<UUID, Long> LAST_RIPPLE = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * The minimum gap between throttled ripples per player; 4 ticks allows at most five per
     * second.
     */
    private static final int RIPPLE_INTERVAL_TICKS = 4;

    private static void spawnRipple(Player owner, Vec3 pos, Vec3 normal, float size) {
        spawnRipple(owner, pos, normal, size, (byte) 0);
    }

    /** Decorative ripple that skips the rate limit. */
    static void shimmer(Player owner, Vec3 pos, Vec3 normal, float size) {
        // This path neither reads nor writes LAST_RIPPLE, so it is not throttled and does not
        // throttle later ripples.
        if (!(owner.level() instanceof ServerLevel level)) return;
        InfinityRippleEntity ripple = new InfinityRippleEntity(ModEntities.INFINITY_RIPPLE.get(), level);
        ripple.setPos(pos.x, pos.y, pos.z);
        ripple.setFacing(normal);
        ripple.setSize(size);
        ripple.setKind((byte) 0);
        level.addFreshEntity(ripple);
    }

    private static void spawnRipple(Player owner, Vec3 pos, Vec3 normal, float size, byte kind) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        // The default of Long.MIN_VALUE / 2 lets now - last stay positive without overflow, so the
        // first ripple always passes. Example: last 100, now 103 gives a gap of 3, so it is
        // skipped.
        Long last = LAST_RIPPLE.getOrDefault(owner.getUUID(), Long.MIN_VALUE / 2);
        if (now - last < RIPPLE_INTERVAL_TICKS) return; // rate limit
        LAST_RIPPLE.put(owner.getUUID(), now);
        InfinityRippleEntity ripple = new InfinityRippleEntity(ModEntities.INFINITY_RIPPLE.get(), level);
        ripple.setPos(pos.x, pos.y, pos.z);
        ripple.setFacing(normal);
        ripple.setSize(size);
        ripple.setKind(kind);
        level.addFreshEntity(ripple);
    }

    /** True if any player currently has Infinity active (cheap pre-check, no allocation). */
    public static boolean anyInfinity() { return !INFINITY_ACTIVE.isEmpty(); }

    private static boolean ignoredByInfinity(Entity entity) {
        // Used by the Zeno queries below. The list covers techniques and orbs, riders, dead
        // entities, domain amplification and Toji's spear dash.
        return entity instanceof BlueEntity
                || entity instanceof ExperienceOrb
                || BlueEntity.isStatic(entity)
                || entity instanceof WorldSlashEntity
                || entity instanceof InfinityRippleEntity
                || entity.isPassenger()
                || !entity.isAlive()
                || DomainAmplification.active(entity)
                || entity instanceof ServerPlayer p && TojiDash.spearActive(p);
    }

    @Nullable
    static Player zenoOwner(Entity entity, double reach) {
        if (ignoredByInfinity(entity)) return null;
        Level level = entity.level();
        Vec3 at = entity.getBoundingBox().getCenter();
        Player best = null;
        double bestDistance = reach * reach;
        for (UUID id : INFINITY_ACTIVE) {
            if (AMPLIFIED_INFINITY.contains(id)) continue; // Its opaque surface is a hard barrier.
            Player owner = level.getPlayerByUUID(id);
            if (owner == null || !owner.isAlive() || owner.isSpectator() || !hasInfinity(owner)
                    || isOwnedBy(entity, owner) || MahoragaAdaptation.fullInfinity(entity)) continue;
            double distance = owner.getBoundingBox().getCenter().distanceToSqr(at);
            if (distance <= bestDistance) {
                best = owner;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Whether the owner's normal Infinity still acts on this entity. */
    static boolean zenoActive(@Nullable Player owner, Entity entity) {
        // Re-checks everything zenoOwner checked for one known owner, including the level match,
        // so an effect can end when any of those conditions changes.
        return owner != null && owner.isAlive() && !owner.isRemoved() && !owner.isSpectator()
                && owner.level() == entity.level() && hasInfinity(owner)
                && !AMPLIFIED_INFINITY.contains(owner.getUUID()) && !ignoredByInfinity(entity)
                && !isOwnedBy(entity, owner) && !MahoragaAdaptation.fullInfinity(entity);
    }

    // Infinity physics ------------------------------------------------------------------------

    /** Pinned ticks against the amplified barrier before a living entity is hurt. */
    private static final int PIN_PATIENCE = 6;
    /**
     * Squared per-tick movement threshold, about 0.055 blocks, used to tell whether something is
     * still pressing into a field.
     */
    private static final double MOVING_SQR = 0.003;

    /** What pressing against the barrier has cost an entity so far this pinning episode. */
    private static final class Contact {
        long lastTouch = Long.MIN_VALUE / 2; // far in the past, so the first touch counts as new
        long lastRipple = Long.MIN_VALUE / 2;
        long lastHurt = Long.MIN_VALUE / 2;
        /**
         * Consecutive ticks of pushing with little progress; repel hurts after PIN_PATIENCE of
         * them.
         */
        int pinnedTicks;
        /**
         * Horizontal speed of the last push; the next tick compares real movement against it.
         */
        double lastPush;
        /**
         * Position at the last repel, used to measure how far the entity actually moved.
         */
        double lastX, lastZ;
    }

    /** Per-entity contact state — weak keys so it dies with the entity instead of leaking. */
    private static final Map<Entity, Contact> CONTACTS = new WeakHashMap<>();
    /**
     * Last position where a player stood outside every normal field. holdPlayerOutside falls back
     * to it when no edge spot fits.
     */
    private static final Map<Entity, Vec3> LAST_OUTSIDE = new WeakHashMap<>();

    public static void applyInfinity(Entity entity) {
        // Even with no field anywhere, InfinityZeno.idle still runs, so effects from a field that
        // just closed can wind down.
        if (INFINITY_ACTIVE.isEmpty()) {
            InfinityZeno.idle(entity); // the hot path must still recover any source that just left a field
            return;
        }
        Level level = entity.level();
        if (level.isClientSide() || !entity.isAlive() || entity.isPassenger()) return;
        // These entities also lose their contact history, so no stale pinning or ripple timing
        // carries over afterwards.
        if (DomainAmplification.active(entity)
                || entity instanceof ServerPlayer toji && TojiDash.spearActive(toji)) {
            CONTACTS.remove(entity);
            LAST_OUTSIDE.remove(entity);
            InfinityZeno.forget(entity);
            return; // domain amplification and Toji's spear pass through the field
        }
        // Blue spheres, orbs and slash techniques are left untouched by the field.
        if (entity instanceof BlueEntity
                || entity instanceof ExperienceOrb
                || BlueEntity.isStatic(entity)
                || entity instanceof WorldSlashEntity
                || entity instanceof SlashEntity
                || entity instanceof SlashGridEntity) return;
        // Players are never frozen here. Non-spectating server players are pushed to the field
        // edge instead, and all other players are left alone.
        if (entity instanceof Player player) {
            if (player instanceof ServerPlayer target && !target.isSpectator()) holdPlayerOutside(target);
            return;
        }

        Vec3 entityCenter = entity.getBoundingBox().getCenter();
        // The first owner whose field acts on the entity wins, and the loop returns.
        for (UUID id : INFINITY_ACTIVE) {
            Player owner = level.getPlayerByUUID(id);
            if (owner == null || !owner.isAlive() || owner.isSpectator() || !hasInfinity(owner)
                    || isOwnedBy(entity, owner) || MahoragaAdaptation.fullInfinity(entity)) continue;

            boolean amplified = AMPLIFIED_INFINITY.contains(id);
            double radius = amplified ? AMPLIFIED_INFINITY_RADIUS : INFINITY_RADIUS;
            AABB ownerBox = owner.getBoundingBox();
            Vec3 ownerCenter = ownerBox.getCenter();
            // Living entities near a normal field get InfinityZeno.mobPost instead of the radius
            // freeze. Example: owner 4 blocks from a 0.6-wide mob moving at 0.2 gives reach 3.7,
            // which is above 3.45, so this owner is skipped.
            if (!amplified && entity instanceof LivingEntity living) {
                double reach = ownerCenter.distanceTo(entityCenter) - entity.getBbWidth() * 0.5;
                if (reach > 3.25 + entity.getDeltaMovement().length()) continue;
                InfinityZeno.mobPost(owner, living);
                return;
            }
            // Zeno objects get a wider 5.4-block reach, widened by their speed.
            if (!amplified && InfinityZeno.object(entity)) {
                if (ownerCenter.distanceTo(entityCenter) > 5.4 + entity.getDeltaMovement().length())
                    continue;
                InfinityZeno.objectPost(owner, entity);
                return;
            }
            // Touching the owner's box grown by 0.15 also counts, so large entities are caught
            // even when their centre lies outside the radius.
            if (ownerCenter.distanceToSqr(entityCenter) <= radius * radius
                    || entity.getBoundingBox().intersects(ownerBox.inflate(0.15))) {
                if (amplified) {
                    InfinityZeno.forget(entity);
                    repel(owner, entity, ownerCenter, entityCenter);
                } else {
                    // Motion is read before freeze clears it. Both the velocity and the step since
                    // the previous tick count.
                    boolean moving = entity.getDeltaMovement().lengthSqr() > MOVING_SQR
                            || entity.position().distanceToSqr(
                                    entity.xo, entity.yo, entity.zo) > MOVING_SQR;
                    freeze(entity);
                    onContact(owner, entity, ownerCenter, entityCenter, moving);
                }
                return;
            }
        }
        InfinityZeno.idle(entity); // outside every field: walking away restores the source
    }

    /**
     * Amplified-Infinity barrier: the whole surface is impenetrable. Anything touching it is
     * pushed back away from the owner and hurt a little if it stays pinned against it — never
     * the freeze of normal Infinity.
     */
    private static void repel(Player owner, Entity entity, Vec3 ownerCenter, Vec3 entityCenter) {
        // Projectiles are sent back at least at speed 0.6. Items get 0.2 to 0.5 and keep any
        // upward motion. Everything else is pushed 0.28 at the edge up to 0.68 at the centre,
        // horizontally unless it has no gravity. Example: at distance 1.25, closeness is 0.5, so
        // the speed is 0.48.
        ServerLevel level = (ServerLevel) entity.level();
        long now = level.getGameTime();
        Vec3 offset = entityCenter.subtract(ownerCenter);
        double dist = offset.length();
        Vec3 dir = dist < 1.0e-4 ? horizontal(owner.getLookAngle()) : offset.scale(1.0 / dist);
        double closeness = 1.0 - Math.min(1.0, dist / AMPLIFIED_INFINITY_RADIUS); // 1 at the centre, 0 at the edge
        Contact state = CONTACTS.computeIfAbsent(entity, e -> new Contact());
        // A touch within the last 2 ticks continues the same episode; a longer gap starts a new
        // one.
        boolean touching = now - state.lastTouch <= 2;
        double moved = Math.sqrt(sq(entity.getX() - state.lastX) + sq(entity.getZ() - state.lastZ));
        // Still pushing after a real impulse but getting nowhere = wedged against ground/walls.
        if (touching && state.lastPush > 0.05 && moved < state.lastPush * 0.35) state.pinnedTicks++;
        else state.pinnedTicks = 0;
        state.lastX = entity.getX(); state.lastZ = entity.getZ();
        Vec3 push;
        if (entity instanceof Projectile) {
            // Projectiles are sent back out along the push direction.
            double speed = Math.max(0.6, entity.getDeltaMovement().length() * 0.8);
            push = dir.scale(speed);
        } else if (entity instanceof net.minecraft.world.entity.item.ItemEntity) {
            double speed = 0.2 + 0.3 * closeness;
            push = new Vec3(dir.x * speed, Math.max(entity.getDeltaMovement().y, dir.y * speed), dir.z * speed);
        } else {
            // Everything else is shoved horizontally; only no-gravity entities are pushed vertically.
            Vec3 flat = horizontal(dist < 1.0e-4 ? owner.getLookAngle() : offset);
            double speed = 0.28 + 0.4 * closeness;
            double vertical = entity.isNoGravity() ? dir.y * speed : entity.getDeltaMovement().y;
            push = new Vec3(flat.x * speed, vertical, flat.z * speed);
            if (entity instanceof net.minecraft.world.entity.Mob mob) mob.getNavigation().stop();
        }
        entity.setDeltaMovement(push);
        // Setting hurtMarked makes the new velocity sync to clients this tick.
        entity.hurtMarked = true; // sync velocity to clients
        entity.resetFallDistance();
        // Only horizontal speed is recorded, matching the horizontal movement measured for
        // pinning.
        state.lastPush = Math.sqrt(push.x * push.x + push.z * push.z);
        boolean firstContact = !touching;
        state.lastTouch = now;
        float width = entity.getBbWidth();
        // Example: at width 0.6 and distance 2.0 the contact point is 1.7, and the ring sits at
        // 1.35; ring placement never goes below 0.55.
        double contactDist = Math.max(0.7, Math.min(AMPLIFIED_INFINITY_RADIUS, dist - width * 0.5));
        // Size grows with width, 0.7 + 0.7 per block clamped to 0.85..1.8, so width 0.6 gives
        // 1.12.
        float rippleSize = (float) Math.max(0.85, Math.min(1.8, 0.7 + width * 0.7));
        // Throttled rings, allowed sooner on first contact.
        boolean arrivedRipple = firstContact && now - state.lastRipple >= 6
                || now - state.lastRipple >= 10;
        // && binds before ||, so a new contact may ring after 6 ticks and an ongoing one every 10.
        // The shared throttle in spawnRipple still applies on top.
        if (arrivedRipple) {
            state.lastRipple = now;
            spawnRipple(owner, ownerCenter.add(dir.scale(Math.max(0.55, contactDist - 0.35))),
                    dir, rippleSize, (byte) 1);
        }
        // Pinned against the barrier: throttled damage.
        if (state.pinnedTicks >= PIN_PATIENCE && entity instanceof LivingEntity living
                && now - state.lastHurt >= 20) {
            state.lastHurt = now;
            // Only living entities are hurt, for 1.0 at most once per 20 ticks, with the owner as
            // both direct and causing entity; the ripple timer resets with each hit.
            living.hurtServer(level, TechniqueDamageSources.technique(owner, owner), 1.0f);
            state.lastRipple = now;
            spawnRipple(owner, ownerCenter.add(dir.scale(Math.max(0.55, contactDist - 0.35))),
                    dir, rippleSize * 1.15f, (byte) 1);
        }
    }

    /**
     * Square of a value, used for the horizontal distance moved in repel.
     */
    private static double sq(double v) { return v * v; }

    /** True for things the owner themselves caused or carries — allowed through the barrier. */
    private static boolean isOwnedBy(Entity entity, Player owner) {
        if (entity == owner.getVehicle()) return true; // their own ride passes seamlessly
        if (entity instanceof net.minecraft.world.entity.projectile.Projectile p && p.getOwner() == owner)
            return true; // their own projectiles
        if (entity instanceof net.minecraft.world.entity.item.ItemEntity i && i.getOwner() == owner)
            return true; // items they threw
        return entity instanceof net.minecraft.world.entity.TamableAnimal tame && tame.isOwnedBy(owner);
    }

    private static void onContact(Player owner, Entity entity, Vec3 ownerCenter, Vec3 entityCenter,
                                  boolean moving) {
        long now = entity.level().getGameTime();
        // The contact record is shared with repel. lastTouch updates even for still entities, so
        // one resting at the field does not keep triggering first-contact rings.
        Contact state = CONTACTS.computeIfAbsent(entity, e -> new Contact());
        boolean firstContact = now - state.lastTouch > 2;
        state.lastTouch = now;
        // Ripples only while the entity is still moving into the barrier.
        if (!moving) return;
        if (firstContact || now - state.lastRipple >= 20) {
            state.lastRipple = now;
            Vec3 offset = entityCenter.subtract(ownerCenter);
            double dist = offset.length();
            Vec3 dir = dist < 1.0e-4 ? owner.getLookAngle() : offset.scale(1.0 / dist);
            float width = entity.getBbWidth();
            // Lie on the barrier surface and center across the entity.
            double contact = Math.max(0.7, Math.min(INFINITY_RADIUS, dist - width * 0.5));
            // Example: width 0.6 gives 0.45 + 0.36 = 0.81, within the 0.6..1.3 bounds.
            float size = (float) Math.max(0.6, Math.min(1.3, 0.45 + width * 0.6));
            spawnRipple(owner, ownerCenter.add(dir.scale(contact)), dir, size);
        }
    }

    /**
     * A player inside an amplified field is pushed by repel. Inside a normal field, the player is
     * teleported to the edge or to the last outside spot, or left in place if neither fits. The
     * outside spot is recorded only when the player is in no field.
     */
    private static void holdPlayerOutside(ServerPlayer target) {
        ServerLevel level = target.level();
        Vec3 center = target.getBoundingBox().getCenter();
        for (UUID id : INFINITY_ACTIVE) {
            if (id.equals(target.getUUID())) continue;
            Player owner = level.getPlayerByUUID(id);
            if (owner == null || !owner.isAlive() || owner.isSpectator() || !hasInfinity(owner)) continue;
            Vec3 ownerCenter = owner.getBoundingBox().getCenter();
            Vec3 offset = center.subtract(ownerCenter);
            if (AMPLIFIED_INFINITY.contains(id)) {
                // 6.25 is AMPLIFIED_INFINITY_RADIUS squared.
                if (offset.lengthSqr() <= 6.25) { // opaque barrier: never planted on its center
                    repel(owner, target, ownerCenter, center);
                    return;
                }
                continue;
            }
            // Players count as inside from 1.45, slightly within INFINITY_RADIUS; findEdge places
            // them at 1.49, just beyond it, so a held player is not caught again right away.
            if (offset.lengthSqr() >= 1.45 * 1.45) continue;
            Vec3 feet = findEdge(target, ownerCenter, offset);
            if (feet == null) { // no free spot at the edge: fall back to the last position outside
                Vec3 last = LAST_OUTSIDE.get(target);
                // If neither spot fits, the player stays put instead of being placed inside
                // blocks.
                if (last == null || !fits(target, last)) return; // honor blocks rather than clipping
                feet = last;
            }
            boolean moving = target.position().distanceToSqr(feet) > MOVING_SQR;
            target.teleportTo(feet.x, feet.y, feet.z);
            target.setDeltaMovement(Vec3.ZERO);
            target.resetFallDistance();
            target.hurtMarked = true;
            // A player held at the barrier ripples, same as any entity.
            onContact(owner, target, ownerCenter, target.getBoundingBox().getCenter(), moving);
            return;
        }
        LAST_OUTSIDE.put(target, target.position());
    }

    private static Vec3 findEdge(ServerPlayer target, Vec3 ownerCenter, Vec3 offset) {
        double half = target.getBbHeight() * 0.5;
        double edge = 1.49;
        // The first try keeps the full 3D direction and centres the player's body on the edge
        // point. The second keeps the current feet height and goes horizontally. null means
        // neither fits.
        Vec3 dir = offset.lengthSqr() < 1.0e-6
                ? horizontal(target.getLookAngle().reverse()) : offset.normalize();
        Vec3 point = ownerCenter.add(dir.scale(edge));
        Vec3 feet = new Vec3(point.x, point.y - half, point.z);
        if (fits(target, feet)) return feet;
        Vec3 flat = horizontal(offset);
        if (flat.lengthSqr() < 1.0e-6) flat = horizontal(target.getLookAngle().reverse());
        point = ownerCenter.add(flat.scale(edge));
        feet = new Vec3(point.x, target.getY(), point.z);
        return fits(target, feet) ? feet : null;
    }

    private static Vec3 horizontal(Vec3 v) {
        Vec3 flat = new Vec3(v.x, 0.0, v.z);
        // Vectors that are vertical or near zero fall back to the +X unit vector, so callers
        // always get a usable direction.
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : flat.normalize();
    }

    private static boolean fits(Entity entity, Vec3 feet) {
        // The entity's current box is moved by the offset from its position to the candidate feet,
        // and that box is checked against the world.
        return entity.level().noCollision(entity, entity.getBoundingBox().move(feet.subtract(entity.position())));
    }

    private static void freeze(Entity entity) {
        if (entity.getDeltaMovement().lengthSqr() > 0.0) {
            entity.setDeltaMovement(Vec3.ZERO);
            entity.hurtMarked = true; // sync the stop to clients
        }
        // Moving back to the previous-tick position undoes whatever movement happened this tick.
        entity.setPos(entity.xo, entity.yo, entity.zo);
        entity.resetFallDistance();
        if (entity instanceof net.minecraft.world.entity.Mob mob) {
            // Navigation keeps steering each tick; stop it and clear the movement inputs.
            mob.getNavigation().stop();
            mob.setZza(0.0f);
            mob.setXxa(0.0f);
            mob.setYya(0.0f);
            mob.setJumping(false);
        }
    }

    /** Which techniques survive each kind of interruption. */
    private enum Interruption {
        FULL(false, false, false, false),
        KEEP_INFINITY(true, false, false, false),
        /**
         * Domain opening keeps Infinity, amplified Blue spheres no longer casting, and Blue Fists;
         * it still stops RCT.
         */
        DOMAIN_OPENING(true, true, false, true),
        /**
         * Amplification keeps RCT and Blue Fists but drops Infinity and every amplified sphere.
         */
        AMPLIFICATION(false, false, true, true);

        final boolean infinity;
        final boolean amplifiedBlue;
        final boolean healing;
        final boolean reinforcement;

        Interruption(boolean infinity, boolean amplifiedBlue, boolean healing, boolean reinforcement) {
            this.infinity = infinity;
            this.amplifiedBlue = amplifiedBlue;
            this.healing = healing;
            this.reinforcement = reinforcement;
        }
    }

    /**
     * Cancels a player's active techniques: Blood Beam, Slash Storm, the controlled normal Blue,
     * Infinity, amplified Blue and its cast slow, a held Red, a charging Purple, RCT and Blue
     * Fists. When stunned, also stops whatever item use is in progress.
     */
    public static void interruptTechniques(ServerPlayer player, boolean stunned) {
        interruptTechniques(player, stunned, Interruption.FULL);
    }

    /** Domain opening keeps Infinity, Blue Fists and an already released amplified Blue. */
    public static void interruptForDomainOpening(ServerPlayer player) {
        interruptTechniques(player, false, Interruption.DOMAIN_OPENING);
    }

    /** Domain amplification cancels techniques except RCT and Blue Fists, plus pending casts. */
    public static void interruptForAmplification(ServerPlayer player) {
        // Pending casts are searched within 64 blocks of the player; a Rika beam is discarded
        // whatever its state.
        interruptTechniques(player, false, Interruption.AMPLIFICATION);
        JogoAbilities.clear(player);
        ShadowStorage.close(player);
        // Discard casts still in progress.
        for (Entity e : player.level().getEntities(player, player.getBoundingBox().inflate(64),
                e -> e instanceof FugaEntity fuga && fuga.ownerEntityId() == player.getId()
                        && fuga.isCasting()
                || e instanceof WorldSlashEntity slash && slash.ownerId() == player.getId()
                        && slash.casting()
                || e instanceof RikaLoveBeamEntity beam && beam.ownerId() == player.getId())) {
            e.discard();
        }
    }

    /**
     * A boolean form for callers: true keeps Infinity, false interrupts everything.
     */
    public static void interruptTechniques(ServerPlayer player, boolean stunned, boolean keepInfinity) {
        interruptTechniques(player, stunned, keepInfinity ? Interruption.KEEP_INFINITY : Interruption.FULL);
    }

    private static void interruptTechniques(ServerPlayer player, boolean stunned, Interruption keep) {
        // Steps that run for every mode: the normal Blue is released, the hold flag cleared, the
        // mapped Red discarded, a charging Purple discarded, and both slows removed.
        BloodBeam.stop(player);
        SlashStorm.stop(player);
        UUID id = player.getUUID();
        stopNormalBlue(id);
        // Infinity never survives while the player is burnt out, even when the mode would keep it.
        if (!keep.infinity || DomainManager.burnout(player) > 0) {
            INFINITY_ACTIVE.remove(id);
            AMPLIFIED_INFINITY.remove(id);
        }
        HOLDING_AMPLIFIED.remove(id);
        RedEntity red = HELD_RED.remove(id);
        // A Red still in the map is discarded whether it is held or already flying.
        if (red != null && red.isAlive()) red.discard();
        PurpleEntity purple = HELD_PURPLE.remove(id);
        if (purple != null && purple.isAlive() && purple.isCasting()) purple.discard();
        setPurpleSlowed(player, false);
        setSlowed(player, false);
        if (!keep.healing) stopRct(player);
        if (!keep.reinforcement) BlueFists.setActive(player, false);
        // Spheres owned by the player within 64 blocks are discarded; when the mode keeps
        // amplified Blue, only those still casting go.
        for (AmplifiedBlueEntity blue : player.level().getEntitiesOfClass(AmplifiedBlueEntity.class,
                player.getBoundingBox().inflate(64.0),
                e -> id.equals(e.getOwnerId())
                        && (!keep.amplifiedBlue || e.isCasting()))) blue.discard();
        if (stunned) player.stopUsingItem(); // instantly overwrites any in-progress item use
    }

    /** Discards this player's casts still charging: Fuga, Slash, Slash Grid and World Slash. */
    public static void cancelCastEntities(ServerPlayer p) {
        // This search uses a 16-block radius, smaller than the 64 blocks used for interruptions.
        for (Entity cast : p.level().getEntities(p, p.getBoundingBox().inflate(16.0),
                e -> e instanceof FugaEntity f && f.ownerEntityId() == p.getId() && f.isCasting()
                        || e instanceof SlashEntity s && s.ownerId() == p.getId() && s.casting()
                        || e instanceof SlashGridEntity g && g.ownerId() == p.getId() && g.casting()
                        || e instanceof WorldSlashEntity w
                                && w.ownerId() == p.getId() && w.casting())) cast.discard();
        // The Fuga slow is refreshed afterwards so it does not outlast the discarded casts.
        FugaAbility.updateCastSlow(p);
    }

    /** Fully removes a player's technique state (toggles, held spheres, pending triggers). */
    public static void clear(UUID playerId) {
        BloodBeam.clear(playerId);
        SlashStorm.clear(playerId);
        stopNormalBlue(playerId);
        AutoRct.clear(playerId);
        CombatBlock.clear(playerId);
        QuickDomainBoost.clear(playerId);
        BodyReinforcement.clear(playerId);
        DomainAmplification.clear(playerId);
        INFINITY_ACTIVE.remove(playerId);
        AMPLIFIED_INFINITY.remove(playerId);
        HOLDING_AMPLIFIED.remove(playerId);
        HELD_RED.remove(playerId);
        RED_READY_AT.remove(playerId);
        HELD_PURPLE.remove(playerId);
        PURPLE_READY_AT.remove(playerId);
        RCT_ACTIVE.remove(playerId);
        RCT_RECOVERY_TICKS.remove(playerId);
        BLUE_READY_AT.remove(playerId);
        CursedEnergy.clear(playerId);
        FOLLOW_DISTANCE.remove(playerId);
        LAST_RIPPLE.remove(playerId);
        BlueFists.clear(playerId);
        CombatMode.clear(playerId);
        BlackFlash.clear(playerId);
    }

    /** Clears the technique state of every player. */
    public static void clearAll() {
        BloodBeam.clearAll();
        CONTROLLED_BLUE.clear();
        AutoRct.clearAll();
        CombatBlock.clearAll();
        QuickDomainBoost.clearAll();
        BodyReinforcement.clearAll();
        DomainAmplification.clearAll();
        BlackFlash.clearAll();
        INFINITY_ACTIVE.clear();
        AMPLIFIED_INFINITY.clear();
        HELD_RED.clear();
        RED_READY_AT.clear();
        HELD_PURPLE.clear();
        PURPLE_READY_AT.clear();
        RCT_ACTIVE.clear();
        RCT_RECOVERY_TICKS.clear();
        HOLDING_AMPLIFIED.clear();
        CursedEnergy.clearAll();
        BLUE_READY_AT.clear();
        FOLLOW_DISTANCE.clear();
        LAST_RIPPLE.clear();
        CONTACTS.clear();
        LAST_OUTSIDE.clear();
        BlueFists.clearAll();
        CombatMode.clearAll();
    }
}
