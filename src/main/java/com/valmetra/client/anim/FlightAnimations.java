/*
 * Keeps a per-player flight state on the client and turns it into a leaning, bobbing model pose.
 * tick() must run once per client tick. It prunes and refreshes the STATES map, measures each
 * player's movement since the last tick, and eases six pose slots toward targets derived from that
 * movement. blend() and apply() run at render time and only read STATES, interpolating each slot
 * pair by the partial tick. reset() empties the map, and hand() returns a fixed first-person arm
 * frame that does not read STATES.
 */
package com.valmetra.client.anim;

import com.valmetra.client.ClientSpatialMovement;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Tracks each player's movement per tick and uses it to lean and pose the player model
 * while flying.
 */
public final class FlightAnimations {
    /**
     * Keyed by entity id, so it is shared between tick() and the render-side reads; an entry
     * exists only after tick() has seen that player.
     */
    private static final Map<Integer, Motion> STATES = new HashMap<>();

    private static final class Motion {
        final Entity entity;
        /**
         * Three (previous, current) pairs: slots 0/1 hold the flight blend, 2/3 the forward lean
         * and 4/5 the sideways lean.
         */
        final float[] pose = new float[6];
        /**
         * Position at the previous tick, used to get a per-tick movement delta.
         */
        Vec3 last;

        Motion(Entity entity) {
            this.entity = entity;
            this.last = entity.position();
        }
    }

    private FlightAnimations() {
    }

    public static void reset() {
        STATES.clear();
    }

    public static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // Drops entries whose id no longer resolves to an entity in the current level, so the map
        // does not keep players who have left.
        STATES.keySet().removeIf(id -> level.getEntity(id) == null);
        for (AbstractClientPlayer player : level.players()) {
            // A fresh Motion is made when the id maps to a different entity object, so its stale
            // position and pose are not reused.
            Motion motion = STATES.compute(player.getId(), (id, old) ->
                    old == null || old.entity != player ? new Motion(player) : old);
            Vec3 position = player.position();
            Vec3 delta = position.subtract(motion.last);
            motion.last = position;
            // A move of more than 2 blocks in one tick (squared length above 4) is treated as a
            // teleport and zeroed, so it causes no lean spike.
            if (delta.lengthSqr() > 4.0) {
                delta = Vec3.ZERO;
            }

            float[] s = motion.pose;
            // Each current value is copied to its previous slot before updating, giving render
            // code two ticks to interpolate between.
            s[0] = s[1];
            s[2] = s[3];
            s[4] = s[5];
            // Moves 23% of the remaining gap toward 1 while flying or 0 otherwise; starting from
            // 0, a flying player reaches 0.23 after one tick and about 0.41 after two.
            s[1] += (((ClientSpatialMovement.flying(player) ? 1f : 0f) - s[1]) * 0.23f);

            double yaw = Math.toRadians(player.getYRot());
            double dx = delta.x;
            double dz = delta.z;
            // v is movement along the facing direction, doubled and clamped; at yaw 0 with dz =
            // 0.3, v = 0.6, and with dz = 0.5 the 1.0 result is clamped to 0.75.
            float v = Mth.clamp((float) (-Math.sin(yaw) * dx + Math.cos(yaw) * dz) * 2f, -0.35f, 0.75f);
            // h is the sideways component, unscaled and clamped to ±0.22.
            float h = Mth.clamp((float) (Math.cos(yaw) * dx + Math.sin(yaw) * dz), -0.22f, 0.22f);
            s[3] += (v - s[3]) * 0.18f;
            s[5] += (h - s[5]) * 0.16f;
        }
    }

    /**
     * Returns 0 for an entity that tick() has not tracked.
     */
    public static float blend(Entity entity, float pt) {
        Motion motion = STATES.get(entity.getId());
        return motion == null ? 0f : Mth.lerp(pt, motion.pose[0], motion.pose[1]);
    }

    public static void apply(HumanoidModel<?> model, HumanoidRenderState state) {
        // Leaves riders, elytra gliders and non-avatar states with their normal pose.
        if (!(state instanceof AvatarRenderState avatar)
                || state.isPassenger
                || state.isFallFlying) {
            return;
        }
        Motion motion = STATES.get(avatar.id);
        if (motion == null) {
            return;
        }
        float[] s = motion.pose;
        float pt = Mth.clamp(state.partialTick, 0f, 1f);
        float blend = Mth.lerp(pt, s[0], s[1]);
        // Below this blend the player is treated as not flying, and the model is left untouched.
        if (blend < 0.001f) {
            return;
        }

        float v = Mth.lerp(pt, s[2], s[3]);
        float h = Mth.lerp(pt, s[4], s[5]);
        // Idle bob with a period of about 74 ticks (2π / 0.085).
        float breath = (float) Math.sin(state.ageInTicks * 0.085f);
        float pitch = v * blend;
        float roll = h * blend;

        // Root rotation and offset are added to whatever the model already has, scaled by blend so
        // they fade in and out with flight.
        model.root().xRot += pitch;
        model.root().zRot -= roll;
        model.root().y += breath * 0.22f * blend;
        // Counter-tilts the head by 80% of the body pitch so the gaze stays closer to level.
        model.head.xRot -= pitch * 0.8f;

        // Each leg is pulled toward a trailing target by blend; the two legs get slightly
        // different angles and opposite breath offsets so they do not move in lockstep.
        model.rightLeg.xRot = Mth.lerp(blend, model.rightLeg.xRot, 0.16f + v * 0.35f + breath * 0.035f);
        model.leftLeg.xRot = Mth.lerp(blend, model.leftLeg.xRot, 0.24f + v * 0.28f - breath * 0.035f);
        model.rightLeg.zRot = Mth.lerp(blend, model.rightLeg.zRot, 0.07f);
        model.leftLeg.zRot = Mth.lerp(blend, model.leftLeg.zRot, -0.07f);

        // An arm is only reposed when it holds nothing and no attack swing is running, so item and
        // swing poses keep priority.
        if (state.rightArmPose == HumanoidModel.ArmPose.EMPTY && state.attackTime < 0.01f) {
            model.rightArm.xRot = Mth.lerp(blend, model.rightArm.xRot, 0.12f + v * 0.5f);
            model.rightArm.zRot = Mth.lerp(blend, model.rightArm.zRot, 0.18f + breath * 0.02f);
        }
        if (state.leftArmPose == HumanoidModel.ArmPose.EMPTY && state.attackTime < 0.01f) {
            model.leftArm.xRot = Mth.lerp(blend, model.leftArm.xRot, 0.17f + v * 0.42f);
            model.leftArm.zRot = Mth.lerp(blend, model.leftArm.zRot, -0.18f - breath * 0.02f);
        }
    }

    /**
     * Fixed aimed arm pose for first person: side mirrors x for the left arm, and the breath term
     * bobs the hand height by up to 0.012.
     */
    public static FirstPersonArms.Frame hand(HumanoidArm arm, boolean slim, float age) {
        float side = arm == HumanoidArm.RIGHT ? 1 : -1;
        float breath = (float) Math.sin(age * 0.085f) * 0.012f;
        float capeBulge = 0.05f;
        return FirstPersonArms.aimed(
                arm,
                slim,
                new Vector3f(side * 0.36f, -0.15f + breath, capeBulge),
                new Vector3f(side * 0.10f, -0.14f, -0.65f).normalize(),
                0.30f);
    }
}
