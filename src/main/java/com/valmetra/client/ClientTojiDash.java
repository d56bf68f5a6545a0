/*
 * Replays server-sent dash packets on the client at two levels. MOTIONS holds a timing record per
 * entity id that drives pose(), dashing() and the start and end effects. The static fields hold
 * the local player's current dash, which move() steps toward destination once per call. handle()
 * is the only writer of both. On the local player's active-to-inactive transition it sets the
 * velocity the player keeps after the dash. All state is tied to the level object it was built in,
 * and a level change wipes it.
 */
package com.valmetra.client;

import com.valmetra.ability.TojiDash;
import com.valmetra.client.anim.QuickStepAnimations;
import com.valmetra.client.render.DashMistTrail;
import com.valmetra.client.render.MovementWind;
import com.valmetra.client.render.TojiMotionFx;
import com.valmetra.network.TojiDashPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Carries each player's server-sent dash motion between packets. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientTojiDash {
    /**
     * The local dash's per-tick step; its direction sets the travel line and its length caps each
     * move.
     */
    private static Vec3 velocity = Vec3.ZERO;
    /**
     * Point the local dash travels toward; move() stops once it is reached or passed.
     */
    private static Vec3 destination = Vec3.ZERO;
    /**
     * Last non-zero held input direction, used for the burst that is sent before the server
     * answers.
     */
    private static Vec3 lastMovement = Vec3.ZERO;
    /**
     * Game tick after which move() gives up; handle() sets it 5 ticks after each local packet.
     */
    private static long until;
    private static boolean active, spear, common, light;
    /**
     * Identity of the level the state belongs to; it is compared by reference only.
     */
    private static Object level;

    private static final class Motion {
        long began;
        long last;
        /**
         * Long.MAX_VALUE marks a dash still running; any other value is the tick it ended.
         */
        long ended = Long.MAX_VALUE;
        Vec3 direction;
        final boolean spear, common, light;
        final QuickStepAnimations.Direction step;

        Motion(long now, Vec3 direction, boolean spear, boolean common, boolean light, float bodyYaw) {
            // began stays fixed while last advances with each active packet.
            this.began = this.last = now;
            this.direction = direction;
            this.spear = spear;
            this.common = common;
            this.light = light;
            // Step direction is taken relative to the body yaw at the moment the dash starts.
            step = QuickStepAnimations.direction(direction, bodyYaw);
        }
    }

    /** Every visible dash, keyed by entity id: local and each observer's. */
    private static final Map<Integer, Motion> MOTIONS = new HashMap<>();

    public static void reset() {
        MOTIONS.clear();
        active = common = spear = light = false;
        velocity = Vec3.ZERO;
        lastMovement = Vec3.ZERO;
        level = null;
    }

    public static boolean active() {
        return active;
    }

    /**
     * Stops local movement and stamps the tick on the local motion, but only if it has not already
     * ended.
     */
    public static void interruptForBlue() {
        active = false;
        velocity = Vec3.ZERO;
        var player = Minecraft.getInstance().player;
        var world = Minecraft.getInstance().level;
        if (player != null && world != null) {
            var motion = MOTIONS.get(player.getId());
            if (motion != null && motion.ended == Long.MAX_VALUE) motion.ended = world.getGameTime();
        }
    }

    public static boolean spearDash(Entity entity) {
        var motion = MOTIONS.get(entity.getId());
        // Only a running spear dash in the tracked level counts.
        return entity.level() == level && motion != null && motion.spear && motion.ended == Long.MAX_VALUE;
    }

    public static Vec3 direction(Entity entity) {
        var motion = MOTIONS.get(entity.getId());
        return entity.level() == level && motion != null ? motion.direction : null;
    }

    public static boolean light(Entity entity) {
        var motion = MOTIONS.get(entity.getId());
        return entity.level() == level && motion != null && motion.light;
    }

    public static boolean dashing(Entity entity) {
        var motion = MOTIONS.get(entity.getId());
        // A running dash whose packets stop stays "dashing" for only 6 ticks past the last one.
        return entity.level() == level && motion != null && motion.ended == Long.MAX_VALUE
                && entity.level().getGameTime() <= motion.last + 6;
    }

    public static float spearWeight(Entity entity, float pt) {
        var motion = MOTIONS.get(entity.getId());
        // No level check here; pose() returns zeros for another level.
        return motion != null && motion.spear ? pose(entity, pt)[0] : 0;
    }

    private static void rememberMovement() {
        var minecraft = Minecraft.getInstance();
        // Input is ignored while a screen is open, so typing in menus leaves lastMovement
        // unchanged.
        if (minecraft.player == null || minecraft.gui.screen() != null) return;
        // Each axis is -1, 0 or 1, and opposing keys cancel.
        double f = (minecraft.options.keyUp.isDown() ? 1 : 0) - (minecraft.options.keyDown.isDown() ? 1 : 0);
        double s = (minecraft.options.keyLeft.isDown() ? 1 : 0) - (minecraft.options.keyRight.isDown() ? 1 : 0);
        if (f == 0 && s == 0) return;
        double yaw = Math.toRadians(minecraft.player.getYRot());
        // At yaw 0, forward alone gives (0,0,1), left alone gives (1,0,0), and both give
        // (1,0,1)/√2.
        lastMovement = new Vec3(-Math.sin(yaw) * f + Math.cos(yaw) * s, 0, Math.cos(yaw) * f + Math.sin(yaw) * s).normalize();
    }

    /** Fresh input for the burst that precedes its server ACK. */
    public static Vec3 direction() {
        var minecraft = Minecraft.getInstance();
        if (level != minecraft.level) { reset(); level = minecraft.level; }
        rememberMovement();
        // A remembered direction wins; without one, a player-less client faces +Z and otherwise
        // the direction follows yaw.
        if (lastMovement.lengthSqr() > 1.0E-3) return lastMovement;
        if (minecraft.player == null) return new Vec3(0, 0, 1);
        return Vec3.directionFromRotation(0, minecraft.player.getYRot());
    }

    public static void handle(TojiDashPayload payload) {
        var minecraft = Minecraft.getInstance();
        // Packets arriving with no loaded level are dropped.
        if (minecraft.level == null) return;
        if (level != minecraft.level) { reset(); level = minecraft.level; }
        // Blue breaks the local dash regardless of which packet reaches the client first.
        if (minecraft.player != null && payload.entityId() == minecraft.player.getId() && ClientBluePull.active(minecraft.player)) {
            interruptForBlue();
            return;
        }
        long now = minecraft.level.getGameTime();
        var motion = MOTIONS.get(payload.entityId());

        if (payload.active()) {
            // A fresh record starts when none exists, the last one has ended, or any flag differs;
            // otherwise only last is refreshed.
            if (motion == null || motion.ended != Long.MAX_VALUE
                    || motion.spear != payload.spear() || motion.common != payload.common()
                    || motion.light != payload.light()) {
                var body = minecraft.level.getEntity(payload.entityId());
                // An unknown entity gets body yaw 0 for its step direction.
                motion = new Motion(now, payload.velocity().normalize(), payload.spear(), payload.common(), payload.light(),
                        body == null ? 0 : body.getYRot());
                MOTIONS.put(payload.entityId(), motion);
                DashMistTrail.started(body, motion.direction, motion.light);
                // Every dash but the light one kicks up wind.
                if (!motion.light) MovementWind.smallJump(body);
                // The received packet is the authoritative start for remote players too.
                if (!motion.common) TojiMotionFx.dashStarted(body, motion.direction, motion.spear);
            }
            // Refreshing last keeps dashing() and pose() alive between packets.
            motion.last = now;
        } else if (motion != null) {
            // End effects fire once, for a running non-common dash, even when several end packets
            // arrive.
            if (motion.ended == Long.MAX_VALUE && !motion.common) {
                TojiMotionFx.dashEnded(minecraft.level.getEntity(payload.entityId()), motion.direction, motion.spear);
            }
            // min keeps the first end tick, for example one already set by interruptForBlue.
            motion.ended = Math.min(motion.ended, now);
        }

        // Everything below changes only the local player's movement state.
        if (minecraft.player == null || payload.entityId() != minecraft.player.getId()) return;
        boolean wasActive = active;
        active = payload.active();
        spear = payload.spear();
        common = payload.common();
        light = payload.light();
        velocity = payload.velocity();
        destination = payload.destination();
        // move() keeps driving for 5 ticks past this packet even if the next one is late.
        until = now + 5;
        // Release velocity is applied only on the transition from active to inactive, not on
        // repeated inactive packets.
        if (!active && wasActive) {
            if (common) {
                // A light dash continues along held input with the packet's vertical speed;
                // others keep the packet velocity.
                minecraft.player.setDeltaMovement(light
                        ? continuation(minecraft.player, Vec3.ZERO).with(Direction.Axis.Y, payload.velocity().y)
                        : payload.velocity());
                return;
            }
            // A running leap owns vertical motion, even on the frame the dash ends.
            double y = ClientTojiLeap.age(minecraft.player) >= 0
                    ? ClientTojiLeap.velocity(minecraft.player)
                    : (spear ? payload.velocity().y : minecraft.player.getDeltaMovement().y);
            // With no movement key held, the horizontal release falls back to the packet velocity.
            var released = continuation(minecraft.player, payload.velocity());
            minecraft.player.setDeltaMovement(released.x, y, released.z);
        }
    }

    /**
     * pose() returns weight, age, pitch, spear flag, common flag and step ordinal, or three zeros
     * when there is nothing to show.
     */
    public static float[] pose(Entity entity, float pt) {
        if (entity.level() != level) return new float[3];
        var motion = MOTIONS.get(entity.getId());
        if (motion == null) return new float[3];
        double age = entity.level().getGameTime() + pt;
        // The effective end is the earlier of the real end and 6 ticks after the last packet.
        double end = Math.min(motion.ended, motion.last + 6);
        double release = entity.level().getGameTime() + pt;
        // Weight rises over 2 ticks and fades over 6; began 100, last 110, still running, gives
        // end 116, weight 1 at tick 103 and 0.5 at tick 119.
        float blend = smooth((float) (age - motion.began) / 2) * (1 - smooth((float) (release - end) / 6));
        // Weight, age, pitch, spear flag, common flag, step direction.
        return new float[]{blend, (float) (age - motion.began),
                (float) Math.asin(-Math.clamp(motion.direction.y, -1, 1)),
                motion.spear ? 1 : 0, motion.common ? 1 : 0, motion.step.ordinal()};
    }

    private static float smooth(float value) {
        // Smoothstep on the clamped input: 0 maps to 0, 0.5 to 0.5 and 1 to 1.
        value = Mth.clamp(value, 0, 1);
        return value * value * (3 - 2 * value);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.level != level) { reset(); level = minecraft.level; }
        rememberMovement();
        if (minecraft.level == null) return;
        // Drops a record 7 ticks after its effective end, once the 6-tick fade is done (end 116
        // goes at tick 124), or as soon as its entity is gone.
        MOTIONS.entrySet().removeIf(e ->
                minecraft.level.getGameTime() > Math.min(e.getValue().ended, e.getValue().last + 6) + 7
                || minecraft.level.getEntity(e.getKey()) == null);
    }

    /**
     * Returns true only when it moved the player itself this call.
     */
    public static boolean move(LocalPlayer player) {
        if (ClientBluePull.active(player)) { interruptForBlue(); return false; }
        var minecraft = Minecraft.getInstance();
        // Stops on a level mismatch, an expired hold window, missing progression (common dashes
        // skip this, and yuta covers spear only), death or an active bisect.
        if (minecraft.level == null || minecraft.level != level
                || minecraft.level.getGameTime() > until
                || (!common && !ClientProgression.toji() && !(ClientProgression.yuta() && spear))
                || !player.isAlive() || ClientBisect.active(player)) {
            active = false;
            velocity = Vec3.ZERO;
            return false;
        }
        if (!active) return false;
        // A near-zero step has no direction to normalize, so the dash ends.
        if (velocity.lengthSqr() < 1.0E-8) {
            active = false;
            return false;
        }
        Vec3 direction = velocity.normalize();
        // Remaining distance along the travel line; zero or negative means the destination is
        // reached or passed.
        double covered = destination.subtract(player.position()).dot(direction);
        // Aimed dashes keep their vertical speed at zero unless a leap is running.
        boolean aimed = spear || (common && TojiDash.quickStepUsesPitch(direction));
        // A running leap keeps its curve mid-dash; otherwise aimed dashes hold vertical still
        // and the rest keep their current vertical speed.
        double yAuthority = ClientTojiLeap.age(player) >= 0 ? ClientTojiLeap.velocity(player)
                : (aimed ? 0 : player.getDeltaMovement().y);
        if (covered <= 0.001) {
            active = false;
            if (common) {
                // Common dashes hand off either to held input, or to the carry that TojiDash
                // computes from ground state and movement speed.
                player.setDeltaMovement(light
                        ? continuation(player, Vec3.ZERO).with(Direction.Axis.Y,
                                aimed ? 0 : yAuthority)
                        : com.valmetra.ability.TojiDash.quickStepCarry(direction, player.onGround(),
                                player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED),
                                yAuthority));
                return false;
            }
            // Carry into held input, or keep a damped forward carry when nothing is held.
            Vec3 released = continuation(player, direction.scale(player.onGround()
                    ? Math.min(0.4, player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED))
                    : 0.3));
            // A spear adds the vertical authority to the carry's own y; other dashes replace y
            // with it.
            player.setDeltaMovement(spear ? released.add(0, yAuthority, 0)
                    : released.with(Direction.Axis.Y, yAuthority));
            return false;
        }
        // The last step is shortened to land on the destination; speed 1.5 with 0.6 left moves
        // 0.6.
        Vec3 move = direction.scale(Math.min(velocity.length(), Math.max(0, covered)));
        // Vertical authority is added so covering the horizontal distance does not erase a rising leap.
        move = move.add(0, yAuthority, 0);
        // The delta is set before move() so both carry the same vector.
        player.setDeltaMovement(move);
        player.move(MoverType.SELF, move);
        // Unaimed dashes let vertical ballistics advance normally.
        if (!aimed)
            player.setDeltaMovement(player.getDeltaMovement().with(Direction.Axis.Y,
                    (player.getDeltaMovement().y - player.getGravity()) * 0.98));
        // Dash travel never builds up fall distance.
        player.resetFallDistance();
        return true;
    }

    /**
     * The held horizontal input direction at the player's movement speed (capped at 0.4),
     * or the fallback when no movement key is held.
     */
    private static Vec3 continuation(LocalPlayer player, Vec3 fallback) {
        var options = Minecraft.getInstance().options;
        double forward = (options.keyUp.isDown() ? 1 : 0) - (options.keyDown.isDown() ? 1 : 0);
        double side = (options.keyLeft.isDown() ? 1 : 0) - (options.keyRight.isDown() ? 1 : 0);
        // Any held key overrides the fallback, even when the resulting direction is zero length.
        if (forward == 0 && side == 0) return fallback;
        double yaw = Math.toRadians(player.getYRot());
        // Movement speed is capped at 0.4, so faster speed effects do not stretch the carry.
        double heldSpeed = Math.min(0.4, player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED));
        return new Vec3(-Math.sin(yaw) * forward + Math.cos(yaw) * side,
                0, Math.cos(yaw) * forward + Math.sin(yaw) * side).normalize().scale(heldSpeed);
    }

    private ClientTojiDash() {}
}
