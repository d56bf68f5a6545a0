/*
 * Builds and animates a hunched two-legged creature model. createLayer defines the part tree on a
 * 128 by 128 texture: the hips are the root and carry the torso and both legs, and the head, jaw
 * and arms hang under the torso. The constructor looks up by name the twelve parts that animation
 * moves, so those names must match the layer. Each frame, setupAnim reads the render state and
 * adds offsets on top of the rest pose. These come from the walk cycle, slow idle waves and
 * twitches over time, the look angles, mouth motion and, during an attack, a wind-up, strike and
 * recovery of one arm.
 */
package com.valmetra.client.render;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

public final class CursedSpiritModel extends EntityModel<CursedSpiritRenderer.State> {
    /**
     * References to the parts setupAnim moves; decorative children such as fingers and teeth
     * follow their parents and have no fields of their own.
     */
    private final ModelPart hips;
    private final ModelPart torso;
    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightForearm;
    private final ModelPart leftForearm;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;
    private final ModelPart rightShin;
    private final ModelPart leftShin;

    /**
     * Each lookup walks the tree built by createLayer, so each forearm and shin is found under its
     * own arm or leg by the shared names forearm and shin. ModelPart.getChild throws when a name
     * is missing, so a renamed part fails here at construction rather than during rendering.
     */
    public CursedSpiritModel(final ModelPart root) {
        super(root);
        this.hips = root.getChild("hips");
        this.torso = this.hips.getChild("torso");
        this.head = this.torso.getChild("head");
        this.jaw = this.head.getChild("jaw");
        this.rightArm = this.torso.getChild("right_arm");
        this.leftArm = this.torso.getChild("left_arm");
        this.rightForearm = this.rightArm.getChild("forearm");
        this.leftForearm = this.leftArm.getChild("forearm");
        this.rightLeg = this.hips.getChild("right_leg");
        this.leftLeg = this.hips.getChild("left_leg");
        this.rightShin = this.rightLeg.getChild("shin");
        this.leftShin = this.leftLeg.getChild("shin");
    }

    public static LayerDefinition createLayer() {
        final MeshDefinition mesh = new MeshDefinition();
        final PartDefinition root = mesh.getRoot();
        // Root pivot of the body, 14 units down; every other part hangs from it, so moving the
        // hips in setupAnim carries the whole model.
        final PartDefinition hips = root.addOrReplaceChild("hips", CubeListBuilder.create()
                .texOffs(48, 26).addBox(-3.5F, -4.0F, -2.5F, 7.0F, 4.0F, 5.0F),
                PartPose.offset(0.0F, 14.0F, 0.0F));
        // Pitched forward 0.48 rad to form the hunch; the head's -0.27 pitch below partly undoes
        // it.
        final PartDefinition torso = hips.addOrReplaceChild("torso", CubeListBuilder.create()
                .texOffs(0, 40).addBox(-5.0F, -11.0F, -3.0F, 10.0F, 11.0F, 7.0F),
                PartPose.offsetAndRotation(0.0F, -3.0F, 0.0F, 0.48F, 0.0F, 0.0F));
        torso.addOrReplaceChild("hump", CubeListBuilder.create()
                .texOffs(48, 0).addBox(-4.0F, -11.0F, 2.0F, 8.0F, 8.0F, 5.0F),
                PartPose.ZERO);
        torso.addOrReplaceChild("ribs", CubeListBuilder.create()
                .texOffs(76, 40).addBox(-4.7F, -5.0F, -3.1F, 9.4F, 0.6F, 0.6F)
                .addBox(-4.3F, -3.0F, -3.1F, 8.6F, 0.5F, 0.5F), PartPose.ZERO);
        // side is -1 or 1 and mirrors the x offsets and z rotations. It is also part of each name,
        // giving shoulder_blade-1 and shoulder_blade1. Without it, the second pass would replace
        // the first part, since addOrReplaceChild keys on the name.
        for (int side : new int[] {-1, 1}) {
            torso.addOrReplaceChild("shoulder_blade" + side, CubeListBuilder.create()
                    .texOffs(48, 0).addBox(-1.4F, -3.5F, -0.5F, 2.8F, 5.5F, 1.5F),
                    PartPose.offsetAndRotation(side * 2.8F, -7.0F, 4.0F,
                            0.1F, 0.0F, side * 0.16F));
            // Three folds per side, stacked 1.5 apart at y -6, -4.5 and -3.
            for (int i = 0; i < 3; i++) {
                torso.addOrReplaceChild("side_fold" + side + "_" + i, CubeListBuilder.create()
                        .texOffs(76, 40).addBox(-0.4F, -0.4F, -2.0F, 1.0F, 0.8F, 4.8F),
                        PartPose.offsetAndRotation(side * 4.8F, -6.0F + i * 1.5F,
                                0.2F, 0.15F, 0.0F, side * 0.15F));
            }
        }
        // Four knobs run down and inward along the back, at y -9, -6.9, -4.8 and -2.7 and z 6.6,
        // 6.0, 5.4 and 4.8.
        for (int i = 0; i < 4; i++) {
            torso.addOrReplaceChild("spine" + i, CubeListBuilder.create()
                    .texOffs(64, 100).addBox(-0.7F, -0.7F, 0.0F, 1.4F, 1.4F, 1.0F),
                    PartPose.offset(0.0F, -9.0F + i * 2.1F, 6.6F - i * 0.6F));
        }
        // Skull, crown, two side plates and a thin face plate make up one part; as a torso child,
        // the head inherits the torso's pitch and sway.
        final PartDefinition head = torso.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-5.2F, -7.5F, -5.0F, 10.4F, 5.5F, 10.0F)
                .addBox(-4.3F, -9.7F, -3.8F, 8.6F, 3.0F, 9.0F)
                .texOffs(0, 22).addBox(-5.0F, -2.0F, -4.9F, 1.5F, 6.0F, 3.0F)
                .addBox(3.5F, -2.0F, -4.9F, 1.5F, 6.0F, 3.0F)
                .texOffs(0, 100).addBox(-3.8F, -2.0F, -4.95F, 7.6F, 5.4F, 0.4F),
                PartPose.offsetAndRotation(0.0F, -10.0F, -3.4F, -0.27F, 0.0F, 0.0F));
        head.addOrReplaceChild("nose", CubeListBuilder.create()
                .texOffs(85, 18).addBox(-0.75F, -5.0F, -6.0F, 1.5F, 3.0F, 2.0F),
                PartPose.ZERO);
        for (int side : new int[] {-1, 1}) {
            head.addOrReplaceChild("cheek_ridge" + side, CubeListBuilder.create()
                    .texOffs(0, 22).addBox(-0.65F, -1.5F, -1.3F, 1.3F, 3.0F, 2.6F),
                    PartPose.offsetAndRotation(side * 4.6F, -0.2F, -3.7F,
                            0.0F, side * 0.1F, side * 0.2F));
        }
        head.addOrReplaceChild("brow", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.8F, -1.4F, -1.7F, 9.6F, 2.4F, 2.7F),
                PartPose.offsetAndRotation(0.0F, -6.0F, -4.3F, 0.3F, 0.0F, 0.0F));
        head.addOrReplaceChild("eyes", CubeListBuilder.create()
                .texOffs(0, 100).addBox(-3.8F, -5.4F, -5.12F, 2.1F, 2.4F, 0.4F)
                .addBox(1.7F, -5.1F, -5.12F, 2.1F, 2.1F, 0.4F), PartPose.ZERO);
        head.addOrReplaceChild("pupils", CubeListBuilder.create()
                .texOffs(96, 120).addBox(-3.0F, -4.7F, -5.2F, 0.9F, 1.0F, 0.2F)
                .addBox(2.3F, -4.45F, -5.2F, 0.85F, 0.95F, 0.2F), PartPose.ZERO);
        // One part holds all six upper teeth. Their x starts are -3.5 + 1.25i, running from -3.5
        // to 2.75; even-indexed teeth are 1.6 tall and odd ones 1.1.
        final CubeListBuilder teeth = CubeListBuilder.create().texOffs(64, 100);
        for (int i = 0; i < 6; i++) {
            teeth.addBox(-3.5F + i * 1.25F, -2.1F, -5.15F, 0.85F,
                    i % 2 == 0 ? 1.6F : 1.1F, 0.7F);
        }
        head.addOrReplaceChild("upper_teeth", teeth, PartPose.ZERO);
        // Hinge knobs sit at the jaw's pivot but hang from the head, so they stay fixed while the
        // jaw turns.
        for (int side : new int[] {-1, 1}) {
            head.addOrReplaceChild("jaw_hinge" + side, CubeListBuilder.create()
                    .texOffs(0, 22).addBox(-0.7F, -0.7F, -0.65F, 1.4F, 1.4F, 1.3F),
                    PartPose.offset(side * 4.1F, 2.4F, -2.4F));
        }
        // The pivot at (0, 2.4, -2.4) is the point setupAnim's rotations turn the jaw about; the
        // lower teeth and tongue are its children and open with it.
        final PartDefinition jaw = head.addOrReplaceChild("jaw", CubeListBuilder.create()
                .texOffs(0, 26).addBox(-4.6F, -0.4F, -2.95F, 9.2F, 2.2F, 3.55F),
                PartPose.offsetAndRotation(0.0F, 2.4F, -2.4F, 0.08F, 0.0F, 0.0F));
        // Same x spacing as the upper row, but every lower tooth is 1.2 tall.
        final CubeListBuilder bottom = CubeListBuilder.create().texOffs(64, 100);
        for (int i = 0; i < 6; i++) {
            bottom.addBox(-3.5F + i * 1.25F, -1.1F, -3.0F, 0.8F, 1.2F, 0.75F);
        }
        jaw.addOrReplaceChild("lower_teeth", bottom, PartPose.ZERO);
        jaw.addOrReplaceChild("tongue", CubeListBuilder.create()
                .texOffs(96, 100).addBox(-1.5F, -0.42F, -2.7F, 3.0F, 0.5F, 2.2F),
                PartPose.ZERO);
        // right maps to side -1, so the right limbs sit at negative x. The forearm, hand and shin
        // names repeat on each side, which works because each has a different parent.
        for (final boolean right : new boolean[] {true, false}) {
            final float side = right ? -1.0F : 1.0F;
            final String name = right ? "right" : "left";
            final PartDefinition arm = torso.addOrReplaceChild(name + "_arm", CubeListBuilder.create()
                    .texOffs(44, 42).addBox(-2.0F, -1.0F, -2.0F, 4.0F, 9.0F, 4.0F),
                    PartPose.offsetAndRotation(side * 5.7F, -9.5F, 0.6F,
                            -0.38F, 0.0F, side * 0.14F));
            // The forearm pivots at y 8, the bottom of the 9-tall upper arm box that starts at -1;
            // the hand pivots at y 9, the forearm's length.
            final PartDefinition forearm = arm.addOrReplaceChild("forearm", CubeListBuilder.create()
                    .texOffs(64, 60).addBox(-1.55F, 0.0F, -1.7F, 3.1F, 9.0F, 3.4F),
                    PartPose.offsetAndRotation(0.0F, 8.0F, 0.0F, -0.15F, 0.0F, 0.0F));
            final PartDefinition hand = forearm.addOrReplaceChild("hand", CubeListBuilder.create()
                    .texOffs(88, 60).addBox(-2.0F, 0.0F, -1.3F, 4.0F, 2.5F, 2.6F),
                    PartPose.offset(0.0F, 9.0F, 0.0F));
            // The elbow cap is a child of the upper arm, not the forearm, so it does not swing
            // when the forearm bends.
            arm.addOrReplaceChild("elbow", CubeListBuilder.create()
                    .texOffs(76, 40).addBox(-1.8F, -0.8F, -1.9F, 3.6F, 1.6F, 3.8F),
                    PartPose.offset(0.0F, 8.0F, 0.0F));
            for (int i = 0; i < 3; i++) {
                hand.addOrReplaceChild("knuckle" + i, CubeListBuilder.create()
                        .texOffs(76, 40).addBox(-0.55F, -0.45F, -0.5F, 1.1F, 0.9F, 1.0F),
                        PartPose.offset(-1.4F + i * 1.4F, 1.6F, -1.15F));
            }
            // Fingers at x -1.4, 0 and 1.4 splay by z rotations of -0.1, 0 and 0.1 from (i - 1) *
            // 0.1. Each one carries a hook bent -0.8 rad near the end of its 2.4-long box.
            for (int i = 0; i < 3; i++) {
                final PartDefinition finger = hand.addOrReplaceChild("finger" + i,
                        CubeListBuilder.create().texOffs(86, 76)
                                .addBox(-0.45F, 0.0F, -0.45F, 0.9F, 2.4F, 0.9F),
                        PartPose.offsetAndRotation(-1.4F + i * 1.4F, 2.0F, 0.0F,
                                -0.18F, 0.0F, (i - 1) * 0.1F));
                finger.addOrReplaceChild("hook", CubeListBuilder.create()
                        .texOffs(64, 100).addBox(-0.35F, 0.0F, -0.3F, 0.7F, 1.6F, 0.8F),
                        PartPose.offsetAndRotation(0.0F, 2.2F, 0.0F, -0.8F, 0.0F, 0.0F));
            }

            // Legs hang from the hips, not the torso, so the torso's pitch does not tilt them. The
            // shin pivots at y 5, half a unit above the end of the leg box (-0.5 + 6), so the two
            // overlap.
            final PartDefinition leg = hips.addOrReplaceChild(name + "_leg", CubeListBuilder.create()
                    .texOffs(48, 66).addBox(-2.0F, -0.5F, -2.0F, 4.0F, 6.0F, 4.0F),
                    PartPose.offsetAndRotation(side * 2.5F, -0.5F, 0.3F,
                            -0.12F, 0.0F, side * 0.06F));
            final PartDefinition shin = leg.addOrReplaceChild("shin", CubeListBuilder.create()
                    .texOffs(64, 76).addBox(-1.6F, 0.0F, -1.6F, 3.2F, 5.0F, 3.2F),
                    PartPose.offsetAndRotation(0.0F, 5.0F, 0.0F, 0.18F, 0.0F, 0.0F));
            shin.addOrReplaceChild("foot", CubeListBuilder.create()
                    .texOffs(40, 84).addBox(-2.0F, -1.0F, -4.2F, 4.0F, 2.0F, 5.8F),
                    PartPose.offset(0.0F, 4.7F, 0.0F));
        }
        // Every texOffs above indexes into this 128 by 128 texture.
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public void setupAnim(final CursedSpiritRenderer.State state) {
        // The base call runs first; every change below is added with += onto the pose it leaves,
        // so the rest pose from createLayer is the baseline.
        super.setupAnim(state);
        // phase shifts every time-based wave, so two spirits of the same age move out of step.
        final float t = state.ageInTicks + state.phase;
        // Running scales the stride phase by 1.5 instead of 1.15, so the limbs cycle faster over
        // the same distance.
        final float walk = state.walkAnimationPos * (state.running ? 1.5F : 1.15F);
        // Gait amplitude, capped at 1: a walkAnimationSpeed of 0.2 gives 0.6, and any value from
        // about 0.334 up gives 1.
        final float speed = Math.min(state.walkAnimationSpeed * 3.0F, 1.0F);
        final float uneven = (float) Math.sin(walk) * speed;
        // sin(walk + PI) equals -sin(walk), so opposite is uneven negated; limbs driven by the two
        // swing against each other.
        final float opposite = (float) Math.sin(walk + Math.PI) * speed;
        // A fast 1.73 wave is gated by a slow 0.19 wave raised to the 12th power, which is near
        // zero most of the time. A gate of 0.9 leaves about 0.28, a gate of 0.5 about 0.0002, and
        // negative gates are clamped to 0, so twitches come in short bursts once per slow cycle.
        final float twitch = (float) (Math.sin(t * 1.73)
                * Math.pow(Math.max(0.0, Math.sin(t * 0.19)), 12.0));

        // cos(2 * walk) bobs the hips twice per stride; it is scaled by speed, so a spirit
        // standing still does not bob.
        this.hips.y += (float) Math.cos(walk * 2.0F) * speed * 0.6F;
        this.hips.zRot += uneven * 0.07F;
        this.torso.xRot += speed * 0.12F + (float) Math.sin(t * 0.13) * 0.025F;
        this.torso.zRot += twitch * 0.045F;
        // Look angles arrive in degrees, are converted to radians and are only partly followed; a
        // yRot of 30 gives 0.5236 * 0.7, about 0.367 rad, plus any twitch.
        this.head.yRot += state.yRot * Mth.PI / 180.0F * 0.7F + twitch * 0.09F;
        // Pitch is followed at 0.45, plus a slow nod.
        this.head.xRot += state.xRot * Mth.PI / 180.0F * 0.45F
                + (float) Math.sin(t * 0.21) * 0.025F;
        // Slow idle jaw drift, opened a further 0.05 while running.
        this.jaw.xRot += (float) Math.sin(t * 0.14) * 0.045F
                + (state.running ? 0.05F : 0.0F);
        // Idle mouth motion, weighted down while an attack plays.
        final float mouthIdle = MouthMotion.idleWeight(
                state.attacking, state.attackProgress);
        // The open amount becomes pitch at 0.42 per unit, and side goes to yaw unscaled; both are
        // multiplied by the same idle weight.
        this.jaw.xRot += 0.42F * state.mouth.open() * mouthIdle;
        this.jaw.yRot += state.mouth.side() * mouthIdle;

        // The right leg follows uneven and the left leg opposite, so they alternate; at speed 0
        // both stay at rest.
        this.rightLeg.xRot += uneven * 0.55F;
        this.leftLeg.xRot += opposite * 0.55F;
        // A knee bends only in the half of the cycle where that leg's swing term is negative; the
        // other half is clamped to 0.
        this.rightShin.xRot += Math.max(0.0F, -uneven) * 0.35F;
        this.leftShin.xRot += Math.max(0.0F, -opposite) * 0.35F;
        // Each arm takes the swing term of the leg on the other side, so arms counter-swing with
        // the legs, and twitch pushes the two arms in opposite directions.
        this.rightArm.xRot += opposite * 0.35F + twitch * 0.07F;
        this.leftArm.xRot += uneven * 0.3F - twitch * 0.1F;
        // Different frequencies and a 2.0 phase offset keep the forearms from swaying in step.
        this.rightForearm.xRot += (float) Math.sin(t * 0.34) * 0.05F;
        this.leftForearm.xRot += (float) Math.sin(t * 0.29 + 2.0) * 0.06F;

        // attackProgress p is split into stages: wind rises from 0 to 1 over p 0 to 0.28 and
        // strike over 0.28 to 0.52. The pose then holds until 0.58, after which recover falls from
        // 1 to 0 by p 1.0, scaling every attack offset back to rest.
        if (state.attacking) {
            final float p = state.attackProgress;
            final float wind = Math.min(p / 0.28F, 1.0F);
            final float strike = Mth.clamp((p - 0.28F) / 0.24F, 0.0F, 1.0F);
            final float recover = 1.0F - Mth.clamp((p - 0.58F) / 0.42F, 0.0F, 1.0F);
            // leftAttack picks which arm and forearm move and which way the arm and torso yaw.
            final ModelPart arm = state.leftAttack ? this.leftArm : this.rightArm;
            final ModelPart elbow = state.leftAttack ? this.leftForearm : this.rightForearm;
            // At p 0.4, wind is 1, strike 0.5 and recover 1, so the arm pitches by -0.55 - 0.75 =
            // -1.3 and the forearm bends back by 0.65 * 0.5 = 0.325.
            arm.xRot += (-0.55F * wind - 1.5F * strike) * recover;
            arm.yRot += (state.leftAttack ? -0.4F : 0.4F) * strike * recover;
            elbow.xRot -= 0.65F * wind * (1.0F - strike) * recover;
            // wind - 2 * strike climbs from 0 to 1 during the wind-up and falls to -1 at full
            // strike. The torso therefore turns one way to load, then twists past rest the other
            // way, crossing zero at p 0.4.
            this.torso.yRot += (state.leftAttack ? -0.15F : 0.15F)
                    * (wind - 2.0F * strike) * recover;
            // The jaw opens an extra 0.18 during the attack and closes as recover falls.
            this.jaw.xRot += 0.18F * recover;
        }
    }
}
