/*
 * Runs the server side of a flight technique and a short-range teleport. tick is called per
 * player; it grants or revokes creative flight, swaps the flying speed for FLIGHT_SPEED while
 * remembering the old one, and broadcasts the visual flight state only when it changes. teleport
 * checks powers, domain rules and a cooldown attachment, picks a landing spot, pays energy and
 * notifies nearby observers. The spot is either along the look ray or beside the nearest hostile.
 * Three per-UUID maps hold the shared state and are cleared on logout and server stop.
 */
package com.valmetra.ability;

import com.valmetra.ValmeTra;
import com.valmetra.domain.DomainBarriers;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.network.FlightStatePayload;
import com.valmetra.network.TeleportEffectPayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Spatial flight and short-range teleport. */
@EventBusSubscriber(modid = "valmetra")
public final class SpatialMovement {
    public static final float FLIGHT_SPEED = 0.030000001f;
    public static final float DRAIN_PER_TICK = 0.005f;
    public static final double TELEPORT_RANGE = 30.0;
    public static final float TELEPORT_COST = 20.0f;
    public static final int TELEPORT_COOLDOWN = 220;
    private static final Identifier FLIGHT = ValmeTra.id("spatial_flight");
    /**
     * Last flight state sent to clients; a missing entry never equals the new value, so a player's
     * first tick always sends a packet.
     */
    private static final Map<UUID, Boolean> FLYING = new HashMap<>();
    private static final Map<UUID, Float> ORIGINAL_SPEED = new HashMap<>();
    /**
     * Game time of each player's last teleport attempt, a five-tick debounce separate from the
     * real cooldown.
     */
    private static final Map<UUID, Long> LAST_TELEPORT = new HashMap<>();

    private SpatialMovement() {}

    /**
     * Flight state shown to clients. Unlike tick's active check, it ignores stun, suppression and
     * energy.
     */
    public static boolean flying(ServerPlayer player) {
        return Progression.has(player, Technique.FLIGHT) && player.getAbilities().flying
                && !player.isSpectator() && player.isAlive() && !player.isPassenger()
                && DomainManager.burnout(player) == 0;
    }

    public static void tick(ServerPlayer player) {
        AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        Abilities abilities = player.getAbilities();
        boolean unlocked = Progression.has(player, Technique.FLIGHT) && player.isAlive() && !player.isSpectator();
        // Active flight also needs no burnout, stun or suppression, and enough energy for one
        // tick's drain; this only checks the energy and does not spend it.
        boolean active = unlocked && DomainManager.burnout(player) == 0 && !DomainManager.stunned(player)
                && !PrisonManager.suppressed(player) && CursedEnergy.hasEnough(player, DRAIN_PER_TICK);
        if (flight != null) {
            if (active && !flight.hasModifier(FLIGHT)) flight.addTransientModifier(new AttributeModifier(FLIGHT, 1.0, AttributeModifier.Operation.ADD_VALUE));
            else if (!active) flight.removeModifier(FLIGHT);
        }

        boolean sync = false;
        if (unlocked) {
            // Records the pre-technique speed once. If the speed already equals FLIGHT_SPEED, it
            // stores vanilla's default of 0.05 instead, so the technique's own speed is never
            // restored as the original.
            ORIGINAL_SPEED.putIfAbsent(player.getUUID(), abilities.getFlyingSpeed() == FLIGHT_SPEED ? 0.05f : abilities.getFlyingSpeed());
            if (abilities.getFlyingSpeed() != FLIGHT_SPEED) { abilities.setFlyingSpeed(FLIGHT_SPEED); sync = true; }
            if (!active && abilities.flying) { abilities.flying = false; sync = true; }
        } else {
            Float original = ORIGINAL_SPEED.remove(player.getUUID());
            // Restores the speed only if one was recorded or the technique's speed is still set,
            // leaving speeds from other sources alone. Flight stays on only if something else
            // still allows it.
            if (original != null || abilities.getFlyingSpeed() == FLIGHT_SPEED) {
                abilities.setFlyingSpeed(original == null ? 0.05f : original);
                if (!player.mayFly()) abilities.flying = false;
                sync = true;
            }
        }
        if (sync) player.onUpdateAbilities();

        boolean visual = flying(player);
        if (visual) player.resetFallDistance();
        // Map.put returns the previous value, so a packet goes out only on a change: true after
        // true sends nothing, true after null sends.
        if (!Boolean.valueOf(visual).equals(FLYING.put(player.getUUID(), visual))) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new FlightStatePayload(player.getId(), visual,
                    visual && AbilityManager.isDabura(player)));
        }
    }

    public static void teleport(ServerPlayer player) {
        if (!AbilityManager.hasGojoPower(player)) return;
        if (!AbilityManager.hasPower(player) || !player.isAlive() || player.isSpectator() || player.isPassenger()) return;
        if (!Progression.require(player, Technique.TELEPORT)) return;
        if (!DomainManager.allowAction(player, true, Technique.TELEPORT)) return;

        long now = player.level().getGameTime();
        long ready = player.getData(ModAttachments.TELEPORT_READY_AT);
        // Remaining cooldown in seconds: 30 ticks gives 30 / 20.0 = 1.5, formatted with
        // Locale.ROOT as "1.5".
        if (now < ready) {
            player.sendOverlayMessage(Component.translatable("message.valmetra.teleport.cooldown",
                    String.format(Locale.ROOT, "%.1f", (ready - now) / 20.0)));
            return;
        }
        Long previous = LAST_TELEPORT.get(player.getUUID());
        // The time is recorded before any destination search, so failed attempts also open the
        // five-tick window.
        if (previous != null && now - previous < 5L) return;
        LAST_TELEPORT.put(player.getUUID(), now);

        Vec3 start = player.position();
        boolean enemyPursuit = AbilityManager.holdingNormalRed(player);
        Vec3 destination = enemyPursuit ? enemyDestination(player, start) : aimedDestination(player, start);
        if (destination == null) {
            player.sendOverlayMessage(Component.translatable(enemyPursuit
                    ? "message.valmetra.teleport.no_enemy" : "message.valmetra.teleport.blocked"));
            return;
        }
        // Energy is spent only for a move of at least 0.1 blocks. If teleportTo leaves the player
        // in place, the cost is refunded and no cooldown starts.
        if (destination.distanceToSqr(start) < 0.01 || !CursedEnergy.tryConsume(player, TELEPORT_COST)) return;
        player.teleportTo(destination.x, destination.y, destination.z);
        if (player.position().distanceToSqr(start) < 0.01) {
            CursedEnergy.refund(player, TELEPORT_COST);
            return;
        }
        player.setData(ModAttachments.TELEPORT_READY_AT, now + SixEyes.cooldown(player, TELEPORT_COOLDOWN));
        TechniqueActivity.pulse(player, Technique.TELEPORT);
        // Clears velocity and fall distance so no momentum or fall damage carries across the jump;
        // hurtMarked makes the server resend motion to the client.
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        player.hurtMarked = true;
        TeleportEffectPayload effectA = new TeleportEffectPayload(player.getId(), start.add(0.0, 0.9, 0.0), player.position().add(0.0, 0.9, 0.0));
        // 16384 is 128 squared: players within 128 blocks of either end receive the effect, drawn
        // 0.9 above each feet position.
        for (ServerPlayer observer : player.level().players())
            if (observer.distanceToSqr(start) < 16384 || observer.distanceToSqr(player) < 16384)
                PacketDistributor.sendToPlayer(observer, effectA);
    }

    /**
     * Clips a ray from the eyes along the look vector for TELEPORT_RANGE blocks, ignoring fluids.
     * It then walks the distance back in 0.125 steps until a safe landing is found or fewer than
     * 0.75 blocks remain. A hit at 10.05 blocks gives 10.0, and so at most 75 attempts from 10.0
     * down to 0.75.
     */
    private static Vec3 aimedDestination(ServerPlayer player, Vec3 start) {
        Vec3 eye = player.getEyePosition();
        Vec3 direction = player.getLookAngle();
        ServerLevel level = player.level();
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(direction.scale(TELEPORT_RANGE)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double distance = hit.getType() == HitResult.Type.MISS ? TELEPORT_RANGE : Math.max(0.0, eye.distanceTo(hit.getLocation()) - 0.05);
        boolean floor = hit.getType() != HitResult.Type.MISS && hit.getDirection() == Direction.UP;
        // Targets are measured from the feet, not the eyes. When the ray lands on a block's top
        // face, the target is raised by eye height so the feet end up on that floor rather than
        // eye height below it.
        double yOffset = floor ? player.getEyeHeight() : 0.0;
        for (double attempt = distance; attempt >= 0.75; attempt -= 0.125) {
            Vec3 target = start.add(direction.scale(attempt)).add(0, yOffset, 0);
            Vec3 delta = target.subtract(start);
            // The vertical offset can push the target past range, so it is pulled back to
            // TELEPORT_RANGE along the same direction.
            if (delta.length() > TELEPORT_RANGE) target = start.add(delta.normalize().scale(TELEPORT_RANGE));
            if (safeLanding(player, start, target)) return target;
        }
        return null;
    }

    /**
     * Picks the nearest qualifying entity in line of sight and tries up to six spots around it.
     * The first spot that is in range, safe and visible from the player's eyes wins, and it lowers
     * bestDistance so farther candidates are skipped.
     */
    private static Vec3 enemyDestination(ServerPlayer player, Vec3 start) {
        // Just over TELEPORT_RANGE squared, so an entity at exactly 30 blocks still qualifies;
        // this turns the cubic box query into a sphere.
        Vec3 landing = null; double bestDistance = 900.000001;
        ServerLevel level = player.level();
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, new AABB(start, start).inflate(TELEPORT_RANGE),
                entity -> entity.isAlive() && TechniqueHits.target(entity, player) && !entity.isAlliedTo(player)
                        && (entity instanceof Player other ? !other.isCreative() && player.canHarmPlayer(other)
                        : entity instanceof Enemy || entity instanceof Mob mob && mob.getTarget() == player))) {
            double distance = candidate.distanceToSqr(start);
            if (distance >= bestDistance || !player.hasLineOfSight(candidate)) continue;
            // Try landing spots around the enemy, starting on the side facing the player.
            Vec3 away = start.subtract(candidate.position());
            // atan2(x, z) paired with sin for x and cos for z makes base point from the enemy
            // toward the player.
            float base = (float) Math.atan2(away.x, away.z);
            // Half of both widths plus a 0.72 gap: two 0.6-wide bodies give 0.6 + 0.72 = 1.32
            // blocks from the enemy's centre.
            double surfaceDistance = (candidate.getBbWidth() + player.getBbWidth()) * 0.5 + 0.72;
            for (float offset : new float[]{0.0f, 0.7854f, -0.7854f, 1.5708f, -1.5708f, 3.1416f}) {
                float angle = base + offset; Vec3 target = candidate.position().add(Math.sin(angle) * surfaceDistance, 0, Math.cos(angle) * surfaceDistance);
                if (target.distanceToSqr(start) <= TELEPORT_RANGE * TELEPORT_RANGE && target.distanceToSqr(start) >= 0.01
                        && safeLanding(player, start, target)) {
                    Vec3 eye = player.getEyePosition();
                    BlockHitResult wallCheck = level.clip(new ClipContext(eye, target.add(0, player.getEyeHeight(), 0),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                    if (wallCheck.getType() != HitResult.Type.MISS) continue;
                    landing = target; bestDistance = distance; break;
                }
            }
        }
        return landing;
    }

    /**
     * Fails if a domain barrier would shorten the straight path from start. Otherwise the standing
     * box at the target must be in a loaded chunk, within the height limits and world border, free
     * of collisions and not barred by a barrier.
     */
    private static boolean safeLanding(ServerPlayer player, Vec3 start, Vec3 target) {
        ServerLevel level = player.level();
        Vec3 motion = target.subtract(start);
        if (DomainBarriers.clip(player, motion).distanceToSqr(motion) > 1.0E-8) return false;
        AABB box = player.getDimensions(Pose.STANDING).makeBoundingBox(target);
        return level.hasChunkAt(BlockPos.containing(target)) && box.minY >= level.getMinY()
                && box.maxY < level.getMaxY() && level.getWorldBorder().isWithinBounds(box)
                && level.noCollision(player, box) && !DomainBarriers.blocksTeleport(player, level, target);
    }

    /**
     * A newly tracking player gets the current state here, since tick's change-only broadcasts
     * would never reach them.
     */
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer observer && event.getTarget() instanceof ServerPlayer flyer)
            PacketDistributor.sendToPlayer(observer, new FlightStatePayload(flyer.getId(), flying(flyer), AbilityManager.isDabura(flyer)));
    }
    @SubscribeEvent public static void death(LivingDeathEvent event) {
        // Running tick at once restores the speed and removes the attribute, because a dead player
        // no longer counts as unlocked.
        if (event.getEntity() instanceof ServerPlayer player) { player.getAbilities().flying = false; tick(player); }
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID(); FLYING.remove(id); ORIGINAL_SPEED.remove(id); LAST_TELEPORT.remove(id);
    }
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { FLYING.clear(); ORIGINAL_SPEED.clear(); LAST_TELEPORT.clear(); }
}
