/*
 * Render layer that draws every energy effect on a player model, one body part at a time. submit
 * reads four fades from the render state and leaves early when all are negligible. It then moves
 * the pose to the model root and calls part for the head, torso, both legs and each arm that is
 * present. part applies that limb's transform and draws the red and blue reinforcement, the
 * amplification mist and the awakening flames. While submit runs, ReinforcedFistFlames.base holds
 * the pose from before the root transform.
 */
package com.valmetra.client.render;

import com.valmetra.client.ClientArmInjury;
import com.valmetra.client.ClientBodyReinforcement;
import com.valmetra.client.ClientDomainAmplification;
import com.valmetra.client.ClientYujiAwakening;
import com.valmetra.client.anim.CastAnimations;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;

import org.joml.Matrix4f;

/** Reinforcement, awakening and amplification effects on each part of the player model. */
public final class BodyEnergyLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    public BodyEnergyLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) { super(parent); }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState s,
                       float yRot, float xRot) {
        // 4096 is 64 squared, so players more than 64 blocks from the camera are skipped.
        if (s.isInvisible) return;
        if (s.distanceToCameraSq > 4096.0) return;
        float red = s.getRenderDataOrDefault(ClientBodyReinforcement.RED_FADE, 0f);
        float blue = s.getRenderDataOrDefault(ClientBodyReinforcement.BLUE_FADE, 0f);
        float awakening = s.getRenderDataOrDefault(ClientYujiAwakening.FADE, 0f);
        float amplification = s.getRenderDataOrDefault(ClientDomainAmplification.FADE, 0f);
        // Rendering goes on if any one of the four effects is at or above 0.01.
        if (Math.max(Math.max(Math.max(red, blue), awakening), amplification) < 0.01f) return;

        PlayerModel m = getParentModel();
        boolean slim = s.skin.model() == PlayerModelType.SLIM;
        // The pose is saved before the root and part transforms; the finally block clears it even
        // if drawing throws.
        ReinforcedFistFlames.base = new Matrix4f(pose.last().pose());
        try {
            pose.pushPose();
            m.root().translateAndRotate(pose);
            // Offsets 0 to 5 give each limb its own seed.
            part(pose, collector, m.head, BodyEnergyParticles.HEAD, s, red, blue, 0, null, slim, 0f);
            part(pose, collector, m.body, BodyEnergyParticles.BODY, s, red, blue, 1, null, slim, 0f);
            part(pose, collector, m.rightLeg, BodyEnergyParticles.LEG, s, red, blue, 2, null, slim, 0f);
            part(pose, collector, m.leftLeg, BodyEnergyParticles.LEG, s, red, blue, 3, null, slim, 0f);
            for (HumanoidArm arm : HumanoidArm.values()) {
                // An arm reported missing gets no effects.
                if (ClientArmInjury.missing(s, arm)) continue;
                boolean right = arm == HumanoidArm.RIGHT;
                // Boolean.TRUE.equals treats a missing BENT_ARMS value as false, which gives a
                // bend of 0.
                float bend = Boolean.TRUE.equals(s.getRenderData(CastAnimations.BENT_ARMS))
                        ? s.getRenderDataOrDefault(right ? CastAnimations.BEND_RIGHT : CastAnimations.BEND_LEFT, 0f)
                        : 0f;
                part(pose, collector, right ? m.rightArm : m.leftArm,
                        BodyEnergyParticles.ARM, s, red, blue, right ? 4 : 5, arm, slim, bend);
            }
            pose.popPose();
        } finally { ReinforcedFistFlames.base = null; }
    }

    private static void part(PoseStack pose, SubmitNodeCollector collector, ModelPart part, int type, AvatarRenderState s,
                             float red, float blue, int offset, HumanoidArm arm, boolean slim, float armBend) {
        // The part's transform is applied inside its own push/pop, so limbs do not inherit each
        // other's transforms.
        pose.pushPose();
        part.translateAndRotate(pose);
        // For example, with a stored seed of 10, the left leg (offset 3) uses 10 + 579 = 589.
        int seed = s.getRenderDataOrDefault(ClientBodyReinforcement.SEED, 0) + offset * 193;
        // Red and blue are drawn as separate passes, each with its own fade and tint, so both can
        // show at the same time.
        BodyEnergyParticles.drawColored(collector, pose, type, s.ageInTicks, red, s.getRenderDataOrDefault(ClientBodyReinforcement.TINT, 0xFF385C), seed, arm, slim, armBend);
        BodyEnergyParticles.drawColored(collector, pose, type, s.ageInTicks, blue, s.getRenderDataOrDefault(ClientBodyReinforcement.BLUE_TINT, 0x46B9FF), seed, arm, slim, armBend);
        DomainAmplificationMist.draw(collector, pose, type, s.ageInTicks, s.getRenderDataOrDefault(ClientDomainAmplification.FADE, 0f), seed, arm, slim, armBend);
        // The awakening fade is raised by 1.3 and can go above 1; adding 71 to the seed keeps
        // these flames out of line with the reinforcement ones.
        BodyEnergyFlames.drawColored(collector, pose, type, s.ageInTicks, s.getRenderDataOrDefault(ClientYujiAwakening.FADE, 0f) * 1.3f, 0x67152E, seed + 71, arm, slim, armBend);
        pose.popPose();
    }
}
