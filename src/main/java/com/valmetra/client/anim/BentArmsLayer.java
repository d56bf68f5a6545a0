/*
 * Draws elbow-bent replacement arm meshes for avatars whose render state carries a true BENT_ARMS
 * flag and that are not invisible. Each arm still present gets its bend from BEND_RIGHT or
 * BEND_LEFT, adjusted by CombatMovement.elbow, and is placed in the parent model's arm space
 * before ArmMesh.submit draws it.
 */
package com.valmetra.client.anim;

import com.valmetra.client.ClientArmInjury;
import com.valmetra.client.render.ArmMesh;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;

/** Renders bent arm meshes for avatars flagged with `BENT_ARMS`. */
public class BentArmsLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    public BentArmsLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) { super(parent); }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light,
                       AvatarRenderState state, float rotY, float rotX) {
        if (!Boolean.TRUE.equals(state.getRenderData(CastAnimations.BENT_ARMS)) || state.isInvisible) return;
        PlayerModel model = getParentModel();
        Identifier texture = state.skin.body().texturePath();
        boolean slim = state.skin.model() == PlayerModelType.SLIM;
        int overlay = LivingEntityRenderer.getOverlayCoords(state, 0F);
        for (HumanoidArm arm : HumanoidArm.values()) {
            if (ClientArmInjury.missing(state, arm)) continue;
            boolean right = arm == HumanoidArm.RIGHT;
            ModelPart part = right ? model.rightArm : model.leftArm;
            // The bend defaults to 0 when the state holds no value for this arm.
            float elbow = state.getRenderDataOrDefault(right ? CastAnimations.BEND_RIGHT
                    : CastAnimations.BEND_LEFT, 0F);
            elbow = CombatMovement.elbow(state, arm, elbow);
            // Root then arm transforms place the mesh at the arm's pivot and rotation; the push
            // and pop keep them from leaking into the next arm.
            pose.pushPose();
            model.root().translateAndRotate(pose);
            part.translateAndRotate(pose);
            ArmMesh.submit(collector, pose, texture, arm, slim,
                    right ? state.showRightSleeve : state.showLeftSleeve, elbow, light, overlay);
            pose.popPose();
        }
    }
}
