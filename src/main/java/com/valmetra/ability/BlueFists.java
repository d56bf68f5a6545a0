/*
 * Runs a server-side fist stance for each player. toggle checks power, technique progression and
 * domain rules, then calls setActive, which records the player's UUID, applies attribute modifiers
 * and tells the player and nearby clients. tick reapplies the modifiers every tick to match the
 * held item and energy. An attack goes through prepareAttack, which stores a pending contact keyed
 * to the target id and the game tick. onDamaged later matches that contact, spends energy and
 * starts the cooldown; for bare-handed Blue users it also pulls the target, adds effects, spawns
 * an orb and plays sounds.
 */
package com.valmetra.ability;

import com.valmetra.ValmeTra;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedAuraPalette;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.entity.FistBlueEntity;
import com.valmetra.entity.ModEntities;
import com.valmetra.network.FistStatePayload;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.sound.ModSounds;
import com.valmetra.yuta.YutaCopy;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Fist stance: active state, pending contact, cooldown, attributes and the empty-hand Blue pull. */
public final class BlueFists {
    public static final Identifier REACH_ID = ValmeTra.id("blue_fist_reach");
    public static final Identifier DAMAGE_ID = ValmeTra.id("blue_fist_damage");
    public static final Identifier SPEED_ID = ValmeTra.id("blue_fist_speed");
    /**
     * Minimum number of ticks between paid fist hits; updateModifiers also uses it to derive the
     * attack-speed bonus.
     */
    public static final int COOLDOWN_TICKS = 8;
    private static final AttributeModifier SPEED = new AttributeModifier(
            SPEED_ID, -1.5D, AttributeModifier.Operation.ADD_VALUE);
    /**
     * ADD_MULTIPLIED_BASE adds 10% of the base interaction range, so a base of 3.0 becomes 3.3.
     */
    private static final AttributeModifier REACH = new AttributeModifier(
            REACH_ID, 0.1D, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    /**
     * A flat +3 attack damage, applied only while the player can pay the fist cost.
     */
    private static final AttributeModifier DAMAGE = new AttributeModifier(
            DAMAGE_ID, 3.0D, AttributeModifier.Operation.ADD_VALUE);
    public static final int SLOW_TICKS = 20;
    public static final int NAUSEA_TICKS = 4;
    /**
     * UUIDs of players whose stance is on; isActive and every entry point read this set.
     */
    private static final Set<UUID> ACTIVE = ConcurrentHashMap.newKeySet();
    /**
     * Maps a player's UUID to {target entity id, game tick}, written by prepareAttack and consumed
     * once by onDamaged.
     */
    private static final Map<UUID, long[]> PENDING = new ConcurrentHashMap<>();
    /**
     * Game tick of each player's last paid hit; recharged measures the cooldown from it.
     */
    private static final Map<UUID, Long> LAST_TECHNIQUE = new ConcurrentHashMap<>();

    /**
     * With no entry, recharged treats the player as never having hit, so the next attack skips the
     * cooldown.
     */
    public static void resetCooldown(ServerPlayer player) { LAST_TECHNIQUE.remove(player.getUUID()); }
    /**
     * Earliest game tick at which the stance voice line may play again for each player.
     */
    private static final Map<UUID, Long> VOICE_READY = new ConcurrentHashMap<>();
    /**
     * Weak keys let pulled entities be collected once nothing else holds them; each value is the
     * tick of the pull.
     */
    private static final Map<Entity, Long> PULLED = new WeakHashMap<>();

    private BlueFists() { }

    /**
     * Turning the stance off never needs a check, but turning it on must pass every gate below in
     * order.
     */
    public static void toggle(ServerPlayer player) {
        if (isActive(player)) {
            setActive(player, false);
            player.sendOverlayMessage(Component.translatable("message.valmetra.fists.off")); return;
        }
        if (player.isSpectator() || !player.isAlive()) return;
        if (!AbilityManager.hasPower(player)) {
            player.sendOverlayMessage(Component.translatable("message.valmetra.no_power")); return;
        }
        // The first matching character wins, and Jogo shares Mahito's technique; unlike
        // energyTechnique, Yuta is gated on YUTA_REINFORCEMENT here even with Blue copied.
        Technique fistEnergy = AbilityManager.isChoso(player) ? Technique.BLOOD_REINFORCEMENT
                : AbilityManager.isDabura(player) ? Technique.DABURA_REINFORCEMENT
                : AbilityManager.isUraume(player) ? Technique.ICE_REINFORCEMENT
                : AbilityManager.isGeto(player) ? Technique.GETO_REINFORCEMENT
                : AbilityManager.isTodo(player) ? Technique.TODO_REINFORCEMENT
                : AbilityManager.isJogo(player) || AbilityManager.isMahito(player) ? Technique.MAHITO_REINFORCEMENT
                : AbilityManager.isMegumi(player) ? Technique.MEGUMI_REINFORCEMENT
                : AbilityManager.isYuta(player) ? Technique.YUTA_REINFORCEMENT : Technique.BLUE_FISTS;
        if (!Progression.require(player, fistEnergy)) return;
        if (!DomainManager.allowModeToggle(player)) return;
        setActive(player, true);
        // Message arguments are the adjusted fist cost, the damage reduction as a percent (a
        // multiplier of 0.75 shows 25), and the adjusted cost of 8 energy.
        player.sendOverlayMessage(Component.translatable("message.valmetra.fists.on",
                String.valueOf(CursedEnergy.cost(player, CursedEnergy.FIST_COST, energyTechnique(player))),
                Math.round((1f - BodyReinforcement.blueDamageMultiplier(player)) * 100f),
                String.valueOf(CursedEnergy.cost(player, 8f, energyTechnique(player)))));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.06f, 1.25f);
        long gameTime = player.level().getGameTime();
        // Characters with their own reinforcement never play the Blue voice line.
        boolean voiceIsReserved = AbilityManager.isChoso(player) || AbilityManager.isDabura(player)
                || AbilityManager.isUraume(player) || AbilityManager.isGeto(player)
                || AbilityManager.isTodo(player) || AbilityManager.isMegumi(player)
                || AbilityManager.isYuta(player) || AbilityManager.isJogo(player) || AbilityManager.isMahito(player);
        // The Long.MIN_VALUE default lets the first toggle speak; after playing at tick 1000 it
        // stays silent until tick 1060.
        if (!voiceIsReserved && gameTime >= VOICE_READY.getOrDefault(player.getUUID(), Long.MIN_VALUE)) {
            VOICE_READY.put(player.getUUID(), gameTime + 60L);
            player.level().playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                    ModSounds.BLUE_FISTS_VOICE.get(), SoundSource.PLAYERS, 1f, 1f);
        }
    }

    /**
     * Set add/remove report whether membership changed, so clients are told only on a real
     * transition, while the modifiers are always refreshed.
     */
    public static void setActive(ServerPlayer player, boolean active) {
        boolean changed = active ? ACTIVE.add(player.getUUID()) : ACTIVE.remove(player.getUUID());
        updateModifiers(player, active, active && CursedEnergy.hasEnough(player, CursedEnergy.FIST_COST, energyTechnique(player)));
        if (changed) broadcast(player, active);
    }

    /** Technique whose energy the fist stance spends for this player. */
    public static Technique energyTechnique(ServerPlayer player) {
        return AbilityManager.isChoso(player) ? Technique.BLOOD_REINFORCEMENT
                : AbilityManager.isDabura(player) ? Technique.DABURA_REINFORCEMENT
                : AbilityManager.isUraume(player) ? Technique.ICE_REINFORCEMENT
                : AbilityManager.isGeto(player) ? Technique.GETO_REINFORCEMENT
                : AbilityManager.isTodo(player) ? Technique.TODO_REINFORCEMENT
                : AbilityManager.isJogo(player) || AbilityManager.isMahito(player) ? Technique.MAHITO_REINFORCEMENT
                : AbilityManager.isMegumi(player) ? Technique.MEGUMI_REINFORCEMENT
                : AbilityManager.isYuta(player) && !YutaCopy.armed(player, Technique.BLUE_FISTS)
                ? Technique.YUTA_REINFORCEMENT : Technique.BLUE_FISTS;
    }

    public static boolean isActive(Player player) { return !ACTIVE.isEmpty() && ACTIVE.contains(player.getUUID()); }
    /**
     * True only for an active, living, non-spectating player who has Gojo power or one of the
     * listed characters.
     */
    public static boolean reinforces(ServerPlayer player) {
        return isActive(player) && (AbilityManager.hasGojoPower(player) || AbilityManager.isChoso(player)
                || AbilityManager.isDabura(player) || AbilityManager.isUraume(player)
                || AbilityManager.isGeto(player) || AbilityManager.isTodo(player)
                || AbilityManager.isYuta(player) || AbilityManager.isMegumi(player)
                || AbilityManager.isJogo(player) || AbilityManager.isMahito(player)) && player.isAlive() && !player.isSpectator();
    }

    /**
     * Inactive players have any leftover modifiers stripped every tick; an active player who has
     * lost power, died or is spectating is switched off.
     */
    public static void tick(ServerPlayer player) {
        if (!isActive(player)) { updateModifiers(player, false, false); return; }
        if (!AbilityManager.hasPower(player) || !player.isAlive() || player.isSpectator()) {
            setActive(player, false); return;
        }
        updateModifiers(player, true, CursedEnergy.hasEnough(player, CursedEnergy.FIST_COST, energyTechnique(player)));
        // Resends the state once every 20 player ticks, so a client that missed the change
        // receives it within that interval.
        if (player.tickCount % 20 == 0) broadcast(player, true);
    }

    /**
     * Reach and speed apply only bare-handed; damage also applies with an InvertedSpearCombat
     * tool, but only when energy is sufficient.
     */
    private static void updateModifiers(ServerPlayer player, boolean active, boolean enoughEnergy) {
        var weaponSnapshot = player.getMainHandItem();
        boolean empty = weaponSnapshot.isEmpty();
        setModifier(player, Attributes.ENTITY_INTERACTION_RANGE, REACH, active && empty);
        // Vanilla player attack speed is 4, so adding 20/8 − 4 = −1.5 leaves 2.5 attacks per
        // second, one per 8 ticks; with Six Eyes, 20/7.2 − 4 ≈ −1.22.
        setModifier(player, Attributes.ATTACK_SPEED, new AttributeModifier(SPEED_ID, 20.0D
                / ((double) COOLDOWN_TICKS * (SixEyes.active(player) ? 0.9D : 1.0D)) - 4.0D, AttributeModifier.Operation.ADD_VALUE),
                active && empty);
        setModifier(player, Attributes.ATTACK_DAMAGE, DAMAGE,
                active && (empty || InvertedSpearCombat.tool(weaponSnapshot)) && enoughEnergy);
    }

    /**
     * Replaces the modifier when it is missing or differs, for example when the Six Eyes speed
     * value changes; the old one is removed first so the add never meets an existing id.
     */
    private static void setModifier(ServerPlayer player, Holder<Attribute> attribute,
                                    AttributeModifier modifier, boolean wanted) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        boolean has = instance.hasModifier(modifier.id());
        if (wanted && (!has || !modifier.equals(instance.getModifier(modifier.id())))) {
            instance.removeModifier(modifier.id()); instance.addTransientModifier(modifier);
        } else if (!wanted && has) instance.removeModifier(modifier.id());
    }

    /**
     * Sends the entity id, active flag and tint to the player and everyone tracking them.
     */
    private static void broadcast(ServerPlayer player, boolean active) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new FistStatePayload(
                        player.getId(), active, energyTint(player)));
    }

    /** Aura tint sent to clients; characters without their own fist tint fall back to Blue. */
    public static int energyTint(ServerPlayer player) {
        return switch (CursedAuraPalette.player(AbilityManager.character(player))) {
            case CHOSO -> CursedAuraPalette.CHOSO.rgb;
            case YUTA -> CursedAuraPalette.YUTA.rgb;
            case MAHITO -> CursedAuraPalette.MAHITO.rgb;
            default -> CursedAuraPalette.BLUE.rgb;
        };
    }

    /**
     * Needs both the elapsed cooldown, with one tick of slack, and an attack charge of at least
     * 0.85 unless fullyCharged; if SixEyes.cooldown gives 8 and the last hit was at tick 100, tick
     * 107 passes.
     */
    private static boolean recharged(ServerPlayer player, boolean fullyCharged) {
        Long last = LAST_TECHNIQUE.get(player.getUUID());
        long gameTime = player.level().getGameTime();
        return (last == null || gameTime - last >= SixEyes.cooldown(player, COOLDOWN_TICKS) - 1)
                && (fullyCharged || player.getAttackStrengthScale(0.5f) >= 0.85f);
    }

    public static void onAttack(ServerPlayer player, Entity target) { prepareAttack(player, target, false); }

    /**
     * Only a living target hit bare-handed or with an InvertedSpearCombat tool leads to a pending
     * contact; every other path just refreshes the modifiers.
     */
    static void prepareAttack(ServerPlayer player, Entity target, boolean fullyCharged) {
        if (!isActive(player)) return;
        boolean enoughEnergy = CursedEnergy.hasEnough(player, CursedEnergy.FIST_COST, energyTechnique(player));
        var held = player.getMainHandItem();
        // && binds tighter than ||, so this reads as (holding a non-tool item) or (target not
        // living).
        if (!held.isEmpty() && !InvertedSpearCombat.tool(held) || !(target instanceof LivingEntity)) {
            updateModifiers(player, true, enoughEnergy);
            return;
        }
        // During cooldown the hand and held weapon cannot become stronger than their base attack.
        if (!recharged(player, fullyCharged)) { updateModifiers(player, true, false); return; }
        updateModifiers(player, true, enoughEnergy);
        // Without energy, the warning shows current energy cut to an int, and no contact is
        // stored, so onDamaged will charge nothing.
        if (!enoughEnergy) {
            player.sendOverlayMessage(Component.translatable("message.valmetra.energy.not_enough",
                    String.valueOf(5), String.valueOf((int) CursedEnergy.get(player))));
            return;
        }
        // The tick is stored so the contact only counts for damage landing in that same game tick.
        PENDING.put(player.getUUID(), new long[]{target.getId(), player.level().getGameTime()});
    }

    /**
     * Matches only melee damage from the player itself, on the recorded target, in the recorded
     * tick.
     */
    private static boolean pendingContact(ServerPlayer player, LivingEntity target, DamageSource source) {
        long[] hit = PENDING.get(player.getUUID());
        return source.getDirectEntity() == player && hit != null && hit[0] == target.getId()
                && hit[1] == player.level().getGameTime();
    }

    /** True when this damage is the pending empty-hand Blue hit. */
    static boolean blueContact(LivingEntity target, DamageSource source) {
        // Needs an empty hand and either Gojo power or a Yuta with Blue armed; unlike onDamaged,
        // this does not consume the pending record.
        return source.getEntity() instanceof ServerPlayer player
                && player.getMainHandItem().isEmpty()
                && (AbilityManager.hasGojoPower(player) || AbilityManager.isYuta(player)
                        && YutaCopy.armed(player, Technique.BLUE_FISTS))
                && pendingContact(player, target, source);
    }

    /** Cooldown and energy are consumed only after a hit that dealt damage. */
    public static void onDamaged(LivingEntity target, DamageSource source, float inflicted) {
        // The matched record is removed even if nothing is charged, so each contact is used at
        // most once.
        if (!(source.getEntity() instanceof ServerPlayer player) || !pendingContact(player, target, source)) return;
        long gameTime = player.level().getGameTime(); PENDING.remove(player.getUUID());
        // Charges only if damage was dealt and the stance, an allowed hand item and enough energy
        // all still hold at the moment of damage.
        if (inflicted <= 0f || !isActive(player)
                || !(player.getMainHandItem().isEmpty() || InvertedSpearCombat.tool(player.getMainHandItem()))
                || !CursedEnergy.hasEnough(player, CursedEnergy.FIST_COST, energyTechnique(player))) return;
        CursedEnergy.drain(player, CursedEnergy.FIST_COST, energyTechnique(player)); CursedEnergy.sync(player);
        LAST_TECHNIQUE.put(player.getUUID(), gameTime);
        // Weapon hits only pay the cost; the Blue pull is bare-handed.
        if (!player.getMainHandItem().isEmpty()) return;
        // Other characters and a Yuta without Blue armed pay the cost but get no pull.
        if (AbilityManager.isChoso(player) || AbilityManager.isDabura(player)
                || AbilityManager.isUraume(player) || AbilityManager.isGeto(player)
                || AbilityManager.isTodo(player) || AbilityManager.isJogo(player) || AbilityManager.isMahito(player)
                || AbilityManager.isMegumi(player) || AbilityManager.isYuta(player)
                        && !YutaCopy.armed(player, Technique.BLUE_FISTS)) return;
        Vec3 impact = impactPoint(player, target);
        pull(player, target, gameTime);
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, SLOW_TICKS, 1, false, false), player);
        target.addEffect(new MobEffectInstance(MobEffects.NAUSEA, NAUSEA_TICKS, 0, false, false), player);
        spawnOrb(player.level(), player, impact);
        player.level().playSound(null, impact.x, impact.y, impact.z, ModSounds.BLUE_FIST_PULL.get(),
                SoundSource.PLAYERS, 0.8F, 0.95F + player.getRandom().nextFloat() * 0.15F);
        player.level().playSound(null, impact.x, impact.y, impact.z, SoundEvents.BREEZE_INHALE,
                SoundSource.PLAYERS, 0.35F, 1.7F + player.getRandom().nextFloat() * 0.2F);
        player.level().playSound(null, impact.x, impact.y, impact.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 0.5F, 1.6F);
    }

    /**
     * True only during the game tick in which the entity was pulled; the empty check skips the
     * lookup when nothing was pulled.
     */
    public static boolean cancelsKnockback(LivingEntity entity) {
        if (PULLED.isEmpty()) return false;
        Long tick = PULLED.get(entity); return tick != null && tick == entity.level().getGameTime();
    }

    /** Pulls the target horizontally toward the player, with a capped speed. */
    private static void pull(ServerPlayer player, LivingEntity target, long gameTime) {
        // Horizontal offset from the target to the player; the vertical offset is ignored.
        double dx = player.getX() - target.getX(), dz = player.getZ() - target.getZ(), distance = Math.sqrt(dx * dx + dz * dz);
        PULLED.put(target, gameTime); // recorded even when too close to move, so hurt knockback is still cancelled
        if (distance < 0.001D) return;
        double resistance = Mth.clamp(target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0D, 1.0D);
        // Speed grows 0.30 per block beyond 1.1: at distance 2.1 it is 0.30, at 1.2 it clamps up
        // to 0.08, and at 4.0 the 0.87 clamps down to 0.60; then it is scaled by 1 − resistance.
        double distanceScale = Math.max(0.0D, distance - 1.1D);
        double horizontal = Mth.clamp(distanceScale * 0.30D, 0.08D, 0.60D) * (1.0D - resistance);
        // Grounded targets get a 0.18 lift, scaled by resistance; airborne targets keep their
        // upward speed but at least 0.04, so a fall turns into a slight rise.
        double vertical = target.onGround() ? 0.18D * (1.0D - resistance)
                : Math.max(target.getDeltaMovement().y, 0.04D);
        target.setDeltaMovement(dx / distance * horizontal, vertical, dz / distance * horizontal);
        // These flags make the server send the new velocity to clients.
        target.hurtMarked = true; target.needsSync = true;
    }

    /**
     * Casts from the eye along the look direction, out to reach + 1, against the target box grown
     * by 0.1; on a miss it uses the box point nearest the eye, then steps 0.12 back toward the
     * player.
     */
    private static Vec3 impactPoint(ServerPlayer player, LivingEntity target) {
        Vec3 eye = player.getEyePosition(), look = player.getViewVector(1f);
        AABB box = target.getBoundingBox().inflate(0.1D);
        Vec3 hit = box.clip(eye, eye.add(look.scale(player.entityInteractionRange() + 1D)))
                .orElseGet(() -> new Vec3(Mth.clamp(eye.x, box.minX, box.maxX),
                        Mth.clamp(eye.y, box.minY, box.maxY), Mth.clamp(eye.z, box.minZ, box.maxZ)));
        return hit.subtract(look.scale(0.12D));
    }

    private static void spawnOrb(ServerLevel level, ServerPlayer player, Vec3 at) {
        FistBlueEntity orb = new FistBlueEntity(ModEntities.FIST_BLUE.get(), level); orb.setOwner(player);
        // Lowered by half its height so the orb is centered on the impact point.
        orb.setPos(at.x, at.y - orb.getBbHeight() * 0.5D, at.z); level.addFreshEntity(orb);
    }

    /**
     * Per-player cleanup; PULLED is keyed by entity and is cleared only by clearAll.
     */
    public static void clear(UUID id) {
        ACTIVE.remove(id); PENDING.remove(id); LAST_TECHNIQUE.remove(id); VOICE_READY.remove(id);
    }
    public static void clearAll() {
        ACTIVE.clear(); PENDING.clear(); PULLED.clear(); LAST_TECHNIQUE.clear(); VOICE_READY.clear();
    }
}
