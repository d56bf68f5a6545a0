package com.valmetra.ability;

import com.valmetra.entity.MahoragaEntity;
import com.valmetra.network.PunchImpactPayload;

import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server side handling of close combat hits: the contact point, which hits
 *  qualify, and the punch impact packets sent to trackers. */
public final class CombatImpact {

    /**
     * Qualifies only a positive-damage, bare-handed melee hit made directly by a player in the
     * stance, and not one that BlackFlash reports as pending. The pattern binding guarantees that
     * source.getEntity() is a ServerPlayer whenever this returns true.
     */
    public static boolean eligible(LivingEntity target, DamageSource source, float amount) {
        return amount > 0.0F
                && source.is(DamageTypes.PLAYER_ATTACK)
                && source.getEntity() instanceof ServerPlayer attacker
                && source.getDirectEntity() == attacker
                && attacker.getMainHandItem().isEmpty()
                && CombatMode.isActive(attacker)
                // Hits that are about to become a Black Flash are skipped here.
                && !BlackFlash.pending(target, source);
    }

    /** Called after damage has been dealt to a living entity. */
    public static void onDamaged(LivingEntity target, DamageSource source, float amount) {
        // A direct player hit on a mob leaves a small puff at the contact point.
        if (amount > 0.0F && target instanceof Mob
                && target.level() instanceof ServerLevel level) {
            if (source.is(DamageTypes.PLAYER_ATTACK)
                    && source.getEntity() instanceof ServerPlayer attacker
                    && source.getDirectEntity() == attacker) {
                // Normalized so that contact's scale(8.0) gives a ray 8 blocks long.
                Vec3 look = attacker.getLookAngle().normalize();
                Vec3 hit = contact(target, attacker.getEyePosition(), look);
                level.sendParticles(ParticleTypes.POOF,
                        hit.x, hit.y, hit.z, 2, 0.06, 0.055, 0.06, 0.025);
            }
        }
        // Mahoraga's own melee hits send a punch impact to its trackers.
        if (amount > 0.0F
                && source.getEntity() instanceof MahoragaEntity mahoraga
                && source.getDirectEntity() == mahoraga
                && source.is(DamageTypes.MOB_ATTACK)) {
            // Aimed from Mahoraga's eye to the target's centre rather than along its look, so the
            // impact point stays on the target.
            Vec3 direction = target.getBoundingBox().getCenter()
                    .subtract(mahoraga.getEyePosition()).normalize();
            Vec3 position = contact(target, mahoraga.getEyePosition(), direction);
            PacketDistributor.sendToPlayersTrackingEntity(mahoraga,
                    new PunchImpactPayload(mahoraga.getId(), 0, position, direction));
        }
        if (!eligible(target, source, amount)) {
            return;
        }
        // eligible has already matched this as a ServerPlayer, so the cast holds.
        ServerPlayer attacker = (ServerPlayer) source.getEntity();
        // Tint is -1 for a holder of Gojo power and 0 for everyone else; Mahoraga's impact also
        // sends 0.
        int tint = AbilityManager.hasGojoPower(attacker) ? -1 : 0;
        Vec3 eye = attacker.getEyePosition(), look = attacker.getLookAngle().normalize();
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(attacker,
                new PunchImpactPayload(attacker.getId(), tint, contact(target, eye, look), look));
    }

    /** The point where the strike ray meets the target's (slightly inflated)
     *  hit box.  If the ray misses, the point on the box nearest the ray is
     *  used instead, clipped from the eye towards it. */
    public static Vec3 contact(LivingEntity target, Vec3 eye, Vec3 look) {
        // The 0.04 inflation lets rays that graze an edge still register.
        AABB box = target.getBoundingBox().inflate(0.04);
        Optional<Vec3> hit = box.clip(eye, eye.add(look.scale(8.0)));
        if (hit.isPresent()) {
            return hit.get();
        }
        Vec3 centre = box.getCenter();
        // Clamped at 0, so the projected point is never behind the eye.
        double along = Math.max(0.0, centre.subtract(eye).dot(look));
        Vec3 point = eye.add(look.scale(along));
        Vec3 nearest = new Vec3(
                Math.clamp(point.x, box.minX, box.maxX),
                Math.clamp(point.y, box.minY, box.maxY),
                Math.clamp(point.z, box.minZ, box.maxZ));
        // Extended 0.05 past the nearest point so the segment enters the box; if the clip still
        // misses, the nearest point is returned unchanged.
        return box.clip(eye, nearest.add(nearest.subtract(eye).normalize().scale(0.05)))
                .orElse(nearest);
    }

    private CombatImpact() {
    }
}
