package com.valmetra.domain;

import com.valmetra.ability.TojiRules;
import com.valmetra.entity.BlueEntity;
import com.valmetra.entity.CopyEchoEntity;
import com.valmetra.entity.DomainKatanaEntity;
import com.valmetra.entity.InfinityRippleEntity;
import com.valmetra.entity.NuclearPurpleEntity;
import com.valmetra.entity.PurpleEntity;
import com.valmetra.entity.RedBurstEntity;
import com.valmetra.entity.RedEntity;
import com.valmetra.entity.RikaLoveBeamEntity;
import com.valmetra.entity.ShrineEntity;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.jogo.IronMountainGeometry;
import com.valmetra.jogo.JogoEntity;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DomainBarriers {
    private record Anchor(Vec3 position, boolean inside) {}

    // Last known valid position and side of each guarded entity, per domain.
    private static final Map<UnlimitedVoidEntity, Map<UUID, Anchor>> ANCHORS = new HashMap<>();

    private DomainBarriers() {
    }

    /**
     * Shrine entities are always exempt. The TojiRules exemption applies only in domains that are
     * neither shrine barriers nor hometown.
     */
    private static boolean exempt(UnlimitedVoidEntity domain, Entity entity) {
        return entity instanceof ShrineEntity
                || !domain.shrineBarrier() && !domain.hometown() && TojiRules.active(entity);
    }

    public static void seal(UnlimitedVoidEntity domain) {
        Map<UUID, Anchor> anchors = ANCHORS.computeIfAbsent(domain, key -> new HashMap<>());
        // Entities within 30.8 of the domain's box are examined.
        double probe = 30.8;
        for (Entity entity : domain.level().getEntities(domain, domain.getBoundingBox().inflate(probe))) {
            if (exempt(domain, entity)) continue;
            // Entities outside whose box touches the shell are pushed radially out beyond it.
            if (!domain.contains(entity.getBoundingBox().getCenter())
                    && DomainGeometry.intersects(relative(entity.getBoundingBox(), domain))) {
                Vec3 radial = entity.getBoundingBox().getCenter().subtract(domain.position()).normalize();
                // Width plus height is added so the whole box clears the shell, not just its
                // centre. A 0.6 by 1.8 entity lands 25.2 from the centre.
                double radius = 22.8 + entity.getBbWidth() + entity.getBbHeight();
                place(entity, domain.position().add(radial.scale(radius)));
            }
            // Recorded after any push, so the anchor holds the pushed position and the side it
            // ends up on.
            anchors.put(entity.getUUID(), new Anchor(entity.position(), domain.contains(entity.getBoundingBox().getCenter())));
        }
    }
    /**
     * Anchors are kept per domain until this or clear() drops them.
     */
    public static void forget(UnlimitedVoidEntity domain) { ANCHORS.remove(domain); }

    /** Add a companion standing inside a solid domain to that domain's guard set. */
    public static void registerCompanion(UnlimitedVoidEntity domain, Entity pet) {
        // Only a companion already inside a solid domain in the same level is anchored, and it is
        // marked inside.
        if (solid(domain) && domain.level() == pet.level()
                && domain.contains(pet.getBoundingBox().getCenter())) {
            ANCHORS.computeIfAbsent(domain, key -> new HashMap<>())
                .put(pet.getUUID(), new Anchor(pet.position(), true));
        }
    }


    /** Whether a solid domain floor holds a companion of the given width with its feet here. */
    public static boolean supportsCompanion(Level level, Vec3 feet, double width) {
        for (UnlimitedVoidEntity domain : DomainManager.domains()) {
            if (domain.level() == level && solid(domain)
                    && Math.abs(feet.y - domain.getY() - 0.012) < 0.06
                    && feet.subtract(domain.position()).horizontalDistanceSqr()
                    < Math.pow(Math.max(0.0, floorRadius(domain) - width), 2.0)) return true;
        }
        return false;
    }

    /**
     * Respawn check for the given box: it must fit inside every domain the player
     * stands in and touch no domain the player is outside of.
     * @return true when an open domain of another owner traps the player.
     */
    public static boolean rescueSpace(ServerPlayer owner, AABB box) {
        boolean trapped = false;
        for (UnlimitedVoidEntity domain : DomainManager.domains()) {
            if (domain.level() != owner.level() || !solid(domain)) continue;
            if (domain.contains(owner.getBoundingBox().getCenter())) {
                // One domain the box does not fit rules out this spot, whatever the other domains
                // say.
                if (!DomainGeometry.fits(relative(box, domain))) return false;
                // Standing in one's own domain does not count as being trapped.
                if (domain.fullyOpen() && !owner.getUUID().equals(domain.ownerUuid())
                        && !DomainClash.neutralized(domain)) trapped = true;
            } else if (DomainGeometry.intersects(relative(box, domain))) return false;
        }
        return trapped;
    }
    public static void clear() { ANCHORS.clear(); }

    public static void registerTechnique(Entity entity) {
        // Only these technique entities are registered. Any other entity is left unchanged.
        if (!(entity instanceof JogoEntity) && !(entity instanceof BlueEntity) && !(entity instanceof RedEntity)
                && !(entity instanceof PurpleEntity) && !(entity instanceof NuclearPurpleEntity)
                && !(entity instanceof RedBurstEntity) && !(entity instanceof InfinityRippleEntity)
                && !(entity instanceof DomainKatanaEntity) && !(entity instanceof RikaLoveBeamEntity)
                && !(entity instanceof CopyEchoEntity)) return;
        for (UnlimitedVoidEntity domain : DomainManager.domains()) {
            if (domain.level() != entity.level() || !solid(domain)) continue;
            Map<UUID, Anchor> anchors = ANCHORS.get(domain);
            // Only domains already sealed, which have an anchor map, take the new entity.
            if (anchors != null) anchors.put(entity.getUUID(), new Anchor(entity.position(), domain.contains(entity.getBoundingBox().getCenter())));
        }
    }

    public static void enforce(Entity entity) {
        if (entity instanceof UnlimitedVoidEntity || !entity.isAlive()) return;
        // This one JogoEntity state is never held by any barrier.
        if (entity instanceof JogoEntity jogo && jogo.kind() == 3 && jogo.phase() == 4) return;
        for (UnlimitedVoidEntity domain : DomainManager.domains()) {
            if (exempt(domain, entity) || domain.level() != entity.level() || !solid(domain)) continue;
            Map<UUID, Anchor> anchors = ANCHORS.get(domain);
            if (anchors == null) continue;
            Anchor old = anchors.get(entity.getUUID());
            boolean nowInside = domain.contains(entity.getBoundingBox().getCenter());
            if (old == null) {
                // A newly seen entity near the domain is tracked as outside; one
                // already inside is first pushed out past the barrier.
                if (entity.distanceToSqr(domain) > Math.pow(38.8, 2.0)) continue;
                if (nowInside) {
                    Vec3 radial = entity.getBoundingBox().getCenter().subtract(domain.position());
                    // A centre at the domain centre has no usable direction, so +X is used to
                    // still give a point outside the shell.
                    if (radial.lengthSqr() < 1.0E-3) radial = new Vec3(1.0, 0.0, 0.0);
                    Vec3 target = domain.position()
                        .add(radial.normalize().scale(22.8 + entity.getBbWidth() + 1.0));
                    place(entity, target);
                }
                // Always stored as outside, with the position after any push, so later ticks hold
                // it outside the shell.
                anchors.put(entity.getUUID(), new Anchor(entity.position(), false));
                continue;
            }
            // An inside anchor must still fit in the dome above the floor plane;
            // an outside anchor must not touch the shell.
            boolean valid = old.inside
                    ? DomainGeometry.fits(relative(entity.getBoundingBox(), domain))
                        && entity.getY() >= domain.getY() + 0.012 - 1.0E-4
                    : !DomainGeometry.intersects(relative(entity.getBoundingBox(), domain));
            // The anchor is left unchanged, so an entity is held at its last valid position until
            // it moves validly.
            if (!valid) place(entity, old.position);
            else anchors.put(entity.getUUID(), new Anchor(entity.position(), old.inside));
        }
    }

    private static void place(Entity entity, Vec3 target) {
        // teleportTo also moves a player's client, which setPos alone does not.
        if (entity instanceof ServerPlayer player) player.teleportTo(target.x, target.y, target.z);
        else entity.setPos(target);
        entity.setDeltaMovement(Vec3.ZERO);
        entity.resetFallDistance();
        // Marks the entity so its zeroed velocity is sent to clients.
        entity.hurtMarked = true;
    }

    /** Side-correct domain view: the server tracker on the server, the client copies on the client. */
    public static Collection<UnlimitedVoidEntity> domains(Level level) {
        // The client has no server tracker, so it reads its own copies keyed by owner.
        return level.isClientSide()
            ? UnlimitedVoidEntity.CLIENT_BY_OWNER.values()
            : DomainManager.domains();
    }

    public static boolean solid(UnlimitedVoidEntity domain) {
        // Solid from age 80 until 40 ticks into closing, never once overtaken.
        return !domain.overtaken() && domain.age() >= 80 && !domain.isRemoved()
                && (!domain.closing() || domain.age() - domain.closingAt() < 40);
    }
    public static boolean fits(UnlimitedVoidEntity domain, AABB box) { return DomainGeometry.fits(relative(box, domain)); }
    private static DomainGeometry.Box relative(AABB box, UnlimitedVoidEntity domain) {
        return new DomainGeometry.Box(box.minX - domain.getX(), box.minY - domain.getY(), box.minZ - domain.getZ(), box.maxX - domain.getX(), box.maxY - domain.getY(), box.maxZ - domain.getZ());
    }

    /**
     * Clips an entity's movement against every domain in its level in turn.
     * The owner of a domain that is neither open nor closing cannot move at all.
     */
    public static Vec3 clip(Entity entity, Vec3 movement) {
        if (entity instanceof UnlimitedVoidEntity) return movement;
        Vec3 result = movement;
        for (UnlimitedVoidEntity domain : domains(entity.level())) {
            if (exempt(domain, entity) || domain.level() != entity.level() || domain.isRemoved()) continue;
            // The owner is frozen outright, and clipping against any other domain is skipped.
            if (domain.ownerId() == entity.getId() && !domain.closing() && !domain.fullyOpen()) return Vec3.ZERO;
            double floorRadius = floorRadius(domain);
            // Zero means the domain no longer stands, so it neither blocks nor supports.
            if (floorRadius <= 0) continue;
            DomainGeometry.Box box = relative(entity.getBoundingBox(), domain);
            boolean inside = domain.contains(entity.getBoundingBox().getCenter());
            // Each domain clips the motion already clipped by earlier ones, so the result depends
            // on every domain in the level.
            DomainGeometry.Motion clipped = DomainGeometry.clip(box, new DomainGeometry.Motion(result.x, result.y, result.z), inside, solid(domain), floorRadius);
            result = new Vec3(clipped.x(), clipped.y(), clipped.z());
        }
        return result;
    }

    /** Radius of the domain floor, or 0 once the domain no longer stands. */
    public static double floorRadius(UnlimitedVoidEntity domain) {
        if (domain.overtaken() || domain.isRemoved()
                || domain.closing() && domain.age() - domain.closingAt() >= 40) return 0.0;
        // Never below 1.0 while the domain stands, even when the age factor is small.
        return Math.max(1.0, 22.8 * DomainRules.floor(domain.age()));
    }

    /** Adds domain collision shapes (floors and layouts) to the given ones. */
    public static Iterable<VoxelShape> floors(Level level, AABB box, Iterable<VoxelShape> original) {
        return floors(level, box, original, null);
    }

    /** As above, skipping domains the given entity is exempt from. */
    public static Iterable<VoxelShape> floors(Level level, AABB box, Iterable<VoxelShape> original, Entity entity) {
        List<VoxelShape> extra = new ArrayList<>();
        for (UnlimitedVoidEntity domain : domains(level)) {
            if (domain.level() != level
                    || entity != null && exempt(domain, entity)) continue;
            if (domain.ironMountain() && domain.fullyOpen() && !domain.overtaken()) {
                Vec3 origin = domain.position();
                for (AABB local : IronMountainGeometry.collisions(box.move(origin.scale(-1.0)))) {
                    extra.add(Shapes.create(local.move(origin)));
                }
            }
            if (domain.mutualLove() && domain.fullyOpen() && !domain.overtaken()) {
                Vec3 origin = domain.position();
                for (AABB local : MutualLoveLayout.collisions(box.move(origin.scale(-1.0)))) {
                    extra.add(Shapes.create(local.move(origin)));
                }
            }
            if (domain.hometown() && domain.fullyOpen() && !domain.overtaken()) {
                for (AABB local : HometownGeometry.COLLISIONS) {
                    AABB world = local.move(domain.position());
                    if (world.intersects(box)) extra.add(Shapes.create(world));
                }
            }
            // Thin floor slab just below the floor plane, within the floor radius.
            double r = floorRadius(domain);
            double y = domain.getY() + 0.012;
            // The slab is added only when the box spans the band from 0.15 below the floor plane
            // up to the plane itself.
            if (r <= 0 || box.minY >= y || box.maxY <= y - 0.15) continue;
            // Closest point of the box footprint to the domain centre, relative to that centre. It
            // is 0 on an axis where the box spans the centre.
            double closestX = Math.max(box.minX, Math.min(domain.getX(), box.maxX)) - domain.getX();
            double closestZ = Math.max(box.minZ, Math.min(domain.getZ(), box.maxZ)) - domain.getZ();
            if (closestX * closestX + closestZ * closestZ < r * r) {
                // Only the part under this box is added, not the whole floor disc.
                extra.add(Shapes.create(new AABB(box.minX, y - 0.15, box.minZ, box.maxX, y, box.maxZ)));
            }
        }
        // The original shapes pass through unchanged when no domain adds anything.
        return extra.isEmpty() ? original : Iterables.concat(original, extra);
    }

    /**
     * A teleport is blocked when it crosses a solid domain's barrier, leaves the
     * dome or floor from inside, or passes through a domain from outside.
     */
    public static boolean blocksTeleport(Entity entity, Level destination, Vec3 target) {
        for (UnlimitedVoidEntity domain : DomainManager.domains()) {
            if (exempt(domain, entity) || !solid(domain)) continue;
            boolean from = domain.level() == entity.level()
                    && domain.contains(entity.getBoundingBox().getCenter());
            AABB targetBox = entity.getBoundingBox()
                    .move(target.subtract(entity.position()));
            if (entity instanceof Player) {
                // Players are tested with their standing box, so a crouched or swimming pose
                // cannot pass through with a smaller box.
                targetBox = entity.getDimensions(Pose.STANDING).makeBoundingBox(target);
            }
            boolean to = domain.level() == destination
                    && DomainGeometry.intersects(relative(targetBox, domain));
            // Start and end on different sides means the barrier is crossed.
            if (from != to) return true;
            if (from && (!DomainGeometry.fits(relative(targetBox, domain))
                    || target.y < domain.getY() + 0.012)) return true;
            // A same-level jump from outside must not pass through the dome.
            if (!from && domain.level() == entity.level() && destination == entity.level()) {
                Vec3 movement = target.subtract(entity.position());
                // Both ends lie outside, so the swept path is tested against the sphere as well.
                if (DomainGeometry.crossesSphere(relative(entity.getBoundingBox(), domain),
                        new DomainGeometry.Motion(movement.x, movement.y, movement.z))) return true;
            }
        }
        return false;
    }

    /** Whether the entity is inside a solid domain it is not exempt from. */
    public static boolean trapped(Entity entity) {
        for (UnlimitedVoidEntity domain : domains(entity.level())) {
            if (solid(domain) && domain.level() == entity.level()
                    && !exempt(domain, entity)
                    && domain.contains(entity.getBoundingBox().getCenter())) return true;
        }
        return false;
    }

    /**
     * Moves the entity onto the domain floor and pulls it horizontally inward so
     * its footprint stays inside the dome.
     */
    public static void liftToFloor(UnlimitedVoidEntity domain, Entity entity) {
        if (exempt(domain, entity)) return;
        Vec3 p = entity.position();
        // The entity is never placed below the floor plane.
        double y = Math.max(p.y, domain.getY() + 0.012);
        // Too tall to fit under the dome top at this height: drop to the floor plane.
        if (y + entity.getBbHeight() - domain.getY() > 22.7) {
            y = domain.getY() + 0.012;
        }
        // Horizontal limit at the entity's top so the footprint's farthest corner stays inside the dome.
        double w = entity.getBbWidth() * 0.5;
        double h = y + entity.getBbHeight() - domain.getY();
        // 519.84 is 22.8 squared, so this is the dome's horizontal radius at height h, less the
        // footprint's half-diagonal and a 0.03 margin. For a 0.6 by 1.8 entity on the floor, h =
        // 1.812 and r = 22.73 - 0.42 - 0.03, about 22.27.
        double r = Math.sqrt(Math.max(0.0, 519.84 - h * h)) - w * Math.sqrt(2.0) - 0.03;
        r = Math.max(0.0, r);
        Vec3 offset = new Vec3(p.x - domain.getX(), 0, p.z - domain.getZ());
        if (offset.length() > r) offset = offset.normalize().scale(r);
        Vec3 target = new Vec3(domain.getX() + offset.x, y, domain.getZ() + offset.z);
        // In a hometown domain the computed feet position is passed through
        // HometownGeometry.safeFeet before use.
        if (domain.hometown()) {
            target = HometownGeometry.safeFeet(entity.getBoundingBox().move(target.subtract(p)),
                    domain.position(), target);
        }
        // Skip negligible moves.
        if (p.distanceToSqr(target) <= 1.0E-8) return;
        if (entity instanceof ServerPlayer player) player.teleportTo(target.x, target.y, target.z);
        else entity.setPos(target);
        entity.setDeltaMovement(Vec3.ZERO);
        entity.resetFallDistance();
        entity.hurtMarked = true;
    }

}
