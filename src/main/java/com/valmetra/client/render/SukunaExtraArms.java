/*
 * Computes poses for Sukuna's extra arms. Cast.pose returns per-arm angles and a blend weight for
 * each cast kind, which SukunaFormLayer blends over the walking pose of the third-person lower
 * arms. The static frame builders produce first-person arm frames through FirstPersonArms.reach
 * from a shoulder point, a fist point and a third direction point. draw renders one such frame,
 * scaled about its shoulder by the form amount.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.anim.FirstPersonArms;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;

import org.joml.Vector3f;

/** Poses and drawing for Sukuna's extra arms. */
public final class SukunaExtraArms {
	/**
	 * Render-data key for the current cast. SukunaFormLayer reads it and treats null as no cast.
	 */
	public static final ContextKey<Cast> CAST =
			new ContextKey<>(ValmeTra.id("sukuna_lower_cast"));

	public enum Kind { SLASH, BOW, SIGN, STORM, HEAL }

	public record Pose(float weight, float pitch, float yaw, float roll, float bend) {}

	/**
	 * phase drives the Mth.lerp blends from start to end values. strength weights the pose,
	 * offhand weights the non-dominant arm in SLASH only, and vertical picks which arm stabs.
	 */
	public record Cast(Kind kind, float strength, float phase, float offhand, boolean vertical) {
		public Pose pose(HumanoidArm arm, HumanoidArm dominant, float headPitch) {
			boolean primary = arm == dominant;
			// side mirrors yaw and roll, so the left arm gets the same pose reflected.
			float side = arm == HumanoidArm.RIGHT ? 1f : -1f;
			return switch (kind) {
				case SLASH -> {
					// With vertical true the dominant arm takes the steep stab arc; with vertical
					// false the other arm does. At phase 0.5 a stabbing arm's diagonal is -1.675.
					boolean stabs = primary == vertical;
					float diagonal = stabs ? Mth.lerp(phase, -2.42f, -0.93f) : Mth.lerp(phase, -1.91f, -1.44f);
					yield new Pose(primary ? strength : offhand,
							diagonal + headPitch * 0.65f,
							side * Mth.lerp(phase, 0.67f, -0.43f),
							side * Mth.lerp(phase, 0.40f, -0.18f),
							Mth.lerp(phase, 0.58f, 0.13f));
				}
				// The dominant arm lifts by up to 0.36 rad, its yaw widens from 0.36 to 0.63 rad,
				// and it bends far (1.45). The other arm stays nearly straight and angled inward.
				case BOW -> new Pose(strength, -1.44f + headPitch * 0.58f + (primary ? 0.36f * phase : 0f),
						primary ? side * (0.36f + 0.27f * phase) : -side * 0.20f,
						side * 0.12f, primary ? 1.45f : 0.16f);
				case SIGN -> new Pose(strength, -1.33f + headPitch * 0.12f,
						-side * 0.75f, -side * 0.20f, 1.27f);
				// Here phase is used as an angle, and adding side (±1 rad) sets the two arms'
				// wobble out of step.
				case STORM -> new Pose(strength, -1.44f + 0.19f * Mth.sin(phase + side),
						side * 0.51f, side * 0.42f, 0.42f);
				// The dominant arm gets zero weight, so only the other arm moves into the healing
				// pose.
				case HEAL -> new Pose(primary ? 0f : strength, -1.04f,
						-side * 0.75f, -side * 0.34f, 1.21f);
			};
		}
	}

	/**
	 * The fist bobs by 0.009 with a period of about 57 age ticks (2π/0.11).
	 */
	public static FirstPersonArms.Frame idle(HumanoidArm arm, float age) {
		float side = arm == HumanoidArm.RIGHT ? 1f : -1f;
		Vector3f shoulder = new Vector3f(side * .53f, -.81f, -.56f);
		Vector3f fist = new Vector3f(side * .39f, -.56f + .009f * Mth.sin(age * .11f), -.97f);
		return FirstPersonArms.reach(shoulder, fist,
				new Vector3f(side * .82f, -.62f, .05f));
	}

	/**
	 * Full equip raises both shoulder and fist by 0.60. Full recoil pulls the fist down 0.07 and
	 * back from -0.91 to -0.80 in z.
	 */
	public static FirstPersonArms.Frame guard(HumanoidArm arm, float equip, float recoil) {
		float side = arm == HumanoidArm.RIGHT ? 1f : -1f;
		float raise = equip * 0.60f;
		return FirstPersonArms.reach(
				new Vector3f(side * .62f, -.45f - raise, -.40f),
				new Vector3f(side * .36f, -.10f - raise - .07f * recoil, -.91f + .11f * recoil),
				new Vector3f(side * .61f, -.77f, .08f));
	}

	/**
	 * Keeps the idle shoulder but moves the fist to the base frame's fist, shifted 0.18 down and
	 * 0.14 further forward.
	 */
	public static FirstPersonArms.Frame cast(HumanoidArm arm, boolean slim,
			FirstPersonArms.Frame base, float age) {
		float side = arm == HumanoidArm.RIGHT ? 1f : -1f;
		Vector3f shoulder = idle(arm, age).shoulder();
		Vector3f fist = FirstPersonArms.fist(base, arm, slim).add(0f, -.18f, -.14f);
		return FirstPersonArms.reach(shoulder, fist,
				new Vector3f(side * .68f, -.74f, -.04f));
	}

	public static FirstPersonArms.Frame storm(HumanoidArm arm, float age) {
		float side = arm == HumanoidArm.RIGHT ? 1f : -1f;
		// The ±0.8 phase offset makes the two arms circle out of step.
		float wave = Mth.sin(age * .53f + side * .80f);
		return FirstPersonArms.reach(idle(arm, age).shoulder(), new Vector3f(side * (.39f + .17f * wave),
				-.37f + .11f * wave, -.89f - .06f * wave),
				new Vector3f(side * .77f, -.61f, .05f));
	}

	/**
	 * Translating to the shoulder, scaling, then translating back shrinks the arm toward a fixed
	 * shoulder, and form 0 collapses it to that point. The finally block pops the pose even if
	 * submission throws.
	 */
	public static void draw(AbstractClientPlayer player, PoseStack stack, SubmitNodeCollector out,
			int light, HumanoidArm arm, FirstPersonArms.Frame frame, float form) {
		boolean slim = FirstPersonArms.slim(player);
		boolean sleeve = player.isModelPartShown(arm == HumanoidArm.RIGHT
				? PlayerModelPart.RIGHT_SLEEVE : PlayerModelPart.LEFT_SLEEVE);
		Vector3f origin = frame.shoulder();
		stack.pushPose();
		try {
			stack.translate(origin.x(), origin.y(), origin.z());
			stack.scale(form, form, form);
			stack.translate(-origin.x(), -origin.y(), -origin.z());
			stack.mulPose(FirstPersonArms.upperMatrix(frame, arm, slim));
			ArmMesh.submit(out, stack, player.getSkin().body().texturePath(), arm,
					slim, sleeve, frame.bend(), light, OverlayTexture.NO_OVERLAY, true);
		} finally { stack.popPose(); }
	}

	private SukunaExtraArms() {}
}
