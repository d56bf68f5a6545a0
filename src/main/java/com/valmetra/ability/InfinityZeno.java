/*
 * Slows objects and mobs that approach a player with Infinity, and can freeze a slowed object in
 * mid-air. Per-entity State lives in a weak map keyed by entity. preTick damps object velocity
 * during the pre-tick event and saves it. objectPost puts that velocity back and decides whether
 * to hold the object. mobPost pushes mobs back to an allowed inward step. Every exit goes through
 * release(), which restores gravity and tells tracking clients RELEASE. HELD and PRESSING are sent
 * the same way. FALLING blocks recapture of objects dropped after a long hold until a set game
 * time.
 */
package com.valmetra.ability;

import com.valmetra.network.InfinityHoldPayload;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "valmetra")
public final class InfinityZeno {
    /**
     * owner is fixed when the state is created; sent is the last kind sent to clients and lastSync
     * is when it was sent.
     */
    private static final class State {
        Player owner;
        Vec3 velocity;
        boolean held;
        boolean approached;
        boolean savedNoGravity;
        Vec3 holdAt;
        long heldSince;
        // Far in the past, but safe to subtract from the game time without overflow
        long lastPress = Long.MIN_VALUE / 2;
        long lastShimmer = Long.MIN_VALUE / 2;
        long lastSync = Long.MIN_VALUE / 2;
        byte sent = RELEASE;
    }

    private static final Map<Entity, State> STATES = new WeakHashMap<>();
    private static final Map<Entity, Long> FALLING = new WeakHashMap<>();

    private InfinityZeno() { }

    /**
     * The band constants are chosen so that both branches of the inward limit meet: at a mob gap
     * of 2.25, 0.18 × (2.25 − 0.62) = 0.2934, the constant used in mobPost.
     */
    static final double MOB_BAND = 2.25;
    static final double MOB_GAP = 0.62;
    static final double MOB_RATE = 0.18;

    /**
     * Likewise for objects: 0.30 × (3.0 − 0.98) = 0.606 matches the constant in preTick at a gap
     * of 3.0.
     */
    static final double OBJECT_BAND = 3.0;
    static final double OBJECT_GAP = 0.98;
    static final double OBJECT_RATE = 0.30;

    static final double HOLD_SPEED = 0.012;
    static final int HOLD_TICKS = 600;
    static final double REACH = 4.4;

    public static final byte RELEASE = 0, HELD = 1, PRESSING = 2;

    static boolean object(Entity entity) {
        return entity instanceof Projectile
            || entity instanceof ItemEntity
            || entity instanceof FallingBlockEntity
            || entity instanceof PrimedTnt
            || entity instanceof VehicleEntity;
    }

    @SubscribeEvent
    public static void preTick(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        // Only server-side objects are damped here; mobs are handled in mobPost.
        if (entity.level().isClientSide() || !object(entity)) return;

        State state = STATES.get(entity);
        if (state == null) {
            // New capture needs some active Infinity, and skips objects still inside their FALLING
            // window.
            if (!AbilityManager.anyInfinity()) return;
            if (!FALLING.isEmpty()) {
                Long until = FALLING.get(entity);
                if (until != null && entity.level().getGameTime() < until) return;
            }
            double moving = entity.getDeltaMovement().length();
            // The search reach is widened by the current speed so a fast object is found before it
            // can cross the band in one tick.
            Player owner = AbilityManager.zenoOwner(entity, REACH + moving);
            if (owner == null) return;
            state = new State();
            state.owner = owner;
            STATES.put(entity, state);
        }

        // Losing the ability, or ending up inside a block, drops the object.
        if (!AbilityManager.zenoActive(state.owner, entity) || inBlock(entity)) {
            release(entity, state, true);
            return;
        }

        // A held object gets zero velocity before it moves; objectPost then pins its position.
        if (state.held) {
            entity.setDeltaMovement(Vec3.ZERO);
            return;
        }

        Vec3 center = state.owner.getBoundingBox().getCenter();
        Vec3 position = entity.getBoundingBox().getCenter();
        Vec3 away = position.subtract(center);
        double distance = away.length();
        Vec3 radial = distance < 1.0E-4 ? new Vec3(0, 1, 0) : away.scale(1.0 / distance);
        Vec3 velocity = entity.getDeltaMovement();
        double inward = -velocity.dot(radial);
        double gap = distance - half(entity);
        // The outer reach grows with inward speed. Beyond it, only an object that is not
        // approaching is released; an approaching one keeps its state.
        double reach = OBJECT_BAND + Math.max(0.0, inward) + 0.6;
        if (gap > reach) {
            if (inward <= 0.0) release(entity, state, false);
            return;
        }

        // Beyond the band the allowed inward speed is the distance left plus 0.606. Inside it
        // falls linearly to zero at OBJECT_GAP, e.g. gap 2.0 gives 0.30 × 1.02 = 0.306.
        double floor = gap > OBJECT_BAND
            ? gap - OBJECT_BAND + 0.606
            : OBJECT_RATE * Math.max(0.0, gap - OBJECT_GAP);
        // approached latches once the object has moved inward; until then no damping is applied.
        if (inward > 0.02 && gap < OBJECT_BAND + inward) state.approached = true;
        if (!state.approached) return;
        // The whole velocity, tangential part included, is scaled. Example: gap 2.0 and inward 0.6
        // give scale 0.306/0.6 = 0.51, below dilation(2.0) ≈ 0.79, so 0.51 is kept.
        double scale = inward > floor ? floor / inward : 1.0;
        if (gap < OBJECT_BAND) scale = Math.min(scale, dilation(gap));

        Vec3 damped = velocity.scale(scale);
        entity.setDeltaMovement(damped);
        state.velocity = damped;
    }

    /**
     * Maps the gap to a slowdown factor: 0.45 at or inside OBJECT_GAP, rising to 1.0 at
     * OBJECT_BAND.
     */
    static double dilation(double gap) {
        double t = Math.max(0.0, Math.min(1.0, (gap - OBJECT_GAP) / (OBJECT_BAND - OBJECT_GAP)));
        return 0.45 + 0.55 * Math.pow(t, 0.7);
    }

    /**
     * Creates a state with the given owner if preTick has not already made one.
     */
    static void objectPost(Player owner, Entity entity) {
        State state = STATES.get(entity);
        if (state == null) {
            state = new State();
            state.owner = owner;
            STATES.put(entity, state);
        }
        ServerLevel level = (ServerLevel) entity.level();
        long now = level.getGameTime();

        if (inBlock(entity)) {
            release(entity, state, false);
            return;
        }

        if (state.held) {
            double depth = entity.getBoundingBox().getCenter().distanceTo(state.owner.getBoundingBox().getCenter()) - half(entity);
            // A held object more than 4.2 from the owner's center, less its half size, is dropped.
            if (depth > 4.2) {
                release(entity, state, true);
                return;
            }
            entity.setPos(state.holdAt.x, state.holdAt.y, state.holdAt.z);
            entity.setDeltaMovement(Vec3.ZERO);
            entity.hurtMarked = true;
            entity.resetFallDistance();

            // After HOLD_TICKS (600) of holding, the object drops and cannot be captured again for
            // 100 ticks. Until then HELD is resent every 40 ticks.
            if (now - state.heldSince > HOLD_TICKS) {
                release(entity, state, true);
                FALLING.put(entity, now + 100L);
            } else if (now - state.lastSync >= 40) {
                send(entity, state, HELD, true);
            }
            return;
        }

        if (!state.approached) return;
        double gap = entity.getBoundingBox().getCenter().distanceTo(state.owner.getBoundingBox().getCenter()) - half(entity);
        // Within a gap of 4.0, the velocity saved in preTick is applied again after the tick.
        if (state.velocity != null && gap < 4.0) {
            entity.setDeltaMovement(state.velocity);
            entity.hurtMarked = true;
            entity.resetFallDistance();
        }
        double speed = state.velocity != null ? state.velocity.length() : entity.getDeltaMovement().length();
        // An object is held only if it is inside the band, slower than HOLD_SPEED and not on the
        // ground.
        if (gap < OBJECT_BAND && speed < HOLD_SPEED && !entity.onGround()) hold(entity, state, now);
    }

    /**
     * Saves the noGravity flag before turning gravity off, so release can restore it. The shimmer
     * sits 0.12 toward the owner from the object's center, sized by width + 0.3 clamped to
     * 0.45–1.0.
     */
    private static void hold(Entity entity, State state, long now) {
        state.held = true;
        state.heldSince = now;
        state.holdAt = entity.position();
        state.savedNoGravity = entity.isNoGravity();
        entity.setNoGravity(true);
        entity.setDeltaMovement(Vec3.ZERO);
        entity.hurtMarked = true;
        send(entity, state, HELD, true);

        Vec3 center = state.owner.getBoundingBox().getCenter();
        Vec3 position = entity.getBoundingBox().getCenter();
        Vec3 outward = position.subtract(center);
        AbilityManager.shimmer(state.owner, position.subtract(outward.normalize().scale(0.12)),
            outward, (float) Math.max(0.45, Math.min(1.0, entity.getBbWidth() + 0.3)));
    }

    /**
     * Uses the previous-tick position, raised by half the height, for the radial direction. The
     * movement made this tick is the inward step being limited.
     */
    static void mobPost(Player owner, LivingEntity mob) {
        ServerLevel level = (ServerLevel) mob.level();
        long now = level.getGameTime();
        Vec3 center = owner.getBoundingBox().getCenter();
        double shellRadius = 0.5 * mob.getBbHeight();
        double girth = 0.5 * mob.getBbWidth();

        Vec3 oldCenter = new Vec3(mob.xo, mob.yo + shellRadius, mob.zo);
        Vec3 away = oldCenter.subtract(center);
        double distance = away.length();
        // A mob exactly at the owner's center is pushed along the owner's horizontal look.
        Vec3 radial = distance < 1.0E-4 ? horizontal(owner.getLookAngle()) : away.scale(1.0 / distance);
        double pressGap = distance - girth;

        Vec3 inward = mob.position().subtract(mob.xo, mob.yo, mob.zo);
        double movingIn = -inward.dot(radial);

        State state = STATES.get(mob);
        // A mob farther than 2.65 that is not moving inward is left alone, and its state is
        // released.
        if (pressGap > 2.65 && movingIn <= 0.0) {
            if (state != null) release(mob, state, false);
            return;
        }
        if (state == null) {
            state = new State();
            state.owner = owner;
            STATES.put(mob, state);
        }

        double gap = pressGap - MOB_GAP;
        double maxInward = pressGap > MOB_BAND
            ? pressGap - MOB_BAND + 0.2934
            : MOB_RATE * Math.max(0.0, gap);

        boolean strong = false;
        // Any inward step beyond the limit is pushed back along the radial. If the pushed box
        // would collide, the mob returns to its previous position instead. The velocity's inward
        // part is clamped to the same limit.
        if (movingIn > maxInward + 1.0E-4) {
            double excess = movingIn - maxInward;
            Vec3 pushBack = radial.scale(excess);
            if (mob.level().noCollision(mob, mob.getBoundingBox().move(pushBack))) {
                mob.setPos(mob.getX() + pushBack.x, mob.getY() + pushBack.y, mob.getZ() + pushBack.z);
            } else {
                mob.setPos(mob.xo, mob.yo, mob.zo);
            }
            Vec3 motion = mob.getDeltaMovement();
            double velocityIn = -motion.dot(radial);
            if (velocityIn > maxInward) mob.setDeltaMovement(motion.add(radial.scale(velocityIn - maxInward)));
            mob.resetFallDistance();
            // A press counts as strong only within 0.45 of MOB_GAP.
            strong = gap < 0.45;
        }

        if (strong) {
            state.lastPress = now;
            // The shimmer appears at most once every 22 ticks per mob.
            if (now - state.lastShimmer >= 22) {
                state.lastShimmer = now;
                Vec3 spot = center.add(radial.scale(Math.max(0.55, pressGap - 0.15)));
                AbilityManager.shimmer(owner, spot, radial, (float) Math.max(0.5, Math.min(1.1, 0.4 + girth)));
            }
        }

        // PRESSING is kept for 30 ticks after a strong press, or while the gap is under 0.5.
        // RELEASE is sent only once the gap exceeds 0.9, leaving a band between that avoids
        // flicker.
        boolean invest = now - state.lastPress < 30 || gap < 0.5;
        if (invest) {
            if (state.sent != PRESSING || now - state.lastSync >= 40) send(mob, state, PRESSING, true);
        } else if (state.sent == PRESSING && gap > 0.9) {
            send(mob, state, RELEASE, false);
        }
    }

    /**
     * Marks an attacker as pressing against the owner, resending PRESSING at most every 20 ticks.
     */
    static void strain(LivingEntity attacker, Player owner) {
        State state = STATES.get(attacker);
        long now = attacker.level().getGameTime();
        if (state == null) {
            state = new State();
            state.owner = owner;
            // Player attackers get a throwaway state that is never stored, so nothing is left to
            // release later.
            if (!(attacker instanceof Player)) STATES.put(attacker, state);
        }
        state.lastPress = now;
        if (state.sent != PRESSING || now - state.lastSync >= 20) send(attacker, state, PRESSING, true);
    }

    static void idle(Entity entity) {
        if (STATES.isEmpty()) return;
        State state = STATES.get(entity);
        if (state != null) release(entity, state, true);
    }

    /**
     * Removes the state first. Only a held entity gets its gravity and velocity reset, with drop
     * giving a slight downward nudge of 0.03.
     */
    static void release(Entity entity, State state, boolean drop) {
        STATES.remove(entity);
        if (state.held) {
            entity.setNoGravity(state.savedNoGravity);
            entity.setDeltaMovement(drop ? new Vec3(0, -0.03, 0) : Vec3.ZERO);
            entity.hurtMarked = true;
        }
        // RELEASE is sent only if clients were last told something else.
        if (state.sent != RELEASE) send(entity, state, RELEASE, false);
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Held objects get their gravity back before the world is saved.
        STATES.forEach((entity, state) -> { if (state.held) entity.setNoGravity(state.savedNoGravity); });
    }

    static void forget(Entity entity) {
        State state = STATES.get(entity);
        if (state != null) release(entity, state, true);
    }

    private static void send(Entity entity, State state, byte kind, boolean unused) {
        state.sent = kind;
        state.lastSync = entity.level().getGameTime();
        PacketDistributor.sendToPlayersTrackingEntity(entity,
            new InfinityHoldPayload(entity.getId(), state.owner.getId(), kind), new CustomPacketPayload[0]);
    }

    /**
     * True when the entity's position lies inside the overall bounding box of the collision shape
     * of the block containing it.
     */
    private static boolean inBlock(Entity entity) {
        Level level = entity.level();
        BlockPos below = BlockPos.containing(entity.position());
        return !level.getBlockState(below).getCollisionShape(level, below).isEmpty()
            && level.getBlockState(below).getCollisionShape(level, below).bounds().move(below).contains(entity.position());
    }

    /**
     * Half the larger of width and height serves as the entity's radius when measuring gaps.
     */
    private static double half(Entity entity) {
        return 0.5 * Math.max(entity.getBbWidth(), entity.getBbHeight());
    }

    private static Vec3 horizontal(Vec3 v) {
        Vec3 h = new Vec3(v.x, 0.0, v.z);
        // A look straight up or down has no horizontal part, so +x is used instead.
        return h.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : h.normalize();
    }

}
