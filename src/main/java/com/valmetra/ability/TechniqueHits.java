/*
 * Geometry and target rules shared by technique hits: a front-of-caster test, a point-to-segment
 * distance, a friend-or-foe filter and a nearest-hit sweep along a segment. aim joins the last
 * two: it sweeps from the owner's eyes and keeps only live candidates that pass target.
 */
package com.valmetra.ability;

import com.valmetra.entity.MahoragaEntity;
import com.valmetra.entity.ShrineEntity;
import com.valmetra.geto.CursedSpiritManipulation;
import com.valmetra.geto.GetoData;
import com.valmetra.mahito.TransfiguredData;
import com.valmetra.mahito.TransfiguredHumans;
import com.valmetra.prison.PrisonManager;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Shared geometry and target filtering for technique hits. */
public final class TechniqueHits {
    private TechniqueHits() {}

    /**
     * Only the sign of the dot product matters, so look need not be unit length. The -1.0E-6 slack
     * still counts targets whose centre lies on the eye plane as in front.
     */
    public static boolean inFront(Entity target, Vec3 cursedEye, Vec3 look) {
        return target.getBoundingBox().getCenter().subtract(cursedEye).dot(look) >= -1.0E-6;
    }

    public static double distanceSquared(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double length2 = segment.lengthSqr();
        // along is the projection onto the segment, clamped to [0,1], and a near-zero segment
        // falls back to start. For example, start (0,0,0), end (10,0,0) and point (15,3,0) give
        // along 1.5, clamped to 1, so the nearest point is (10,0,0) and the result is 34.
        double along = length2 < 1.0E-12 ? 0.0
                : Math.clamp(point.subtract(start).dot(segment) / length2, 0.0, 1.0);
        return point.distanceToSqr(start.add(segment.scale(along)));
    }

    /**
     * With a null caster only the liveness, spectator and prison checks apply. Spirit and
     * transfigured-human ownership is matched against the caster's UUID as a string.
     */
    public static boolean target(Entity candidate, Player caster) {
        return candidate instanceof LivingEntity
                && !candidate.isRemoved()
                && !candidate.isSpectator()
                && (!(candidate instanceof Player player) || !PrisonManager.protectedFromDamage(player))
                && candidate != caster
                && (caster == null || (candidate != caster.getVehicle()
                        && !(candidate instanceof ShrineEntity shrine && caster.getUUID().equals(shrine.ownerUuid()))
                        && !candidate.isPassengerOfSameVehicle(caster)
                        && !(candidate instanceof MahoragaEntity mahoraga
                                && caster.getUUID().equals(mahoraga.ownerUuid()))
                        && !(CursedSpiritManipulation.transformed(candidate)
                                && candidate.getData(GetoData.OWNER).equals(caster.getUUID().toString()))
                        && !(TransfiguredHumans.transformed(candidate)
                                && candidate.getData(TransfiguredData.OWNER).equals(caster.getUUID().toString()))
                        && !(candidate instanceof TamableAnimal pet && pet.isOwnedBy(caster))));
    }

    /** Aim point for a beam: the first valid living target along the line, otherwise the end point. */
    public static Vec3 aim(Player owner, Vec3 reach) {
        Vec3 origin = owner.getEyePosition();
        EntityHitResult living = first(owner, origin, reach, 0.15, candidate ->
                candidate.isAlive() && target(candidate, owner));
        return living == null ? reach : living.getLocation();
    }

    public static @Nullable EntityHitResult first(Entity owner, Vec3 start, Vec3 end, double radius, Predicate<Entity> filter) {
        // The extra 1.0E-5 keeps the broad-phase box slightly larger than each candidate box
        // inflated by radius, so edge cases are not culled.
        AABB sweep = new AABB(start, end).inflate(radius + 1.0E-5);
        EntityHitResult nearest = null;
        double distance2 = Double.POSITIVE_INFINITY;
        for (Entity candidate : owner.level().getEntities(owner, sweep, filter)) {
            AABB box = candidate.getBoundingBox().inflate(radius);
            // A start inside the inflated box counts as a hit at start, at distance zero.
            // Otherwise the entry point from clip is used, and a miss leaves hit null. The strict
            // < keeps the earlier candidate on ties.
            Vec3 hit = box.contains(start) ? start : box.clip(start, end).orElse(null);
            if (hit != null && start.distanceToSqr(hit) < distance2) {
                distance2 = start.distanceToSqr(hit);
                nearest = new EntityHitResult(candidate, hit);
            }
        }
        return nearest;
    }
}
