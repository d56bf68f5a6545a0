/*
 * Render layer on the player model that draws a regrowing limb in third person from render data
 * stored on the avatar state. It reads growth, the missing limb, the recovering flag, the cloth
 * style and any cast bend from that state. For a recovering leg it draws regrowth fibers at the
 * lower end of the model's leg. For each arm reported missing it draws the regrowing arm mesh in
 * that arm's pose space, with the glow from ArmRecoveryEffects while recovering.
 */
package com.valmetra.client.render;

import com.valmetra.ability.ArmInjury;
import com.valmetra.client.ClientArmInjury;
import com.valmetra.client.anim.CastAnimations;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;

/** Third-person regrowth layer: the regrowing arm and its glow, or fibers on a regrowing leg. */
public final class ArmRecoveryLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    public ArmRecoveryLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poses, SubmitNodeCollector collector, int light, AvatarRenderState s,
                       float yaw, float pitch) {
        // Invisible players get no regrowth geometry.
        if (s.isInvisible) {
            return;
        }
        // Zero or missing growth data means no limb is regrowing, so nothing is drawn.
        float progress = s.getRenderDataOrDefault(ClientArmInjury.GROWTH, 0f);
        if (progress <= 0) {
            return;
        }
        PlayerModel model = getParentModel();
        boolean slim = s.skin.model() == PlayerModelType.SLIM;
        int limb = s.getRenderDataOrDefault(ClientArmInjury.MISSING, 0);
        // Fibers appear only on a leg that is actively recovering; the arm loop below handles
        // arms.
        if (ArmInjury.isLeg(limb) && s.getRenderDataOrDefault(ClientArmInjury.RECOVERING, false)) {
            poses.pushPose();
            model.root().translateAndRotate(poses);
            ModelPart leg = ArmInjury.isLeft(limb) ? model.leftLeg : model.rightLeg;
            leg.translateAndRotate(poses);
            // Model Y points down, so 0.75 blocks (12 pixels, the leg length) moves to the leg's
            // lower end.
            poses.translate(0.0, 0.75, 0.0);
            LimbRegrowthFibers.draw(collector, poses, 0.13f, 0.75f, progress, s.ageInTicks, limb);
            poses.popPose();
        }
        // Both arms are checked, since the missing test is made per arm against the state.
        for (HumanoidArm arm : HumanoidArm.values()) {
            if (!ClientArmInjury.missing(s, arm)) {
                continue;
            }
            boolean right = arm == HumanoidArm.RIGHT;
            // The regrowing arm follows the current cast bend, when one is applied.
            float bend = Boolean.TRUE.equals(s.getRenderData(CastAnimations.BENT_ARMS))
                    ? s.getRenderDataOrDefault(right ? CastAnimations.BEND_RIGHT : CastAnimations.BEND_LEFT, 0f) : 0f;
            poses.pushPose();
            // Root then arm transform, so the mesh follows the arm's swing and any pose applied to
            // it.
            model.root().translateAndRotate(poses);
            (right ? model.rightArm : model.leftArm).translateAndRotate(poses);
            ArmRecoveryMesh.draw(collector, poses, s.skin.body().texturePath(), arm, slim,
                    right ? s.showRightSleeve : s.showLeftSleeve, bend, progress,
                    s.getRenderDataOrDefault(ClientArmInjury.CLOTH, 0),
                    light, LivingEntityRenderer.getOverlayCoords(s, 0), 1.0f);
            // Regrowth glow while recovering.
            if (s.getRenderDataOrDefault(ClientArmInjury.RECOVERING, false)) {
                ArmRecoveryEffects.glow(collector, poses, arm, slim, bend, progress, s.ageInTicks);
            }
            poses.popPose();
        }
    }
}
