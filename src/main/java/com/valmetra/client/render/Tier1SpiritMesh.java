/*
 * Builds the geometry and texture mapping for one humanoid creature model as a tree of parts. The
 * hips are the root; the torso and legs hang on the hips; the head and arms hang on the torso;
 * horns, glands, eyes, mouth, jaw and upper teeth hang on the head; and lower teeth hang on the
 * jaw. Each part's pose is relative to its parent's pivot, so moving or rotating a parent at
 * render time carries every descendant with it. The static factory creates a new definition on
 * each call and keeps no state between calls.
 */
package com.valmetra.client.render;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Layer definition for the tier 1 spirit model: hips root with torso, head, arms and legs,
 * on a 128x128 texture. Left-side parts mirror the right-side ones.
 */
public final class Tier1SpiritMesh {
    /**
     * No instances are needed because the only other member is static.
     */
    private Tier1SpiritMesh() {}

    /**
     * Builds the tree top-down. Each addOrReplaceChild call returns the new part so later lines
     * can hang children on it, which is why a parent must be created before its children. A child
     * with the same name under the same parent replaces the earlier one, so names only need to be
     * unique per parent: both arms can own a part called forearm, and both legs a part called
     * shin. Several parts share a texture region, for example the spine, horns, teeth and claws
     * all at (64, 100), so repainting that area changes all of them.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Pose offsets are in model units with y growing downward. The hips pivot sits 13 units
        // below the root, and absolute positions come from adding offsets down the chain; for
        // example, the torso pivot is at 13 + (-3) = 10 before rotation. The hips box shares
        // texture offset (48, 26) with the head's front strip.
        PartDefinition hips = root.addOrReplaceChild("hips", CubeListBuilder.create().texOffs(48, 26).addBox(-4.5F, -4.0F, -3.5F, 9.0F, 5.0F, 7.0F), PartPose.offsetAndRotation(0.0F, 13.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The main torso box spans x -6..6, y -12..1 and z -4..5, and the second box spans z 3..9
        // at the back. The 0.2 radian pitch leans the whole upper body, and the head, arms, ribs
        // and spine inherit that lean because they are children of the torso.
        PartDefinition torso = hips.addOrReplaceChild("torso", CubeListBuilder.create().texOffs(0, 40).addBox(-6.0F, -12.0F, -4.0F, 12.0F, 13.0F, 9.0F).texOffs(48, 0).addBox(-5.0F, -11.0F, 3.0F, 10.0F, 9.0F, 6.0F), PartPose.offsetAndRotation(0.0F, -3.0F, 0.0F, 0.2F, 0.0F, 0.0F));
        // The two shoulder boxes sit at x -6 and 6 with rolls of -0.14 and 0.14 radians, level
        // with the top of the ribs.
        torso.addOrReplaceChild("shoulder-1", CubeListBuilder.create().texOffs(44, 42).addBox(-2.4F, -2.0F, -3.0F, 4.8F, 5.0F, 7.0F), PartPose.offsetAndRotation(-6.0F, -10.0F, 0.0F, 0.0F, 0.0F, -0.14F));
        // On each side the ribs step 2 units down the torso (y -8, -6, -4, -2). Each rib has the
        // same small pitch and a roll whose sign matches its side, and all of them sample the same
        // 1x1x7.6 strip at (76, 40).
        torso.addOrReplaceChild("rib-1_0", CubeListBuilder.create().texOffs(76, 40).addBox(-0.5F, -0.5F, -3.8F, 1.0F, 1.0F, 7.6F), PartPose.offsetAndRotation(-5.9F, -8.0F, 0.0F, 0.08F, 0.0F, -0.12F));
        torso.addOrReplaceChild("rib-1_1", CubeListBuilder.create().texOffs(76, 40).addBox(-0.5F, -0.5F, -3.8F, 1.0F, 1.0F, 7.6F), PartPose.offsetAndRotation(-5.9F, -6.0F, 0.0F, 0.08F, 0.0F, -0.12F));
        torso.addOrReplaceChild("rib-1_2", CubeListBuilder.create().texOffs(76, 40).addBox(-0.5F, -0.5F, -3.8F, 1.0F, 1.0F, 7.6F), PartPose.offsetAndRotation(-5.9F, -4.0F, 0.0F, 0.08F, 0.0F, -0.12F));
        torso.addOrReplaceChild("rib-1_3", CubeListBuilder.create().texOffs(76, 40).addBox(-0.5F, -0.5F, -3.8F, 1.0F, 1.0F, 7.6F), PartPose.offsetAndRotation(-5.9F, -2.0F, 0.0F, 0.08F, 0.0F, -0.12F));
        torso.addOrReplaceChild("shoulder1", CubeListBuilder.create().texOffs(44, 42).addBox(-2.4F, -2.0F, -3.0F, 4.8F, 5.0F, 7.0F), PartPose.offsetAndRotation(6.0F, -10.0F, 0.0F, 0.0F, 0.0F, 0.14F));
        torso.addOrReplaceChild("rib1_0", CubeListBuilder.create().texOffs(76, 40).addBox(-0.5F, -0.5F, -3.8F, 1.0F, 1.0F, 7.6F), PartPose.offsetAndRotation(5.9F, -8.0F, 0.0F, 0.08F, 0.0F, 0.12F));
        torso.addOrReplaceChild("rib1_1", CubeListBuilder.create().texOffs(76, 40).addBox(-0.5F, -0.5F, -3.8F, 1.0F, 1.0F, 7.6F), PartPose.offsetAndRotation(5.9F, -6.0F, 0.0F, 0.08F, 0.0F, 0.12F));
        torso.addOrReplaceChild("rib1_2", CubeListBuilder.create().texOffs(76, 40).addBox(-0.5F, -0.5F, -3.8F, 1.0F, 1.0F, 7.6F), PartPose.offsetAndRotation(5.9F, -4.0F, 0.0F, 0.08F, 0.0F, 0.12F));
        torso.addOrReplaceChild("rib1_3", CubeListBuilder.create().texOffs(76, 40).addBox(-0.5F, -0.5F, -3.8F, 1.0F, 1.0F, 7.6F), PartPose.offsetAndRotation(5.9F, -2.0F, 0.0F, 0.08F, 0.0F, 0.12F));
        // The spine boxes sit at z 8.8, just inside the back box's rear face at z 9, spaced 2.3
        // units apart from y -10 to -3.1. Each box starts at its pivot and reaches 2.2 units
        // further back, tipped by the 0.25 radian pitch.
        torso.addOrReplaceChild("spine0", CubeListBuilder.create().texOffs(64, 100).addBox(-0.8F, -0.8F, 0.0F, 1.6F, 1.6F, 2.2F), PartPose.offsetAndRotation(0.0F, -10.0F, 8.8F, 0.25F, 0.0F, 0.0F));
        torso.addOrReplaceChild("spine1", CubeListBuilder.create().texOffs(64, 100).addBox(-0.8F, -0.8F, 0.0F, 1.6F, 1.6F, 2.2F), PartPose.offsetAndRotation(0.0F, -7.7F, 8.8F, 0.25F, 0.0F, 0.0F));
        torso.addOrReplaceChild("spine2", CubeListBuilder.create().texOffs(64, 100).addBox(-0.8F, -0.8F, 0.0F, 1.6F, 1.6F, 2.2F), PartPose.offsetAndRotation(0.0F, -5.4F, 8.8F, 0.25F, 0.0F, 0.0F));
        torso.addOrReplaceChild("spine3", CubeListBuilder.create().texOffs(64, 100).addBox(-0.8F, -0.8F, 0.0F, 1.6F, 1.6F, 2.2F), PartPose.offsetAndRotation(0.0F, -3.1F, 8.8F, 0.25F, 0.0F, 0.0F));
        // The head pivot sits at the torso top (y -12), moved 1 unit forward. Its 10x9x10 box
        // spans z -5..5, and the thin 10.6-wide strip spans z -5.7..-3.5, so it sticks out past
        // the front face.
        PartDefinition head = torso.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0).addBox(-5.0F, -7.0F, -5.0F, 10.0F, 9.0F, 10.0F).texOffs(48, 26).addBox(-5.3F, -4.0F, -5.7F, 10.6F, 1.7F, 2.2F), PartPose.offsetAndRotation(0.0F, -12.0F, -1.0F, 0.0F, 0.0F, 0.0F));
        // The horns angle outward through their pitch, yaw and roll. The horn box reaches from y
        // 0.5 up to -6, so the tip, offset -5.8 along the horn, starts just below the horn's top
        // and adds its own bend on top of the horn's rotation.
        PartDefinition horn_right = head.addOrReplaceChild("horn_right", CubeListBuilder.create().texOffs(64, 100).addBox(-0.9F, -6.0F, -0.9F, 1.8F, 6.5F, 1.8F), PartPose.offsetAndRotation(-4.1F, -6.4F, 0.8F, 0.22F, -0.12F, -0.38F));
        horn_right.addOrReplaceChild("horn_tip_right", CubeListBuilder.create().texOffs(64, 100).addBox(-0.55F, -3.5F, -0.55F, 1.1F, 4.0F, 1.1F), PartPose.offsetAndRotation(0.0F, -5.8F, 0.0F, -0.35F, 0.0F, 0.22F));
        head.addOrReplaceChild("gland_right", CubeListBuilder.create().texOffs(48, 66).addBox(-1.2F, -2.0F, -1.7F, 2.4F, 4.0F, 3.4F), PartPose.offsetAndRotation(-5.0F, -0.8F, -1.7F, 0.0F, 0.0F, -0.12F));
        // Each eye box spans z -0.2..0.2 around a pivot at -5.25, which is -5.45..-5.05 in head
        // space. That places it just in front of the head's front face at z -5 rather than hidden
        // inside it.
        head.addOrReplaceChild("eye_right0", CubeListBuilder.create().texOffs(0, 100).addBox(-0.65F, -0.5F, -0.2F, 1.3F, 1.0F, 0.4F), PartPose.offsetAndRotation(-3.4F, -4.8F, -5.25F, 0.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("eye_right1", CubeListBuilder.create().texOffs(0, 100).addBox(-0.65F, -0.5F, -0.2F, 1.3F, 1.0F, 0.4F), PartPose.offsetAndRotation(-1.6F, -5.2F, -5.25F, 0.0F, 0.0F, 0.0F));
        PartDefinition horn_left = head.addOrReplaceChild("horn_left", CubeListBuilder.create().texOffs(64, 100).addBox(-0.9F, -6.0F, -0.9F, 1.8F, 6.5F, 1.8F), PartPose.offsetAndRotation(4.1F, -6.4F, 0.8F, 0.22F, 0.12F, 0.38F));
        horn_left.addOrReplaceChild("horn_tip_left", CubeListBuilder.create().texOffs(64, 100).addBox(-0.55F, -3.5F, -0.55F, 1.1F, 4.0F, 1.1F), PartPose.offsetAndRotation(0.0F, -5.8F, 0.0F, -0.35F, 0.0F, -0.22F));
        head.addOrReplaceChild("gland_left", CubeListBuilder.create().texOffs(48, 66).addBox(-1.2F, -2.0F, -1.7F, 2.4F, 4.0F, 3.4F), PartPose.offsetAndRotation(5.0F, -0.8F, -1.7F, 0.0F, 0.0F, 0.12F));
        head.addOrReplaceChild("eye_left0", CubeListBuilder.create().texOffs(0, 100).addBox(-0.65F, -0.5F, -0.2F, 1.3F, 1.0F, 0.4F), PartPose.offsetAndRotation(3.4F, -4.8F, -5.25F, 0.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("eye_left1", CubeListBuilder.create().texOffs(0, 100).addBox(-0.65F, -0.5F, -0.2F, 1.3F, 1.0F, 0.4F), PartPose.offsetAndRotation(1.6F, -5.2F, -5.25F, 0.0F, 0.0F, 0.0F));
        // The mouth box spans z -6.1..-4.0 in head space, so it sits partly inside the head box.
        head.addOrReplaceChild("mouth", CubeListBuilder.create().texOffs(0, 100).addBox(-3.6F, -1.0F, -1.0F, 7.2F, 3.6F, 2.1F), PartPose.offsetAndRotation(0.0F, 0.5F, -5.1F, 0.0F, 0.0F, 0.0F));
        // The jaw pivot is 2.3 units behind the head's centre. A pitch on this part therefore
        // swings the 9.6-deep box around a hinge near the back of the head rather than around its
        // middle.
        PartDefinition jaw = head.addOrReplaceChild("jaw", CubeListBuilder.create().texOffs(0, 26).addBox(-4.5F, -0.6F, -9.1F, 9.0F, 3.2F, 9.6F), PartPose.offsetAndRotation(0.0F, 1.4F, 2.3F, 0.0F, 0.0F, 0.0F));
        // Upper teeth hang from the head and lower teeth from the jaw, so only the lower row
        // follows the jaw when it rotates. Seven pairs are placed 1.2 units apart from x -3.7 to
        // 3.5. The upper roll steps by 0.04 from -0.12 to 0.12 to fan the row, and the upper
        // lengths alternate between 1.65 and 2.05.
        head.addOrReplaceChild("upper_tooth0", CubeListBuilder.create().texOffs(64, 100).addBox(-0.4F, 0.0F, -0.35F, 0.8F, 1.65F, 0.7F), PartPose.offsetAndRotation(-3.7F, 0.4F, -6.15F, 0.1F, 0.0F, -0.12F));
        // With the jaw unrotated, this lower tooth sits at y 1.4 - 1.5 = -0.1 and z 2.3 - 8.5 =
        // -6.2 in head space, just in front of the upper row at z -6.15.
        jaw.addOrReplaceChild("lower_tooth0", CubeListBuilder.create().texOffs(64, 100).addBox(-0.4F, 0.0F, -0.35F, 0.8F, 1.8F, 0.7F), PartPose.offsetAndRotation(-3.7F, -1.5F, -8.5F, 0.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("upper_tooth1", CubeListBuilder.create().texOffs(64, 100).addBox(-0.4F, 0.0F, -0.35F, 0.8F, 2.05F, 0.7F), PartPose.offsetAndRotation(-2.5F, 0.4F, -6.15F, 0.1F, 0.0F, -0.08F));
        jaw.addOrReplaceChild("lower_tooth1", CubeListBuilder.create().texOffs(64, 100).addBox(-0.4F, 0.0F, -0.35F, 0.8F, 1.8F, 0.7F), PartPose.offsetAndRotation(-2.5F, -1.5F, -8.5F, 0.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("upper_tooth2", CubeListBuilder.create().texOffs(64, 100).addBox(-0.4F, 0.0F, -0.35F, 0.8F, 1.65F, 0.7F), PartPose.offsetAndRotation(-1.3F, 0.4F, -6.15F, 0.1F, 0.0F, -0.04F));
        jaw.addOrReplaceChild("lower_tooth2", CubeListBuilder.create().texOffs(64, 100).addBox(-0.4F, 0.0F, -0.35F, 0.8F, 1.8F, 0.7F), PartPose.offsetAndRotation(-1.3F, -1.5F, -8.5F, 0.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("upper_tooth3", CubeListBuilder.create().texOffs(64, 100).addBox(-0.4F, 0.0F, -0.35F, 0.8F, 2.05F, 0.7F), PartPose.offsetAndRotation(-0.1F, 0.4F, -6.15F, 0.1F, 0.0F, 0.0F));
        jaw.addOrReplaceChild("lower_tooth3", CubeListBuilder.create().texOffs(64, 100).addBox(-0.4F, 0.0F, -0.35F, 0.8F, 1.8F, 0.7F), PartPose.offsetAndRotation(-0.1F, -1.5F, -8.5F, 0.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("upper_tooth4", CubeListBuilder.create().texOffs(64, 100).addBox(-0.4F, 0.0F, -0.35F, 0.8F, 1.65F, 0.7F), PartPose.offsetAndRotation(1.1F, 0.4F, -6.15F, 0.1F, 0.0F, 0.04F));
        jaw.addOrReplaceChild("lower_tooth4", CubeListBuilder.create().texOffs(64, 100).addBox(-0.4F, 0.0F, -0.35F, 0.8F, 1.8F, 0.7F), PartPose.offsetAndRotation(1.1F, -1.5F, -8.5F, 0.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("upper_tooth5", CubeListBuilder.create().texOffs(64, 100).addBox(-0.4F, 0.0F, -0.35F, 0.8F, 2.05F, 0.7F), PartPose.offsetAndRotation(2.3F, 0.4F, -6.15F, 0.1F, 0.0F, 0.08F));
        jaw.addOrReplaceChild("lower_tooth5", CubeListBuilder.create().texOffs(64, 100).addBox(-0.4F, 0.0F, -0.35F, 0.8F, 1.8F, 0.7F), PartPose.offsetAndRotation(2.3F, -1.5F, -8.5F, 0.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("upper_tooth6", CubeListBuilder.create().texOffs(64, 100).addBox(-0.4F, 0.0F, -0.35F, 0.8F, 1.65F, 0.7F), PartPose.offsetAndRotation(3.5F, 0.4F, -6.15F, 0.1F, 0.0F, 0.12F));
        jaw.addOrReplaceChild("lower_tooth6", CubeListBuilder.create().texOffs(64, 100).addBox(-0.4F, 0.0F, -0.35F, 0.8F, 1.8F, 0.7F), PartPose.offsetAndRotation(3.5F, -1.5F, -8.5F, 0.0F, 0.0F, 0.0F));
        // The upper arm hangs from x -7, y -9 on the torso and its box reaches y -1..8, so the
        // forearm pivot at 7.5 lies inside its lower end. Likewise the palm pivot at 8.7 lies
        // inside the forearm box (y -0.4..9.6), so the boxes overlap at each joint.
        PartDefinition right_arm = torso.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(44, 42).addBox(-2.5F, -1.0F, -2.5F, 5.0F, 9.0F, 5.0F), PartPose.offsetAndRotation(-7.0F, -9.0F, 0.0F, 0.04F, 0.0F, -0.1F));
        PartDefinition forearm = right_arm.addOrReplaceChild("forearm", CubeListBuilder.create().texOffs(64, 60).addBox(-2.0F, -0.4F, -2.5F, 4.0F, 10.0F, 5.0F), PartPose.offsetAndRotation(0.0F, 7.5F, 0.0F, -0.18F, 0.0F, 0.0F));
        PartDefinition palm_right = forearm.addOrReplaceChild("palm_right", CubeListBuilder.create().texOffs(88, 60).addBox(-2.5F, 0.0F, -2.7F, 5.0F, 3.2F, 5.0F), PartPose.offsetAndRotation(0.0F, 8.7F, -0.1F, 0.0F, 0.0F, 0.0F));
        // The claws sit at y 2 inside the 3.2-tall palm, spaced 1.7 units apart, each pitched
        // -0.45 radians.
        palm_right.addOrReplaceChild("claw_right0", CubeListBuilder.create().texOffs(64, 100).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 3.8F, 1.2F), PartPose.offsetAndRotation(-1.7F, 2.0F, -1.8F, -0.45F, 0.0F, -0.15F));
        palm_right.addOrReplaceChild("claw_right1", CubeListBuilder.create().texOffs(64, 100).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 3.8F, 1.2F), PartPose.offsetAndRotation(0.0F, 2.0F, -1.8F, -0.45F, 0.0F, 0.0F));
        palm_right.addOrReplaceChild("claw_right2", CubeListBuilder.create().texOffs(64, 100).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 3.8F, 1.2F), PartPose.offsetAndRotation(1.7F, 2.0F, -1.8F, -0.45F, 0.0F, 0.15F));
        // Traced without rotations, the leg chain runs from the hips at 13 to the leg pivot at 12,
        // the shin at 17.5 and the foot at 22.5, with the foot box bottom at 24.5. The leg's -0.1
        // and the shin's 0.1 pitch add to zero, so the foot box keeps a level orientation.
        PartDefinition right_leg = hips.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(48, 66).addBox(-2.2F, -0.5F, -2.4F, 4.4F, 7.0F, 5.0F), PartPose.offsetAndRotation(-2.9F, -1.0F, 0.0F, -0.1F, 0.0F, -0.03F));
        PartDefinition shin = right_leg.addOrReplaceChild("shin", CubeListBuilder.create().texOffs(64, 76).addBox(-1.7F, 0.0F, -1.8F, 3.4F, 6.2F, 3.8F), PartPose.offsetAndRotation(0.0F, 5.5F, 0.0F, 0.1F, 0.0F, 0.0F));
        shin.addOrReplaceChild("foot_right", CubeListBuilder.create().texOffs(40, 84).addBox(-2.3F, 0.0F, -3.0F, 4.6F, 2.0F, 6.0F), PartPose.offsetAndRotation(0.0F, 5.0F, -1.0F, 0.0F, 0.0F, 0.0F));
        // The left arm repeats the right arm's chain, with the upper arm's x offset and roll
        // negated.
        PartDefinition left_arm = torso.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(44, 42).addBox(-2.5F, -1.0F, -2.5F, 5.0F, 9.0F, 5.0F), PartPose.offsetAndRotation(7.0F, -9.0F, 0.0F, 0.04F, 0.0F, 0.1F));
        PartDefinition forearm2 = left_arm.addOrReplaceChild("forearm", CubeListBuilder.create().texOffs(64, 60).addBox(-2.0F, -0.4F, -2.5F, 4.0F, 10.0F, 5.0F), PartPose.offsetAndRotation(0.0F, 7.5F, 0.0F, -0.18F, 0.0F, 0.0F));
        PartDefinition palm_left = forearm2.addOrReplaceChild("palm_left", CubeListBuilder.create().texOffs(88, 60).addBox(-2.5F, 0.0F, -2.7F, 5.0F, 3.2F, 5.0F), PartPose.offsetAndRotation(0.0F, 8.7F, -0.1F, 0.0F, 0.0F, 0.0F));
        palm_left.addOrReplaceChild("claw_left0", CubeListBuilder.create().texOffs(64, 100).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 3.8F, 1.2F), PartPose.offsetAndRotation(-1.7F, 2.0F, -1.8F, -0.45F, 0.0F, -0.15F));
        palm_left.addOrReplaceChild("claw_left1", CubeListBuilder.create().texOffs(64, 100).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 3.8F, 1.2F), PartPose.offsetAndRotation(0.0F, 2.0F, -1.8F, -0.45F, 0.0F, 0.0F));
        palm_left.addOrReplaceChild("claw_left2", CubeListBuilder.create().texOffs(64, 100).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 3.8F, 1.2F), PartPose.offsetAndRotation(1.7F, 2.0F, -1.8F, -0.45F, 0.0F, 0.15F));
        // The left leg repeats the right leg's chain, with x offset and roll negated.
        PartDefinition left_leg = hips.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(48, 66).addBox(-2.2F, -0.5F, -2.4F, 4.4F, 7.0F, 5.0F), PartPose.offsetAndRotation(2.9F, -1.0F, 0.0F, -0.1F, 0.0F, 0.03F));
        PartDefinition shin2 = left_leg.addOrReplaceChild("shin", CubeListBuilder.create().texOffs(64, 76).addBox(-1.7F, 0.0F, -1.8F, 3.4F, 6.2F, 3.8F), PartPose.offsetAndRotation(0.0F, 5.5F, 0.0F, 0.1F, 0.0F, 0.0F));
        shin2.addOrReplaceChild("foot_left", CubeListBuilder.create().texOffs(40, 84).addBox(-2.3F, 0.0F, -3.0F, 4.6F, 2.0F, 6.0F), PartPose.offsetAndRotation(0.0F, 5.0F, -1.0F, 0.0F, 0.0F, 0.0F));
        // The width and height passed here turn the pixel texOffs values into texture coordinates,
        // so the bound texture image is expected to be 128x128 for the UVs to line up. The largest
        // offsets used, x 88 and y 100, fall within that size.
        return LayerDefinition.create(mesh, 128, 128);
    }
}
