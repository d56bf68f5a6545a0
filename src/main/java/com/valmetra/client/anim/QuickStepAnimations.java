/*
 * Turns a quick step's motion into one of four facing-relative directions and builds poses for
 * that direction: a fourteen-value whole-body array, an elbow bend and a first-person arm frame.
 * Callers either classify a world vector with the yaw overload or read a direction index already
 * stored in slot 5 of a state array. apply takes that state array (weight, age, look, an optional
 * arm flag, direction), rebuilds the pose from direction and age, and blends it into the model.
 * Rotations are lerped by weight, but the part offsets that fake a low pivot are added on top of
 * the current positions.
 */
package com.valmetra.client.anim;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Pose library for the quick step. The direction is taken relative to the player's facing and
 * rendered as a whole-body pose, plus a matching first-person arm frame.
 */
public final class QuickStepAnimations {
    public enum Direction {
        FORWARD,
        BACKWARD,
        LEFT,
        RIGHT
    }

    /**
     * Projects the world vector onto the player's forward and sideways axes. Example at yaw 0:
     * forward equals world.z and strafe equals world.x, so (0,0,1) gives FORWARD and (1,0,0) gives
     * LEFT. Ties between the axes and a zero vector fall to the forward branch, and a zero vector
     * yields FORWARD.
     */
    public static Direction direction(Vec3 world, float bodyYaw) {
        double radians = Math.toRadians(bodyYaw);
        double forward = -Math.sin(radians) * world.x + Math.cos(radians) * world.z;
        double strafe = Math.cos(radians) * world.x + Math.sin(radians) * world.z;
        if (Math.abs(forward) >= Math.abs(strafe)) {
            return forward >= 0.0 ? Direction.FORWARD : Direction.BACKWARD;
        }
        return strafe >= 0.0 ? Direction.LEFT : Direction.RIGHT;
    }

    public static Direction direction(float[] pose) {
        // Slot 5 holds the direction ordinal as a float; it is rounded and clamped to 0..3, so 2.4
        // gives LEFT and any value past either end becomes FORWARD or RIGHT.
        return Direction.values()[Math.clamp(Math.round(pose[5]), 0, 3)];
    }

    // { body pitch, body yaw, body roll, right arm xyz, left arm xyz, right leg pitch/roll, left leg pitch/roll, head pitch }
    public static float[] pose(Direction direction, float age) {
        boolean lateral = direction == Direction.LEFT || direction == Direction.RIGHT;
        float side = direction == Direction.RIGHT ? -1.0F : 1.0F;
        float reverse = direction == Direction.BACKWARD ? -1.0F : 1.0F;
        // One shared phase drives the limb swing (sine) and which leg is off the ground (cosine);
        // apply recomputes the same cosine to raise the legs, so both formulas must change
        // together.
        float phase = age * 0.76F + 0.82F;
        // Flipping the swing for BACKWARD makes arms and legs cycle in the opposite order.
        float cross = Mth.sin(phase) * reverse;
        float airborne = Mth.cos(phase);
        float launch = 1.0F - CombatMovement.ease(age / 4.0F);
        // Forward lean reaches 0.085 + 0.055 = 0.14 while launch is 1 and settles toward 0.085 as
        // launch falls; backward mirrors this to a negative lean, and sideways steps keep a fixed
        // 0.045.
        float pitch = lateral ? 0.045F : reverse * (0.085F + 0.055F * launch);
        float yaw = (lateral ? side * 0.10F : 0.0F) + cross * 0.055F;
        float roll = lateral ? side * (0.085F + 0.022F * launch) : 0.018F * cross;
        float rightX = lateral ? 0.48F : 0.87F;
        float bodyX = lateral ? 0.18F * side : 0.0F;
        // Layout: 0-2 body, 3-5 right arm, 6-8 left arm, 9-10 right leg pitch and roll, 11-12 left
        // leg, 13 head pitch at -0.4 times body pitch. The max terms tuck only the leg on the
        // current half of the airborne cycle.
        return new float[] {
            pitch, yaw, roll,
            -0.30F + cross * 0.58F, 0.07F, 0.14F + bodyX,
            -0.30F - cross * 0.58F, -0.07F, -0.14F + bodyX,
            -cross * rightX - 0.12F * Math.max(0.0F, airborne),
            0.05F + bodyX * (1.0F + airborne),
            cross * rightX - 0.12F * Math.max(0.0F, -airborne),
            -0.05F + bodyX * (1.0F - airborne),
            -pitch * 0.4F
        };
    }

    /** Elbow/forearm flexion matching the body-leaning world pose. */
    public static float elbow(Direction direction, HumanoidArm arm, float age) {
        // BACKWARD gives a fixed bend. FORWARD oscillates between 0.26 and 0.50, with the left arm
        // half a cycle behind the right.
        if (direction == Direction.BACKWARD) return 1.15F;
        if (direction == Direction.FORWARD) {
            return 0.38F + 0.12F * Mth.sin(age * 0.95F + (arm == HumanoidArm.LEFT ? Mth.PI : 0.0F));
        }
        // True when the arm is on the side being stepped toward. LEFT with the left arm gives 0.9,
        // RIGHT with the left arm gives 0.55, and RIGHT with the right arm gives 0.9.
        boolean swingingArm = (direction == Direction.LEFT) == (arm == HumanoidArm.LEFT);
        return swingingArm ? 0.9F : 0.55F;
    }

    /** Applies the shared Quick Step body-part pose to a real or UI player model. */
    public static void apply(HumanoidModel<?> model, float[] state) {
        // State layout: 0 weight, where 0 keeps the model as it is and 1 applies the full pose; 1
        // age; 2 look; 3 optional arm flag; 5 direction. The array needs at least six entries.
        float weight = state[0];
        float[] pose = pose(direction(state), state[1]);
        // Clamping look to ±1.4 limits its effect to 0.049 of extra body pitch and 0.91 of extra
        // head pitch.
        float look = Math.clamp(state[2], -1.4F, 1.4F);
        float bodyX = pose[0] + look * 0.035F;
        model.body.xRot = Mth.lerp(weight, model.body.xRot, bodyX);
        model.body.yRot = Mth.lerp(weight, model.body.yRot, pose[1]);
        model.body.zRot = Mth.lerp(weight, model.body.zRot, pose[2]);

        // Shifts the body, head and arms so they appear to rotate about a point 12 units away.
        // Example: body pitch 0.14 gives pivotY ≈ -12 × 0.1395 ≈ -1.67 and a lean lift of 12 × (1
        // − 0.9902) ≈ 0.12, before the launch bump is added.
        float pivotZ = 12.0F * Mth.sin(pose[2]);
        float pivotY = -12.0F * Mth.sin(bodyX);
        float lift = 12.0F * (1.0F - Mth.cos(bodyX))
                + 0.5F * (1.0F - CombatMovement.ease(state[1] / 4.0F));
        // These offsets are added to the existing positions rather than lerped, so calling apply
        // twice on the same model doubles the shift.
        model.body.x += pivotZ * weight;
        model.body.y += lift * weight;
        model.body.z += pivotY * weight;
        model.head.x += pivotZ * weight;
        model.head.y += lift * weight;
        model.head.z += pivotY * weight;
        model.head.xRot = Mth.lerp(weight, model.head.xRot, pose[13] + look * 0.65F);
        model.head.zRot = Mth.lerp(weight, model.head.zRot, -pose[2] * 0.45F);

        ModelPart[] arms = {model.rightArm, model.leftArm};
        for (int i = 0; i < 2; i++) {
            if (state.length > 3 && state[3] > 0.5F) continue; // A set state[3] flag leaves the arms untouched.
            ModelPart part = arms[i];
            // base is 3 for the right arm and 6 for the left, matching the pose layout.
            int base = 3 + i * 3;
            part.xRot = Mth.lerp(weight, part.xRot, pose[base]);
            part.yRot = Mth.lerp(weight, part.yRot, pose[base + 1]);
            part.zRot = Mth.lerp(weight, part.zRot, pose[base + 2]);
            part.x += pivotZ * weight;
            part.y += lift * weight;
            part.z += pivotY * weight;
        }

        // Uses the same phase as pose(). The positive half of the cosine raises the right leg by
        // up to 0.95 and the negative half raises the left; lowering y lifts a part in model
        // space.
        float airborne = Mth.cos(state[1] * 0.76F + 0.82F);
        model.rightLeg.y -= weight * 0.95F * Math.max(0.0F, airborne);
        model.leftLeg.y -= weight * 0.95F * Math.max(0.0F, -airborne);
        model.rightLeg.xRot = Mth.lerp(weight, model.rightLeg.xRot, pose[9]);
        model.rightLeg.zRot = Mth.lerp(weight, model.rightLeg.zRot, pose[10]);
        model.leftLeg.xRot = Mth.lerp(weight, model.leftLeg.xRot, pose[11]);
        model.leftLeg.zRot = Mth.lerp(weight, model.leftLeg.zRot, pose[12]);
    }

    /** Directional first-person arm frame for the quick step. */
    public static FirstPersonArms.Frame hand(Direction direction, HumanoidArm arm,
                                             boolean slim, float age) {
        // side mirrors x for the left arm, and the PI offset bobs the two hands in antiphase.
        // FORWARD and BACKWARD use fixed targets, and BACKWARD reaches higher and deeper, to z
        // -0.91.
        float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        float bob = Mth.sin(age * 0.95F + (arm == HumanoidArm.LEFT ? Mth.PI : 0.0F));
        Vector3f pole = new Vector3f(side * 0.05F, -0.15F, -0.14F);
        if (direction == Direction.FORWARD) {
            return FirstPersonArms.reach(new Vector3f(side * 0.32F, -0.55F, -0.38F),
                    new Vector3f(side * 0.40F, -0.38F - 0.025F * bob, -0.82F), pole);
        }
        if (direction == Direction.BACKWARD) {
            return FirstPersonArms.reach(new Vector3f(side * 0.30F, -0.52F, -0.40F),
                    new Vector3f(side * 0.27F, -0.23F + 0.012F * bob, -0.91F), pole);
        }
        // For sideways steps, both points shift against the strafe sign. With LEFT (strafe -1),
        // the right arm's second point moves to x 0.40 and the left arm's to x -0.20; the arm on
        // the leading side also rises and pulls back slightly through the side × strafe terms.
        float strafe = direction == Direction.LEFT ? -1.0F : 1.0F;
        return FirstPersonArms.reach(
                new Vector3f(side * 0.32F - strafe * 0.035F, -0.53F, -0.40F),
                new Vector3f(side * 0.30F - strafe * 0.10F,
                        -0.31F + side * strafe * 0.045F + 0.01F * bob,
                        -0.86F + side * strafe * 0.035F), pole);
    }

    private QuickStepAnimations() {
    }
}
