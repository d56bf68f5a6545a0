package com.valmetra.ability;

import com.valmetra.entity.RedEntity;
import com.valmetra.entity.ShrineEntity;
import com.valmetra.entity.SlashEntity;
import com.valmetra.entity.SlashGridEntity;
import com.valmetra.entity.WorldSlashEntity;
import com.valmetra.network.CombatImpactPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Picks a hit effect kind for damage dealt by techniques and reinforced fists
 *  and sends it to the clients tracking the target. */
@EventBusSubscriber(modid = "valmetra")
public final class CombatTrauma {

    /**
     * Maps a mob's UUID to the cut payload of the hit that left it dying, so the death event,
     * which the game posts after the damage event, can send the second payload.
     */
    private static final Map<UUID, CombatImpactPayload> DEAD = new HashMap<>();

    public static boolean sparks(LivingEntity entity) {
        return entity.getType() == EntityTypes.IRON_GOLEM || entity.getType() == EntityTypes.SNOW_GOLEM;
    }

    /**
     * Kinds 0, 1, 2 and 6 are the slash kinds that qualify for the second, death-marked payload.
     */
    public static boolean cut(int kind) { return kind == 0 || kind == 1 || kind == 2 || kind == 6; }

    @SubscribeEvent
    public static void hit(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        // Client-side damage, zero damage, shrines and armor stands never produce an effect.
        if (!(target.level() instanceof ServerLevel level) || event.getInflictedDamage() <= 0.0F
                || target instanceof ShrineEntity || target.getType() == EntityTypes.ARMOR_STAND) {
            return;
        }
        DamageSource source = event.getSource();
        Entity direct = source.getDirectEntity();
        Entity attacker = source.getEntity();
        int kind = -1;
        Vec3 axis = new Vec3(0, 1, 0);

        // The first matching branch wins: slash entities come before damage types, and spear
        // sparks before reinforced fists.
        if (direct instanceof SlashEntity slash) {
            kind = 0; axis = slash.direction().cross(slash.bladeAxis());
        } else if (direct instanceof SlashGridEntity grid) {
            kind = 1; axis = grid.right();
        } else if (direct instanceof WorldSlashEntity slash) {
            kind = 0; axis = slash.direction().cross(slash.bladeAxis());
        } else if (source.is(TechniqueDamageSources.SHRINE)
                || source.is(TechniqueDamageSources.SLASH_STORM)) {
            // A Shrine hit is kind 6 when a Sukuna player caused it and 2 otherwise; Slash Storm
            // is always 0.
            kind = source.is(TechniqueDamageSources.SHRINE)
                    ? (attacker instanceof Player player
                    && AbilityManager.isSukuna(player) ? 6 : 2) : 0;
            // Each random component lies in [-0.5, 0.5); a near-zero result falls back to straight
            // up below.
            axis = new Vec3(level.getRandom().nextDouble() - 0.5,
                    level.getRandom().nextDouble() - 0.5, level.getRandom().nextDouble() - 0.5);
        } else if (direct instanceof RedEntity) {
            kind = 3;
        } else if (sparks(target) && InvertedSpearCombat.toolHit(source)) {
            kind = 5;
        } else if (attacker instanceof ServerPlayer player && direct == player
                && player.getMainHandItem().isEmpty() && (BodyReinforcement.active(player)
                || BlueFists.reinforces(player)) && level.getRandom().nextFloat() < 0.32f) {
            kind = 4;
        }
        // A hit with no effect still consumes any recorded cut, so a stale entry cannot pair
        // with a later death.
        if (kind < 0) { DEAD.remove(target.getUUID()); return; }

        Vec3 outward = attacker == null ? new Vec3(0, 0.2, 1)
                : attacker.position().subtract(target.position()).normalize();
        // An attacker standing on the target's position gives a zero direction, which is replaced
        // with a fixed one.
        if (outward.lengthSqr() < 0.001) outward = new Vec3(0, 0.2, 1);
        if (axis.lengthSqr() < 0.001) axis = new Vec3(0, 1, 0);
        // Kind 4 lands near the head; every other kind at the centre of the box.
        Vec3 at = kind == 4 ? target.position().add(0, target.getEyeHeight() * 0.96, 0)
                : target.getBoundingBox().getCenter();
        if (direct instanceof SlashEntity || direct instanceof WorldSlashEntity) {
            Vec3 normal = axis.normalize();
            // Removes the part of the offset from the slash that runs along the blade normal, so
            // the point lies in the slash's plane.
            at = at.subtract(normal.scale(at.subtract(direct.position()).dot(normal)));
        }
        CombatImpactPayload payload = new CombatImpactPayload(target.getId(), kind, at, outward,
                axis.normalize(), level.getRandom().nextInt(), sparks(target), false);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target, payload);
        // Only a cut that leaves a mob dying is kept for its death event, right after this one.
        if (cut(kind) && target instanceof Mob && target.isDeadOrDying()) DEAD.put(target.getUUID(), payload);
        else DEAD.remove(target.getUUID());
    }

    /** Sends the second payload when a recorded cut killed the mob. Non-mobs never enter the map. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // Lowest priority, so this listener runs after the others and not for a cancelled death.
        LivingEntity target = event.getEntity();
        CombatImpactPayload payload = DEAD.remove(target.getUUID());
        // It goes to trackers but not to the target.
        if (payload != null && target.level() instanceof ServerLevel) {
            PacketDistributor.sendToPlayersTrackingEntity(target, new CombatImpactPayload(
                    payload.target(), payload.kind(), payload.position(), payload.outward(),
                    payload.axis(), payload.seed(), payload.sparks(), true));
        }
    }

    /**
     * Cleared on stop so that no entries carry over into a later server.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { DEAD.clear(); }

    private CombatTrauma() {}
}
