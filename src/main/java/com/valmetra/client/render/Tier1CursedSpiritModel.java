/*
 * Model for the tier 1 cursed spirit. The constructor binds the named part hierarchy built by
 * Tier1SpiritMesh, and setupAnim adds procedural offsets on top of the pose that super.setupAnim
 * leaves. The offsets cover the walk swing, breathing, head look, jaw motion, and attack-swipe and
 * spit overlays driven by their progress values. Every offset is added to a part's rotation,
 * position or scale, so the order of the blocks does not matter and the offsets for the same part
 * add up.
 */
package com.valmetra.client.render;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** Model and procedural animation for the tier 1 cursed spirit. */
public final class Tier1CursedSpiritModel extends EntityModel<Tier1CursedSpiritRenderer.State> {
    // Body-part nodes under root > hips; the jaw and both glands are children of the head.
    private final ModelPart hips, torso, head, jaw, rightArm, leftArm, rightForearm,
            leftForearm, rightLeg, leftLeg, rightShin, leftShin, glandRight, glandLeft;

    /**
     * The child names must match the hierarchy produced by Tier1SpiritMesh.createLayer.
     */
    public Tier1CursedSpiritModel(ModelPart root) {
        super(root);
        this.hips = root.getChild("hips");
        this.torso = hips.getChild("torso");
        this.head = torso.getChild("head");
        this.jaw = head.getChild("jaw");
        this.rightArm = torso.getChild("right_arm");
        this.leftArm = torso.getChild("left_arm");
        this.rightForearm = rightArm.getChild("forearm");
        this.leftForearm = leftArm.getChild("forearm");
        this.rightLeg = hips.getChild("right_leg");
        this.leftLeg = hips.getChild("left_leg");
        this.rightShin = rightLeg.getChild("shin");
        this.leftShin = leftLeg.getChild("shin");
        this.glandRight = head.getChild("gland_right");
        this.glandLeft = head.getChild("gland_left");
    }

    public static LayerDefinition createLayer() {
        return Tier1SpiritMesh.createLayer();
    }

    /**
     * Clamped smoothstep: 0.5 gives 0.5 and 0.25 gives 0.15625.
     */
    private static float smooth(float v) {
        v = Math.clamp(v, 0f, 1f);
        return v * v * (3f - 2f * v);
    }

    @Override
    public void setupAnim(Tier1CursedSpiritRenderer.State s) {
        // Must run first so that the additive offsets below start each frame from the base pose
        // instead of piling up.
        super.setupAnim(s);
        // phase shifts the idle timing of each spirit, so spirits do not breathe in sync.
        float time = s.ageInTicks + s.phase;
        // Walk cycle: legs swing in opposite phase, arms counter-swing, and the hips bob twice per cycle.
        float cyc = s.walkAnimationPos * 1.05f;
        // The stride reaches its full amplitude at a walk speed of 0.4.
        float stride = Math.min(1f, s.walkAnimationSpeed * 2.5f);
        float swingR = (float) Math.sin(cyc) * stride;
        float swingL = (float) Math.sin(cyc + Math.PI) * stride;
        rightLeg.xRot += swingR * 0.62f;
        leftLeg.xRot += swingL * 0.62f;
        // Each knee bends only while its leg swings back.
        rightShin.xRot += Math.max(0f, -swingR) * 0.45f;
        leftShin.xRot += Math.max(0f, -swingL) * 0.45f;
        rightArm.xRot += swingL * 0.35f;
        leftArm.xRot += swingR * 0.35f;
        rightForearm.xRot += Math.max(0f, swingR) * 0.2f;
        leftForearm.xRot += Math.max(0f, swingL) * 0.2f;
        // cos(2*cyc) completes two bobs per leg cycle.
        hips.y += (float) Math.cos(cyc * 2f) * stride * 0.45f;
        torso.zRot += swingR * 0.035f;

        // Idle life: vertical-only breathing, head look and jaw motion.
        torso.yScale = 1f + (float) Math.sin(time * 0.11) * 0.012f;
        // Converts the head angles from degrees to radians and follows 65% of the yaw and 55% of
        // the pitch.
        head.yRot += (s.yRot * (float) Math.PI / 180f * 0.65f);
        head.xRot += (s.xRot * (float) Math.PI / 180f * 0.55f);
        jaw.xRot += 0.12f + (float) Math.sin(time * 0.16) * 0.035f;
        // Takes the smaller of the two weights, so an attack or a spit can suppress the idle mouth
        // motion.
        float idle = Math.min(MouthMotion.idleWeight(s.attacking, s.attackProgress),
                MouthMotion.idleWeight(s.spitting, s.spitProgress));
        jaw.xRot += 0.42f * s.mouth.open() * idle;
        jaw.yRot += s.mouth.side() * idle;

        if (s.attacking) {
            float p = s.attackProgress;
            // anticip rises over p from 0 to 0.32 and falls from 0.34 to 0.62. claw rises from 0.2
            // to 0.45 and fades from 0.55 to 1.0. At p = 0.4, anticip is about 0.88 and claw about
            // 0.90.
            float anticip = smooth(p / 0.32f) * (1f - smooth((p - 0.34f) / 0.28f));
            float claw = smooth((p - 0.2f) / 0.25f) * (1f - smooth((p - 0.55f) / 0.45f));
            ModelPart arm = s.leftAttack ? leftArm : rightArm;
            ModelPart fore = s.leftAttack ? leftForearm : rightForearm;
            // side mirrors the roll and twist for a left or right swipe.
            float side = s.leftAttack ? 1f : -1f;
            arm.xRot -= anticip * 0.85f + claw * 1.35f;
            arm.zRot += side * (anticip * 0.45f - claw * 0.70f);
            fore.xRot -= anticip * 0.40f - claw * 0.20f;
            torso.yRot += side * (anticip * 0.35f - claw * 0.48f);
            torso.xRot += claw * 0.15f;
            jaw.xRot += claw * 0.35f;
        }
        if (s.spitting) {
            float p = s.spitProgress;
            float charge = smooth(p / 0.48f) * (1f - smooth((p - 0.65f) / 0.35f));
            // recoil is a short kick that rises between p = 0.52 and 0.60, just before charge
            // starts to fall.
            float recoil = smooth((p - 0.52f) / 0.08f) * (1f - smooth((p - 0.62f) / 0.30f));
            head.xRot -= charge * 0.23f - recoil * 0.30f;
            jaw.xRot += charge * 0.85f;
            torso.xRot -= charge * 0.10f - recoil * 0.16f;
            rightArm.xRot -= charge * 0.25f;
            leftArm.xRot -= charge * 0.25f;
            // At full charge the glands swell by 18% in width and 12% in height.
            glandLeft.xScale = glandRight.xScale = 1f + charge * 0.18f;
            glandLeft.yScale = glandRight.yScale = 1f + charge * 0.12f;
        }
    }
}
