/*
 * Draws a glowing thruster under each leg of a flying player model and periodically fires a trail
 * burst through PhotonAnchors. A static map stores the last game tick each player id emitted; it
 * is cleared when the client level changes and pruned every 64 ticks, and a player emits at most
 * every 3 ticks. For each leg the pose stack walks from the model root through the leg, then a
 * sphere and three rotating streaks are drawn whose length grows with the player's speed.
 */
package com.valmetra.client.render;

import com.valmetra.client.PhotonAnchors;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class DaburaFlightVisuals {
	private static final Map<Integer, Long> emitted = new HashMap<>();
	private static Object world;

	static void submit(PoseStack stack, SubmitNodeCollector collector,
			PlayerModel model, Player player) {
		var mc = Minecraft.getInstance();
		// Identity check on the level object; a new level clears ticks recorded against the old
		// one's clock.
		if (world != mc.level) { world = mc.level; emitted.clear(); }
		long now = player.level().getGameTime();
		// Every 64 ticks, drops entries older than 24 ticks.
		if ((now & 63) == 0L) emitted.values().removeIf(tick -> now - tick > 24);
		// The default of now - 4 lets a player with no entry emit at once, since 4 ≥ 3.
		boolean release = PhotonAnchors.wanted()
				&& now - emitted.getOrDefault(player.getId(), now - 4) >= 3;
		if (release) emitted.put(player.getId(), now);
		var camera = mc.gameRenderer.mainCamera().position();
		// Speed scaled by 4 plus 0.35, capped at 1: speed 0.1 gives 0.75, and anything from 0.1625
		// up gives 1.
		float strength = (float) Math.min(1, player.getDeltaMovement().length() * 4 + 0.35);
		float phase = now + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		stack.pushPose();
		model.root().translateAndRotate(stack);
		for (boolean left : new boolean[] { false, true }) {
			stack.pushPose();
			(left ? model.leftLeg : model.rightLeg).translateAndRotate(stack);
			stack.translate(0, 0.742F, -0.040F);
			// Streak length runs from 0.30 at rest to 0.61 at full strength, wobbling ±10%, with
			// the left leg one radian out of phase.
			float reach = (0.300F + 0.310F * strength)
					* (1 + 0.100F * (float) Math.sin(phase * 0.85F + (left ? 1 : 0)));
			GojoLayers.submit(collector, stack, GojoShaders.filament(), 0x0002,
					(pose, vc) -> {
						var centre = new Vector3f();
						OrbGeometry.sphere(vc, pose, 0, 0.036F, 0, 0.102F, 8, 12,
								centre, 0x00FFE5A1, 0.84F, stage -> 1, 0, 0);
						var matrix = pose.pose();
						// The pose matrix maps local space into camera-relative space, so
						// inverting it and transforming the origin gives the camera position in
						// the leg's local frame for the streaks to face.
						var localEye = matrix.invert(new Matrix4f())
								.transformPosition(new Vector3f());
						for (int i = 0; i < 3; i++) {
							// 2.0944 is about 2π/3, spacing the three streaks 120° apart as they
							// turn with phase.
							float angle = phase * 0.390F + i * 2.0944F;
							float x = (float) Math.cos(angle), z = (float) Math.sin(angle);
							OrbGeometry.streak(vc, pose, new Vector3f[] {
									new Vector3f(x * 0.060F, 0, z * 0.060F),
									new Vector3f(x * 0.086F, reach * 0.350F, z * 0.086F),
									new Vector3f(x * 0.025F, reach, z * 0.025F) },
									new float[] { 0.048F, 0.026F, 0.001F },
									new int[] { 0xF8FFF9D6, 0xDFFFBE4F, 0x00FFAF34 },
									3, localEye);
						}
					});
			if (release) {
				var matrix = stack.last().pose();
				var pos = matrix.transformPosition(new Vector3f(0, 0.120F, 0));
				var axis = matrix.transformDirection(new Vector3f(0, 1, 0)).normalize();
				// pos is camera-relative, so the camera position is added to get a world position;
				// the seed differs by one between legs.
				PhotonAnchors.burst(PhotonAnchors.DABURA_STEP_TRAIL, camera.add(new Vec3(pos)), axis,
						player.getId() + (left ? 1 : 0), 0.62F);
			}
			stack.popPose();
		}
		stack.popPose();
	}

	private DaburaFlightVisuals() {}
}
