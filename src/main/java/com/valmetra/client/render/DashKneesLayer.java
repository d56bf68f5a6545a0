/*
 * Adds a bent-knee leg mesh over the player model while the dash animation is active. enabled
 * requires dash render data with weight above 0.01 and returns false for invisible or spectator
 * players, leg or feet equipment, a missing arm, and active bisect or kick poses. submit places
 * each leg through the model root and leg parts and passes ArmMesh a knee bend computed from the
 * dash phase and weight.
 */
package com.valmetra.client.render;

import com.valmetra.client.ClientArmInjury;
import com.valmetra.client.ClientBisect;
import com.valmetra.client.anim.DaburaKickAnimations;
import com.valmetra.client.anim.TojiDashAnimations;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/** Draws bent knees on both legs while the dash pose is active. */
public final class DashKneesLayer
		extends RenderLayer<AvatarRenderState, PlayerModel> {
	public DashKneesLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
		super(parent);
	}

	public static boolean enabled(AvatarRenderState s) {
		float[] dash = s.getRenderData(TojiDashAnimations.POSE);
		// Checks the length before any index is read; index 0 is the blend weight and index 1 the
		// phase.
		return dash != null && dash.length >= 6 && dash[0] > 0.01F
				&& !s.isInvisible && !s.isSpectator
				&& s.legsEquipment.isEmpty() && s.feetEquipment.isEmpty()
				&& s.getRenderDataOrDefault(ClientArmInjury.MISSING, 0) == 0
				&& s.getRenderData(ClientBisect.POSE) == null
				&& s.getRenderData(DaburaKickAnimations.KICK) == null;
	}

	@Override public void submit(PoseStack stack, SubmitNodeCollector out, int light,
	                             AvatarRenderState s, float yaw, float pitch) {
		// Repeats the gate so the render data read below is known to be present.
		if (!enabled(s)) return;
		PlayerModel model = getParentModel();
		float[] dash = s.getRenderData(TojiDashAnimations.POSE);
		float phase = dash[1] * 0.76F + 0.82F, weight = dash[0];
		int overlay = LivingEntityRenderer.getOverlayCoords(s, 0.0F);
		for (int i = 0; i < 2; i++) {
			boolean left = i == 1;
			// The left leg negates the cosine, so one knee bends while the other straightens.
			float lift = (float) Math.cos(phase) * (left ? -1 : 1);
			// Bend ranges from 0.12 × weight when the leg trails to 1.03 × weight at full lift.
			float knee = weight * (0.12F + 0.91F * Math.max(0, lift));
			stack.pushPose();
			model.root().translateAndRotate(stack);
			(left ? model.leftLeg : model.rightLeg).translateAndRotate(stack);
			stack.translate(0, 0.125F, 0);
			ArmMesh.dashLeg(out, stack, s.skin.body().texturePath(), left,
					left ? s.showLeftPants : s.showRightPants, knee, light, overlay);
			stack.popPose();
		}
	}
}
