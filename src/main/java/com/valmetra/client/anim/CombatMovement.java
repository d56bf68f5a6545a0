/*
 * Tracks each nearby player's movement on the client tick and layers it onto humanoid model poses
 * at render time. tick() compares each player's position with the previous tick, eases run, air,
 * landing, vertical-velocity and horizontal-move values in a Motion kept per entity id, and saves
 * the old values for interpolation. The render-state modifier lerps those into a five-float array
 * under POSE. apply() and elbow() read that array for third-person models, while hands() reads
 * STATES directly for the local player's first-person arms. STATES is cleared whenever the client
 * level changes.
 */
package com.valmetra.client.anim;

import com.valmetra.ValmeTra;
import com.valmetra.client.ClientBisect;
import com.valmetra.client.ClientCombat;
import com.valmetra.client.ClientSpatialMovement;
import com.valmetra.client.ClientTojiDash;
import com.valmetra.client.ClientTojiLeap;

import it.unimi.dsi.fastutil.doubles.Double2DoubleFunction;

import java.util.HashMap;
import java.util.Map;

import mod.azure.azurelib.animation.easing.AzEasingTypes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/**
 * Combat locomotion layered onto the combat stance, derived from each nearby player's actual
 * per-tick movement and blended through eased ramps.
 *
 * Running leans the torso, drives the legs and adds a counter-swing on the combat-posed arms.
 * Airborne motion shapes legs and arms by rising, apex and falling phases, and landing briefly
 * absorbs the impact. Punches and blocks reduce the arm layer, the combat blend gates everything,
 * the bisect pose takes priority, and passengers/fall-flying/swimming are left untouched.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class CombatMovement {
    /**
     * Holds five interpolated values in the order run, air, land, vertical velocity, move; null
     * when the player has no tracked Motion.
     */
    public static final ContextKey<float[]> POSE = new ContextKey<>(ValmeTra.id("combat_movement"));

    /**
     * Ease-in-out sine curve; ease() clamps its input to 0..1 before it is mapped.
     */
    private static final Double2DoubleFunction EASE = AzEasingTypes.EASE_IN_OUT_SINE.buildTransformer(null);

    /**
     * Per-player tick state; every value has an old copy so rendering can lerp between the
     * previous and current tick.
     */
    private static final class Motion {
        float run, oldRun; // 0 idle → 1 sprinting
        float air, oldAir; // 0 grounded → 1 airborne
        float land, oldLand; // impact recovery
        float vy, oldVy; // smoothed vertical velocity (blocks/tick)
        float move, oldMove; // horizontal movement amount
        boolean ground = true;
        /**
         * Position at the previous tick; its difference to the current position is the per-tick
         * movement.
         */
        Vec3 last;

        Motion(Entity e) {
            last = e.position();
        }
    }

    /**
     * Keyed by entity id; entries go when the entity is gone, is over 64 blocks away, or the level
     * changes.
     */
    private static final Map<Integer, Motion> STATES = new HashMap<>();
    /**
     * Last seen level, compared by identity to detect a world switch.
     */
    private static Object world;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Runs before the null check so that leaving a world also clears ids from the old one.
        if (world != mc.level) { STATES.clear(); world = mc.level; }
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        STATES.keySet().removeIf(id -> mc.level.getEntity(id) == null);
        for (AbstractClientPlayer p : mc.level.players()) {
            // 4096 is 64 squared, so farther players are dropped and start fresh if they come
            // back.
            if (p.distanceToSqr(mc.player) > 4096) { STATES.remove(p.getId()); continue; }
            // A new Motion records the current position, so its first delta is zero.
            Motion s = STATES.computeIfAbsent(p.getId(), id -> new Motion(p));
            Vec3 d = p.position().subtract(s.last);
            s.last = p.position();
            // When not eligible every target becomes zero, so the values ease out instead of
            // snapping.
            boolean eligible = ClientCombat.isActive(p) && p.isAlive()
                && !p.isSpectator()
                && !p.isPassenger()
                && !p.isSwimming()
                && !p.isFallFlying()
                && !ClientSpatialMovement.flying(p)
                && ClientTojiDash.pose(p, 0F)[0] < 0.01F
                && ClientTojiLeap.age(p) < 0;

            // The previous values are saved before updating so the renderer lerps between ticks.
            s.oldRun = s.run;
            s.oldAir = s.air;
            s.oldLand = s.land;
            s.oldVy = s.vy;
            s.oldMove = s.move;

            // The target is horizontal speed normalised to 0.24 blocks per tick; moving 0.12 gives
            // a target of 0.5, and from rest move reaches 0.175 after one tick.
            s.move += ((eligible ? Math.min(1F, (float) d.horizontalDistance() / 0.24F) : 0F) - s.move) * 0.35F;

            // Three times the horizontal distance, so 0.33 blocks per tick already saturates; only
            // sprinting on the ground counts.
            float target = eligible && p.onGround() && p.isSprinting()
                ? Math.min(1F, (float) d.horizontalDistance() * 3F)
                : 0F;
            s.run += (target - s.run) * 0.28F;

            float airTarget = eligible && !p.onGround() ? 1F : 0F;
            // Rises faster (0.48 per tick) than it settles (0.32).
            s.air += (airTarget - s.air) * (airTarget > 0F ? 0.48F : 0.32F);

            // s.ground still holds last tick's state, so this fires on the first grounded tick,
            // using the vy from before this tick's update; vy −0.5 gives land 0.35+0.55=0.9.
            if (eligible && p.onGround() && !s.ground)
                s.land = Math.min(1F, 0.35F + Math.abs(s.vy) * 1.1F);
            else
                s.land *= 0.68F;

            // The vertical delta is clamped to −0.8..0.6 before smoothing.
            s.vy += (Math.clamp((float) d.y, -0.8F, 0.6F) - s.vy) * 0.65F;
            s.ground = p.onGround();

            // Snap (not lerp) all blends instead of sliding if an entity teleports.
            if (d.lengthSqr() > 16) {
                // The threshold 16 is a squared length, so a jump of more than 4 blocks in one
                // tick counts as a teleport.
                s.oldRun = s.run = 0F;
                s.oldAir = s.air = 0F;
                s.oldLand = s.land = 0F;
                s.oldVy = s.vy = 0F;
                s.oldMove = s.move = 0F;
            }
        }
    }

    @SubscribeEvent
    public static void register(RegisterRenderStateModifiersEvent e) {
        // Copies each tracked player's Motion, lerped by the partial tick, into the avatar render
        // state.
        e.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(T p, AvatarRenderState s) {
                Motion st = STATES.get(p.getId());
                float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true);
                // A null entry makes groundWeight() return 1 and makes apply() and elbow() leave
                // the model as it is.
                s.setRenderData(POSE, st == null ? null : new float[] {
                    Mth.lerp(pt, st.oldRun, st.run), Mth.lerp(pt, st.oldAir, st.air),
                    Mth.lerp(pt, st.oldLand, st.land), Mth.lerp(pt, st.oldVy, st.vy),
                    Mth.lerp(pt, st.oldMove, st.move)});
            }
        });
    }

    public static float ease(float v) {
        return (float) EASE.get(Math.clamp(v, 0F, 1F));
    }

    /** Separates the shared run signal into ground and air layers. */
    public static float groundWeight(HumanoidRenderState s) {
        // Returns 1 minus the eased air value, so the run layer fades while airborne, and 1 when
        // there is no data.
        float[] p = s.getRenderData(POSE);
        return p == null ? 1F : 1F - ease(p[1]);
    }

    /**
     * Mutates the model parts in place; returns early without data, when riding, fall-flying,
     * swimming or in the bisect pose, or when the summed weights stay below 0.002.
     */
    public static void apply(HumanoidModel<?> m, HumanoidRenderState s) {
        float[] p = s.getRenderData(POSE);
        if (p == null || s.isPassenger || s.isFallFlying || s.swimAmount > 0F) return;
        // Do not alter the bisect pose.
        if (s.getRenderData(ClientBisect.POSE) != null) return;
        // Defaults to 0, so without the combat stance run, air and land are all 0 and the early
        // return below is taken.
        float combat = s.getRenderDataOrDefault(CastAnimations.COMBAT_BLEND, 0F);
        float run = ease(p[0]) * groundWeight(s) * combat;
        float air = ease(p[1]) * combat;
        float land = p[2] * combat;
        // The stronger of the two punches; −1 is passed when a hand has no punch.
        float strike = Math.max(CombatStance.strikeWeight(
            s.getRenderDataOrDefault(CastAnimations.PUNCH_RIGHT, -1F)),
            CombatStance.strikeWeight(s.getRenderDataOrDefault(CastAnimations.PUNCH_LEFT, -1F)));
        // The share left for the arm layers; a full punch or a full block drives it to 0.
        float free = (1F - strike) * (1F - s.getRenderDataOrDefault(CastAnimations.BLOCK_BLEND, 0F));
        // 0.6662 is the walk-cycle frequency vanilla HumanoidModel uses for its limb swing, so
        // this layer stays in step with it.
        float w = s.walkAnimationPos * 0.6662F;
        float c = Mth.sin(w);
        float lift = rise(p[3]);
        float drop = fall(p[3]);
        // Near 1 around the apex, while |vy| is at most 0.025, and 0 once |vy| reaches 0.205.
        float hang = 1F - ease((Math.abs(p[3]) - 0.025F) / 0.18F);
        // Horizontal movement amount; poses without it fall back to the run signal.
        float stride = p.length > 4 ? ease(p[4]) : ease(p[0]);
        // Torso pitch in the air and the landing lean only apply when both arms are in the combat
        // pose.
        boolean sorcerer = s.rightArmPose == CastAnimations.COMBAT_POSE.getValue()
            && s.leftArmPose == CastAnimations.COMBAT_POSE.getValue();
        float airbornePose = sorcerer ? free : 0F;
        if (run + air + land < 0.002F) return;

        float cs = Mth.cos(w);
        // The rotations from before this layer, so the pivot corrections can use the change in
        // angle.
        float px = m.body.xRot, py = m.body.yRot;

        // Torso lean and counter-rotation from running and the jump phase.
        float airPitch = (0.025F + 0.13F * lift - 0.065F * drop + 0.055F * stride) * air * airbornePose;
        m.body.xRot += (0.025F + 0.012F * Mth.cos(2F * w)) * run + airPitch + 0.15F * land * airbornePose;
        m.body.zRot += 0.045F * c * run;
        m.body.yRot -= 0.07F * cs * run * free;
        // Keeps body and head on a pivot 12 units away as the torso pitches; pitching from 0 to
        // 0.1 gives a shift of about −1.2 and adds about 0.06 to fall.
        float shift = -12F * (Mth.sin(m.body.xRot) - Mth.sin(px));
        float fall = 0.85F * land + 0.28F * run * (1F - Mth.cos(2F * w))
            - 0.35F * air * lift * airbornePose
            + 12F * (Mth.cos(px) - Mth.cos(m.body.xRot));
        m.body.z += shift;
        m.head.z += shift;
        m.body.y += fall;
        m.head.y += fall;
        m.head.xRot -= 0.025F * run + airPitch * 0.55F;
        // Arms are parented to the body, so mathematically cancel its pivot transform instead of
        // leaving additive offsets behind: the body+arms remain coherent while dropping/pitching.
        float armDrop = fall + 2F * (Mth.cos(m.body.xRot) - Mth.cos(px));
        float armShift = shift + 2F * (Mth.sin(m.body.xRot) - Mth.sin(px));
        m.rightArm.y += armDrop;
        m.leftArm.y += armDrop;
        m.rightArm.z += armShift;
        m.leftArm.z += armShift;
        // The same correction for body yaw with a radius of 5, applied with opposite signs to the
        // two arms.
        float planted = 5F * (Mth.cos(py) - Mth.cos(m.body.yRot));
        float shoulderTurn = 5F * (Mth.sin(m.body.yRot) - Mth.sin(py));
        m.rightArm.x += planted;
        m.leftArm.x -= planted;
        m.rightArm.z += shoulderTurn;
        m.leftArm.z -= shoulderTurn;

        // Ground drive: running leg stride with a lift on the forward foot.
        float ground = 1.08F * cs + 0.09F * Mth.sin(2F * w);
        m.rightLeg.xRot = Mth.lerp(run, m.rightLeg.xRot, ground);
        m.leftLeg.xRot = Mth.lerp(run, m.leftLeg.xRot, -ground);
        // The right leg lifts on the positive half of the sine and the left on the negative half,
        // squared so each lift eases in.
        float contact = Math.max(0F, c), trail = Math.max(0F, -c);
        m.rightLeg.y -= 0.6F * contact * contact * run;
        m.leftLeg.y -= 0.6F * trail * trail * run;

        // Air legs: a leg exchange over the jump plus a tuck by phase. Landing bends the legs to
        // absorb the impact.
        float kick = ease((0.38F - p[3]) / 0.72F);
        float drive = Mth.cos(kick * Mth.PI) * (0.13F + 0.12F * stride);
        float tuck = 0.015F + 0.055F * lift + 0.025F * hang - 0.02F * drop;
        // This lerp comes after the ground drive, so the air pose overrides the stride.
        m.rightLeg.xRot = Mth.lerp(air, m.rightLeg.xRot, tuck + drive);
        m.leftLeg.xRot = Mth.lerp(air, m.leftLeg.xRot, tuck - drive);
        m.rightLeg.xRot -= 0.09F * land;
        m.leftLeg.xRot -= 0.075F * land;
        m.rightLeg.y -= 0.38F * air * hang + 0.18F * land;
        m.leftLeg.y -= 0.32F * air * hang + 0.16F * land;

        // Only arms in the combat pose move: run swing, raised while rising, lowered on the fall,
        // widened for balance in the air; punches and blocks reduce the layer.
        float arms = (-0.36F * lift + 0.23F * drop + 0.07F * hang) * air - 0.2F * land;
        if (s.rightArmPose == CastAnimations.COMBAT_POSE.getValue()) {
            m.rightArm.xRot += free * (-0.79F * run * cs + arms);
            m.rightArm.yRot += 0.14F * c * run * free;
        }
        if (s.leftArmPose == CastAnimations.COMBAT_POSE.getValue()) {
            m.leftArm.xRot += free * (0.79F * run * cs + arms * 0.9F);
            m.leftArm.yRot += 0.14F * c * run * free;
        }
        // Counters the leg exchange with the opposite-side arm.
        if (s.rightArmPose == CastAnimations.COMBAT_POSE.getValue()) m.rightArm.xRot -= drive * 0.28F * air * free;
        if (s.leftArmPose == CastAnimations.COMBAT_POSE.getValue()) m.leftArm.xRot += drive * 0.28F * air * free;
        float widen = (0.1F + 0.12F * hang + 0.04F * stride) * air * free;
        if (s.rightArmPose == CastAnimations.COMBAT_POSE.getValue()) m.rightArm.zRot += widen;
        if (s.leftArmPose == CastAnimations.COMBAT_POSE.getValue()) m.leftArm.zRot -= widen;
    }

    /**
     * 0 at vy −0.015 or below and 1 at vy 0.285 or above.
     */
    private static float rise(float vy) {
        return ease((vy + 0.015F) / 0.3F);
    }

    /**
     * 0 at vy −0.015 or above and 1 at vy −0.335 or below.
     */
    private static float fall(float vy) {
        return ease((-vy - 0.015F) / 0.32F);
    }

    /**
     * Returns v plus this layer's offset for one arm, or v unchanged without data or when that arm
     * is not in the combat pose; here free also includes the combat blend.
     */
    public static float elbow(HumanoidRenderState s, HumanoidArm arm, float v) {
        float[] p = s.getRenderData(POSE);
        if (p == null || s.isPassenger || s.isFallFlying || s.swimAmount > 0F) return v;
        boolean right = arm == HumanoidArm.RIGHT;
        if ((right ? s.rightArmPose : s.leftArmPose) != CastAnimations.COMBAT_POSE.getValue()) return v;
        float strike = Math.max(CombatStance.strikeWeight(
            s.getRenderDataOrDefault(CastAnimations.PUNCH_RIGHT, -1F)),
            CombatStance.strikeWeight(s.getRenderDataOrDefault(CastAnimations.PUNCH_LEFT, -1F)));
        float free = (1F - strike) * (1F - s.getRenderDataOrDefault(CastAnimations.BLOCK_BLEND, 0F))
            * s.getRenderDataOrDefault(CastAnimations.COMBAT_BLEND, 0F);
        // The phase is shifted by 0.38 and its sign flipped for the left arm.
        float stride = Mth.cos(s.walkAnimationPos * 0.6662F - 0.38F) * (right ? 1 : -1);
        // A fixed −0.13 bend plus a ±0.23 swing, faded while airborne.
        float run = ease(p[0]) * groundWeight(s) * (0.23F * stride - 0.13F);
        float air = ease(p[1]) * (-0.42F * rise(p[3]) + 0.15F * fall(p[3]));
        return v + free * (run + air + 0.12F * p[2]);
    }

    /**
     * Adds first-person offsets in place to p, which must hold at least nine entries, using the
     * local player's Motion; does nothing without a player or a state.
     */
    public static void hands(float[] p, HumanoidArm a, float punch, float other, float block) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        Motion s = STATES.get(mc.player.getId());
        if (s == null) return;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float free = (1F - block) * (1F - Math.max(CombatStance.strikeWeight(punch),
            CombatStance.strikeWeight(other)));
        float air = ease(Mth.lerp(pt, s.oldAir, s.air));
        // Running fades by the eased air value here instead of by groundWeight().
        float run = ease(Mth.lerp(pt, s.oldRun, s.run)) * (1F - air) * free;
        air *= free;
        float land = Mth.lerp(pt, s.oldLand, s.land) * free;
        // Adding PI to the left arm's phase makes the arms swing opposite each other.
        float w = mc.player.walkAnimation.position(pt) * 0.6662F + (a == HumanoidArm.LEFT ? Mth.PI : 0F);
        float c = Mth.sin(w);
        float vy = Mth.lerp(pt, s.oldVy, s.vy);
        float lift = rise(vy);
        float drop = fall(vy);
        // First-person arms use their own phase-offset elbow/wrist cadence; the action easing still
        // prevents this from penetrating a punch/block or an airborne transition.
        float elbow = Mth.sin(w - 0.45F);
        p[0] += 0.012F * run * elbow;
        p[2] += 0.034F * run * elbow;
        p[3] += 0.03F * run * elbow;
        p[7] += 0.078F * run * elbow;
        p[8] += 0.1F * run * elbow;
        p[4] += 0.078F * run * c + air * (0.035F * lift - 0.02F * drop) - 0.025F * land;
        p[5] += 0.13F * run * c + air * (-0.03F * lift + 0.025F * drop);
        p[1] += 0.012F * air * lift - 0.012F * land;
    }

    private CombatMovement() {}
}
