/*
 * Runs a toggleable empty-handed soul strike for Mahito players, along with a passive halving of
 * ordinary physical damage. toggle puts the player's UUID into the shared in-memory ACTIVE set and
 * syncs the state to clients. attack is the gated strike path: it validates the target, resolves
 * block, damage and cooldown, then sends impact effects. Each player's cooldown deadline lives in
 * the READY attachment, and per-attacker touch counts live on the target's CONTACTS attachment.
 * The tick handler drops players who no longer qualify, and the logout and server-stop handlers
 * empty the set.
 */
package com.valmetra.mahito;

import com.valmetra.ValmeTra;
import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.InvertedSpearCombat;
import com.valmetra.ability.TechniqueActivity;
import com.valmetra.ability.TechniqueCooldowns;
import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.ability.TechniqueHits;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.entity.CursedSpiritEntity;
import com.valmetra.network.SoulImpactPayload;
import com.valmetra.network.SoulStatePayload;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Mahito's Idle Transfiguration: an empty-handed touch that strikes the target's soul. */
@EventBusSubscriber(modid = "valmetra")
public final class IdleTransfiguration {
    private IdleTransfiguration() {}

    /**
     * 160 ticks, which is eight seconds at the standard 20 ticks per second.
     */
    public static final int COOLDOWN = 8 * 20;
    public static final float PLAYER_DAMAGE = 6.0F;
    public static final float ENERGY = 30.0F;
    /**
     * Held only in memory and never saved, so a restart or logout always leaves the technique off.
     */
    private static final Set<UUID> ACTIVE = new HashSet<>();
    /**
     * Uses overworld game time so a stored deadline compares correctly whichever dimension the
     * player is in.
     */
    private static long clock(ServerPlayer player) { return player.level().getServer().overworld().getGameTime(); }
    /**
     * Membership alone is not enough; a stale entry reads as inactive until tick removes it.
     */
    public static boolean active(ServerPlayer player) { return ACTIVE.contains(player.getUUID())
            && AbilityManager.isMahito(player) && player.isAlive() && !player.isSpectator(); }
    /**
     * READY holds an absolute deadline tick, so the remaining time is the deadline minus now,
     * floored at zero. For example, a deadline of 1160 at time 1000 gives 160, and at time 1200
     * gives 0.
     */
    public static int cooldown(ServerPlayer player) { return Math.clamp(player.getData(MahitoData.READY) - clock(player), 0, Integer.MAX_VALUE); }
    /**
     * Any positive game time already exceeds a deadline of 0, so the cooldown reads as zero right
     * away.
     */
    public static void resetCooldown(ServerPlayer player) { player.setData(MahitoData.READY, 0L); }
    private static void sync(ServerPlayer player) {
        // Sends to the player and to everyone tracking them, so nearby clients see the state
        // change too.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new SoulStatePayload(player.getUUID(), active(player)));
    }
    public static void disable(ServerPlayer player) {
        ACTIVE.remove(player.getUUID());
        sync(player);
    }

    public static void toggle(ServerPlayer player) {
        // remove returns true only if the UUID was present, so a second press turns the technique
        // off without any eligibility checks.
        if (ACTIVE.remove(player.getUUID())) {
            sync(player);
            player.sendOverlayMessage(Component.translatable("message.valmetra.soul.disabled"));
            return;
        }
        // Enabling is refused without a message here when any check fails.
        if (!AbilityManager.isMahito(player) || !player.isAlive() || player.isSpectator()
                || !Progression.require(player, Technique.IDLE_TRANSFIGURATION)
                || !DomainManager.allowAction(player, true, Technique.IDLE_TRANSFIGURATION)) return;
        ACTIVE.add(player.getUUID());
        sync(player);
        player.sendOverlayMessage(Component.translatable("message.valmetra.soul.enabled"));
    }

    /**
     * Cursed spirits are recognised by class or by entity-type tag, and attack refuses them as
     * targets.
     */
    public static boolean curse(LivingEntity entity) { return entity instanceof CursedSpiritEntity || entity.getType().builtInRegistryHolder()
            .is(TagKey.create(Registries.ENTITY_TYPE, ValmeTra.id("cursed_spirits"))); }

    /**
     * Clamping each eye coordinate into the box gives the box's nearest point, so reach is
     * measured to the surface rather than the centre.
     */
    private static Vec3 closest(LivingEntity entity, Vec3 eye) {
        AABB b = entity.getBoundingBox();
        return new Vec3(Math.clamp(eye.x, b.minX, b.maxX), Math.clamp(eye.y, b.minY, b.maxY), Math.clamp(eye.z, b.minZ, b.maxZ));
    }

    /** Non-player creature body resistance expressed as repetitions of the attack. */
    public static int requiredTouches(LivingEntity entity) { return entity.getMaxHealth() <= 30.0F ? 1 : 3; }
    /**
     * Keyed by the attacker's UUID string; gives 0 if this player has never touched the entity.
     */
    public static int contacts(ServerPlayer player, LivingEntity entity) {
        return entity.getData(MahitoData.CONTACTS).getOrDefault(player.getUUID().toString(), 0);
    }

    public static boolean attack(ServerPlayer player, Entity rawTarget) {
        // Cheap checks come first: an empty main hand, a living Mob or Player target that is not
        // the caster, and not a cursed spirit.
        if (!active(player) || cooldown(player) > 0 || !player.getMainHandItem().isEmpty()
                || !(rawTarget instanceof LivingEntity target) || !target.isAlive() || target == player
                || !TechniqueHits.target(target, player) || (!(target instanceof Mob) && !(target instanceof Player)) || curse(target)) return false;
        // A charge scale of at least 0.9 demands a nearly full swing.
        if (!Progression.has(player, Technique.IDLE_TRANSFIGURATION)
                || !DomainManager.allowAction(player, true, Technique.IDLE_TRANSFIGURATION)
                || player.getAttackStrengthScale(0.5F) < 0.9F) return false;

        // Compared as squares to avoid a root; a range of 3.0 becomes 3.15, which allows a squared
        // distance of up to 9.9225.
        double reach = player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) + 0.15D;
        if (player.getEyePosition().distanceToSqr(closest(target, player.getEyePosition())) > reach * reach
                || !player.hasLineOfSight(target)) return false;
        if (target instanceof Player otherPlayer && !player.canHarmPlayer(otherPlayer)) return false;
        // Energy is only checked here; it is spent further down, and only after the hit lands.
        if (!CursedEnergy.hasEnough(player, ENERGY)) {
            player.sendOverlayMessage(Component.translatable("message.valmetra.soul.energy")); return false;
        }

        var physical = player.damageSources().playerAttack(player);
        // A blocked strike returns true, so the swing counts as handled, but it costs no energy
        // and starts no cooldown.
        if (target instanceof ServerPlayer victim && AbilityManager.blocksDamage(victim, physical)) {
            AbilityManager.onDamageBlocked(victim, physical);
            return true;
        }
        // The count includes the current touch.
        int count = contacts(player, target) + 1;
        boolean lethal = !(target instanceof Player) && count >= requiredTouches(target);
        // Players always take 6. A mob with 20 max health needs one touch, so the first hit deals
        // max(1000, health*100). A mob with 40 max health at 4 health takes min(6, 2) = 2 until
        // its third touch.
        float damage = target instanceof Player ? PLAYER_DAMAGE
                : lethal ? Math.max(1000.0F, target.getHealth() * 100.0F)
                : Math.min(PLAYER_DAMAGE, Math.max(0.001F, target.getHealth() * 0.5F));
        var source = TechniqueDamageSources.soul(player);
        // If the hurt call reports failure, the swing is consumed with no energy, cooldown or
        // effects.
        if (!target.hurtServer(player.level(), source, damage)) return true;
        CursedEnergy.tryConsume(player, ENERGY); CursedEnergy.sync(player);
        player.setData(MahitoData.READY, clock(player) + COOLDOWN);
        player.resetAttackStrengthTicker();
        TechniqueActivity.pulse(player, Technique.IDLE_TRANSFIGURATION);
        TechniqueCooldowns.used(player, Technique.IDLE_TRANSFIGURATION);
        TechniqueCooldowns.sync(player);
        // Only non-lethal hits on mobs are recorded; players never accumulate touches.
        if (target instanceof Mob && !lethal) {
            // The stored map is immutable (Map.copyOf), so a mutable copy is edited and then
            // stored again.
            var contacts = new LinkedHashMap<>(target.getData(MahitoData.CONTACTS));
            // Caps tracking at 8 attackers by evicting the first key in iteration order when a new
            // attacker arrives.
            if (contacts.size() >= 8 && !contacts.containsKey(player.getUUID().toString()))
                contacts.remove(contacts.keySet().iterator().next());
            // Capped at 3 to stay inside the codec's 0..3 range.
            contacts.put(player.getUUID().toString(), Math.min(3, count));
            target.setData(MahitoData.CONTACTS, Map.copyOf(contacts));
        }
        Vec3 direction = target.getBoundingBox().getCenter().subtract(player.getEyePosition()).normalize();
        // Steps back from the box centre toward the caster by 0.45 of the width to approximate the
        // point struck on the surface.
        Vec3 point = target.getBoundingBox().getCenter().subtract(direction.scale(target.getBbWidth() * 0.45D));
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target, new SoulImpactPayload(player.getId(),
                target.getId(), point, direction, target instanceof Mob && !target.isAlive(), player.getRandom().nextInt()));
        player.level().playSound(null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 0.65F, 0.65F);
        return true;
    }

    /**
     * Counts as ordinary only when a living attacker holds no InvertedSpearCombat tool and is a
     * Mob or Player. A powered player who is not Toji is excluded. The damage type must be melee,
     * arrow, trident or sting.
     */
    public static boolean ordinary(DamageSource source) {
        Entity entity = source.getEntity();
        if (!(entity instanceof LivingEntity living) || InvertedSpearCombat.tool(living.getMainHandItem())) return false;
        if (entity instanceof Player owner && (AbilityManager.hasPower(owner) && !AbilityManager.isToji(owner))) return false;
        return (entity instanceof Mob || entity instanceof Player) && (source.is(DamageTypes.MOB_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO) || source.is(DamageTypes.PLAYER_ATTACK)
                || source.is(DamageTypes.ARROW) || source.is(DamageTypes.TRIDENT) || source.is(DamageTypes.STING));
    }

    /** Soul protection halves ordinary physical damage taken by Mahito. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void resist(LivingDamageEvent.Pre event) {
        // LOW priority makes this run after higher-priority handlers, so it halves whatever value
        // they have already set.
        if (event.getEntity() instanceof ServerPlayer player && AbilityManager.isMahito(player)
                && Progression.has(player, Technique.SOUL_PROTECTION) && ordinary(event.getSource()))
            event.setNewDamage(event.getNewDamage() * 0.5F);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Players who are not in the set are skipped entirely, so the checks cost nothing for
        // anyone else.
        if (!(event.getEntity() instanceof ServerPlayer player) || !ACTIVE.contains(player.getUUID())) return;
        if (!active(player) || !Progression.has(player, Technique.IDLE_TRANSFIGURATION)) disable(player);
        else if (player.tickCount % 20 == 0) sync(player);
    }

    /**
     * The player must toggle again after rejoining, because the set is in memory only.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { ACTIVE.remove(event.getEntity().getUUID()); }
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { ACTIVE.clear(); }
}
