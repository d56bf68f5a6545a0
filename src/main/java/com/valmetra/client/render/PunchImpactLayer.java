/*
 * Player render layer that, whenever the render state carries a non-negative punch impact entity
 * id, passes each arm not reported missing to ClientPunchImpact.arm, posed through the parent
 * model's root and arm parts.
 */
package com.valmetra.client.render;

import com.valmetra.client.ClientArmInjury;
import com.valmetra.client.ClientPunchImpact;
import com.valmetra.client.anim.CastAnimations;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;

/** Submits punch impact visuals for each arm that is still present, posed by the parent model. */
public final class PunchImpactLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    public PunchImpactLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack stack, SubmitNodeCollector collector, int light, AvatarRenderState s, float yaw, float pitch) {
        if (s.isInvisible) return;
        // -1 is the default when no impact is attached, and any negative id skips the layer.
        int id = s.getRenderDataOrDefault(ClientPunchImpact.ENTITY_ID, -1);
        if (id < 0) return;

        PlayerModel model = getParentModel();
        boolean slim = s.skin.model() == PlayerModelType.SLIM;
        // The partial tick comes from the client delta tracker, because submit does not receive
        // it.
        float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        for (HumanoidArm arm : HumanoidArm.values()) {
            if (ClientArmInjury.missing(s, arm)) continue;
            boolean right = arm == HumanoidArm.RIGHT;
            // Bend values are read only while BENT_ARMS is set. Boolean.TRUE.equals treats an
            // absent flag as false.
            float bend = Boolean.TRUE.equals(s.getRenderData(CastAnimations.BENT_ARMS))
                ? s.getRenderDataOrDefault(right
                ? CastAnimations.BEND_RIGHT : CastAnimations.BEND_LEFT, 0f) : 0f;
            // The pose is copied before the root and arm transforms, so the callee gets both the
            // layer's unposed pose and the arm-posed stack.
            PoseStack.Pose base = stack.last().copy();
            stack.pushPose();
            // Root is applied before the arm to follow the model hierarchy. The push/pop pair
            // restores the stack before the next arm is posed.
            model.root().translateAndRotate(stack);
            (right ? model.rightArm : model.leftArm).translateAndRotate(stack);
            ClientPunchImpact.arm(id, arm, slim, bend, base, false, stack, collector, pt);
            stack.popPose();
        }
    }
}
