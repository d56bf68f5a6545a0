/*
 * Builds and animates a four-legged creature model. createLayer lays out a 128×128-textured part
 * tree: a body carrying a head with a hinged jaw, four jointed legs, a three-segment tail and many
 * decorative pieces, and then hands body, head, jaw and tail to CursedHoundDetails.add. The
 * constructor then fetches ten of those parts by the exact names and nesting createLayer gave
 * them. Each frame, setupAnim reads a Tier2CursedSpiritRenderer.State and adds motion onto those
 * parts: gait, body bob, twitch, head look, jaw and mouth pose, tail sway, a jump pose and a
 * three-phase bite.
 */
package com.valmetra.client.render;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Procedural quadruped geometry. Structure parents: body -> head, four legs,
 * tail; jaw parents to head, middle tail to tail, tip to middle.
 */
public final class Tier2CursedSpiritModel extends EntityModel<Tier2CursedSpiritRenderer.State> {

	private final ModelPart body;
	private final ModelPart head;
	private final ModelPart jaw;
	private final ModelPart frontRight;
	private final ModelPart frontLeft;
	private final ModelPart backRight;
	private final ModelPart backLeft;
	private final ModelPart tail;
	private final ModelPart tailMiddle;
	private final ModelPart tailTip;

	/**
	 * The lookups follow the tree built in createLayer (jaw under head, middle under tail, tip
	 * under middle), so renaming or reparenting a part there means changing the matching lookup
	 * here.
	 */
	public Tier2CursedSpiritModel(ModelPart root) {
		super(root);
		this.body = root.getChild("body");
		this.head = body.getChild("head");
		this.jaw = head.getChild("jaw");
		this.frontRight = body.getChild("front_right");
		this.frontLeft = body.getChild("front_left");
		this.backRight = body.getChild("back_right");
		this.backLeft = body.getChild("back_left");
		this.tail = body.getChild("tail");
		this.tailMiddle = tail.getChild("middle");
		this.tailTip = tailMiddle.getChild("tip");
	}

	public static LayerDefinition createLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();

		// Torso plus a taller block over its front half; every other part hangs from this pivot at
		// (0, 9, 2), so moving it moves the whole creature.
		PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
			.texOffs(0, 40).addBox(-6.0F, -7.0F, -10.0F, 12.0F, 12.0F, 19.0F)
			.texOffs(48, 0).addBox(-5.7F, -16.0F, -6.0F, 11.4F, 11.0F, 12.0F), PartPose.offset(0.0F, 9.0F, 2.0F));
		body.addOrReplaceChild("shoulders", CubeListBuilder.create()
			.texOffs(44, 42).addBox(-7.0F, -9.0F, -9.0F, 14.0F, 7.0F, 7.0F), PartPose.ZERO);
		// side is -1 or +1, so multiplying X offsets and Y/Z rotations by it mirrors each piece
		// across the body. The side is also appended to the name because addOrReplaceChild would
		// otherwise replace the first copy with the second.
		for (int side : new int[] {-1, 1}) {
			body.addOrReplaceChild("haunch" + side, CubeListBuilder.create()
				.texOffs(48, 66).addBox(-2.5F, -3.0F, -3.0F, 5.0F, 6.0F, 6.0F),
				PartPose.offsetAndRotation(side * 4.8F, 0.0F, 6.2F, 0.0F, side * 0.12F, side * 0.08F));
			for (int i = 0; i < 4; i++) {
				// Four ribs per flank stepping 1.9 down from y -4, so the last sits at -4 + 3 ×
				// 1.9 = 1.7.
				body.addOrReplaceChild("rib" + side + "_" + i, CubeListBuilder.create()
					.texOffs(76, 40).addBox(-0.5F, -0.6F, -3.5F, 1.0F, 1.2F, 7.0F),
					PartPose.offsetAndRotation(side * 6.05F, -4.0F + i * 1.9F, -1.0F, 0.12F, side * 0.12F, side * 0.16F));
			}
		}
		// Seven thin strips sit at z -10.1, just ahead of the torso's front face at -10, running
		// from y -6 to -6 + 6 × 1.55 = 3.3 with roll alternating ±0.08.
		for (int i = 0; i < 7; i++) {
			body.addOrReplaceChild("fold" + i, CubeListBuilder.create()
				.texOffs(76, 40).addBox(-5.0F, -0.5F, 0.0F, 10.0F, 1.1F, 0.65F),
				PartPose.offsetAndRotation(0.0F, -6.0F + i * 1.55F, -10.1F, 0.1F, 0.0F, i % 2 == 0 ? 0.08F : -0.08F));
		}

		PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create()
			.texOffs(0, 0).addBox(-5.5F, -6.0F, -5.5F, 11.0F, 9.0F, 11.0F)
			.texOffs(0, 22).addBox(-4.9F, -1.1F, -7.9F, 9.8F, 3.25F, 3.9F), PartPose.offset(0.0F, -5.0F, -12.0F));
		head.addOrReplaceChild("brow", CubeListBuilder.create()
			.texOffs(48, 26).addBox(-5.5F, -3.0F, -6.4F, 11.0F, 2.0F, 2.0F),
			PartPose.offsetAndRotation(0.0F, -1.0F, 0.0F, 0.15F, 0.0F, 0.06F));
		// Three eye boxes, the middle one smaller and higher; the pupils below sit at z -5.8, 0.1
		// in front of these, so they draw over them.
		head.addOrReplaceChild("eyes", CubeListBuilder.create()
			.texOffs(0, 100).addBox(-4.4F, -4.6F, -5.7F, 1.8F, 1.6F, 0.3F)
			.addBox(-2.5F, -5.2F, -5.7F, 1.2F, 1.1F, 0.3F)
			.addBox(2.6F, -4.6F, -5.7F, 1.8F, 1.6F, 0.3F), PartPose.ZERO);
		head.addOrReplaceChild("pupils", CubeListBuilder.create()
			.texOffs(96, 120).addBox(-3.9F, -4.3F, -5.8F, 0.8F, 0.9F, 0.2F)
			.addBox(-2.25F, -4.95F, -5.8F, 0.6F, 0.6F, 0.2F)
			.addBox(3.1F, -4.3F, -5.8F, 0.8F, 0.9F, 0.2F), PartPose.ZERO);
		head.addOrReplaceChild("mouth", CubeListBuilder.create()
			.texOffs(0, 100).addBox(-4.15F, 1.65F, -7.8F, 8.3F, 3.15F, 3.2F), PartPose.ZERO);
		for (int side : new int[] {-1, 1}) {
			head.addOrReplaceChild("jowl" + side, CubeListBuilder.create()
				.texOffs(0, 22).addBox(-1.0F, -1.0F, -4.5F, 2.0F, 3.7F, 5.0F),
				PartPose.offset(side * 4.65F, 1.3F, 0.4F));
		}

		CubeListBuilder teeth = CubeListBuilder.create().texOffs(64, 100);
		// Six upper teeth 1.38 apart, from x -4.05 to 2.85 + 1.18 = 4.03; i % 3 cycles their
		// heights through 1.55, 1.74 and 1.93.
		for (int i = 0; i < 6; i++) {
			teeth.addBox(-4.05F + i * 1.38F, 1.9F, -8.25F, 1.18F, 1.55F + (i % 3) * 0.19F, 1.1F);
		}
		head.addOrReplaceChild("teeth", teeth, PartPose.ZERO);

		// The jaw pivots at (0, 2.2, 1.8) relative to the head, behind the mouth, so the xRot set
		// in setupAnim swings it open like a hinge.
		PartDefinition jaw = head.addOrReplaceChild("jaw", CubeListBuilder.create()
			.texOffs(0, 26).addBox(-4.6F, -0.6F, -9.2F, 9.2F, 3.0F, 9.5F), PartPose.offset(0.0F, 2.2F, 1.8F));
		CubeListBuilder bottom = CubeListBuilder.create().texOffs(64, 100);
		for (int i = 0; i < 6; i++) {
			// The lower teeth span y -1.85 to -0.05 on the jaw, so they rise from it and follow it
			// when it opens.
			bottom.addBox(-3.99F + i * 1.36F, -1.85F, -10.12F, 1.16F, 1.8F, 1.05F);
		}
		jaw.addOrReplaceChild("teeth", bottom, PartPose.ZERO);
		jaw.addOrReplaceChild("tongue", CubeListBuilder.create()
			.texOffs(96, 100).addBox(-2.0F, -0.7F, -8.5F, 4.0F, 0.5F, 6.0F), PartPose.ZERO);

		// side -1 builds the right legs and +1 the left; these names must match the constructor.
		// Paw and claws hang off the lower segment so they follow the knee bend, while elbow_cap
		// stays on the upper segment.
		for (int side : new int[] {-1, 1}) {
			PartDefinition front = body.addOrReplaceChild(side < 0 ? "front_right" : "front_left", CubeListBuilder.create()
				.texOffs(44, 42).addBox(-2.5F, -1.0F, -2.5F, 5.0F, 9.0F, 5.0F),
				PartPose.offsetAndRotation(side * 6.5F, -5.0F, -6.0F, -0.13F, 0.0F, side * 0.1F));
			PartDefinition elbow = front.addOrReplaceChild("lower", CubeListBuilder.create()
				.texOffs(64, 60).addBox(-1.7F, -0.35F, -1.8F, 3.4F, 10.85F, 3.6F),
				PartPose.offsetAndRotation(0.0F, 8.0F, 0.0F, -0.14F, 0.0F, 0.0F));
			elbow.addOrReplaceChild("paw", CubeListBuilder.create()
				.texOffs(88, 60).addBox(-2.5F, -0.7F, -4.0F, 5.0F, 2.2F, 5.0F), PartPose.offset(0.0F, 10.5F, 0.0F));
			front.addOrReplaceChild("elbow_cap", CubeListBuilder.create()
				.texOffs(76, 40).addBox(-2.1F, -1.1F, -2.1F, 4.2F, 2.2F, 4.2F), PartPose.offset(0.0F, 8.0F, 0.0F));
			for (int i = 0; i < 3; i++) {
				elbow.addOrReplaceChild("claw" + i, CubeListBuilder.create()
					.texOffs(64, 100).addBox(-0.45F, -0.2F, -2.3F, 0.9F, 1.0F, 2.8F), PartPose.offset(-1.7F + i * 1.7F, 10.5F, -3.0F));
			}

			PartDefinition back = body.addOrReplaceChild(side < 0 ? "back_right" : "back_left", CubeListBuilder.create()
				.texOffs(48, 66).addBox(-2.7F, -1.0F, -2.7F, 5.4F, 7.0F, 5.4F),
				PartPose.offsetAndRotation(side * 4.5F, 1.0F, 6.0F, -0.30F, 0.0F, side * 0.12F));
			PartDefinition shin = back.addOrReplaceChild("lower", CubeListBuilder.create()
				.texOffs(64, 76).addBox(-1.7F, -0.35F, -1.7F, 3.4F, 7.35F, 3.4F),
				PartPose.offsetAndRotation(0.0F, 6.0F, 0.0F, 0.30F, 0.0F, 0.0F));
			shin.addOrReplaceChild("paw", CubeListBuilder.create()
				.texOffs(40, 84).addBox(-2.2F, -0.4F, -4.0F, 4.4F, 2.5F, 6.0F), PartPose.offset(0.0F, 6.0F, 0.0F));
			for (int i = 0; i < 3; i++) {
				shin.addOrReplaceChild("claw" + i, CubeListBuilder.create()
					.texOffs(64, 100).addBox(-0.35F, -0.1F, -2.0F, 0.7F, 0.85F, 2.3F), PartPose.offset(-1.5F + i * 1.5F, 6.0F, -3.5F));
			}
		}

		// Each tail segment starts 4.9 along its parent's Z and adds its own pitch (0.42 + 0.32 +
		// 0.29 = 1.03 rad in total), so the curl builds toward the tip.
		PartDefinition tail = body.addOrReplaceChild("tail", CubeListBuilder.create()
			.texOffs(48, 66).addBox(-1.5F, -1.5F, -1.0F, 3.0F, 3.0F, 6.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 8.4F, 0.42F, 0.0F, 0.0F));
		PartDefinition middle = tail.addOrReplaceChild("middle", CubeListBuilder.create()
			.texOffs(64, 76).addBox(-1.1F, -1.1F, -0.45F, 2.2F, 2.2F, 5.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 4.9F, 0.32F, 0.12F, 0.0F));
		middle.addOrReplaceChild("tip", CubeListBuilder.create()
			.texOffs(86, 76).addBox(-0.75F, -0.75F, -0.45F, 1.5F, 1.5F, 5.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 4.9F, 0.29F, 0.17F, 0.0F));

		CursedHoundDetails.add(body, head, jaw, tail);
		return LayerDefinition.create(mesh, 128, 128);
	}

	@Override
	public void setupAnim(Tier2CursedSpiritRenderer.State s) {
		// Everything below adds to part values with +=, which relies on super.setupAnim restoring
		// the baked pose each frame; without that, the offsets would pile up.
		super.setupAnim(s);
		// phase shifts the idle timers per entity, so a group of them does not twitch or sway in
		// step.
		float t = s.ageInTicks + s.phase;
		float walk = s.walkAnimationPos * (s.running ? 1.65F : 1.2F);
		// Saturates at 1: a walkAnimationSpeed of 0.2 gives 0.6, and anything at or above about
		// 0.333 gives 1.
		float speed = Math.min(1.0F, s.walkAnimationSpeed * 3.0F);
		float right = (float)Math.sin(walk) * speed;
		// Adding π inverts the sine, so left is always -right; the diagonal pairing below gives a
		// trot in which front right moves with back left.
		float left = (float)Math.sin(walk + Math.PI) * speed;
		// The slow wave sin(t·0.19), clamped at 0 and raised to the 10th power, stays near zero
		// except for short bursts near its peaks (0.9 gives 0.35, 0.7 gives 0.028). Within those
		// bursts the faster sin(t·1.6) makes the jitter.
		float twitch = (float)(Math.sin(t * 1.6) * Math.pow(Math.max(0.0, Math.sin(t * 0.19)), 10.0));

		frontRight.xRot += right * 0.55F;
		frontLeft.xRot += left * 0.55F;
		backRight.xRot += left * 0.55F;
		backLeft.xRot += right * 0.55F;
		// A lower leg bends only while its upper segment swings to the negative side; for example,
		// right = -0.8 adds 0.36 rad.
		frontRight.getChild("lower").xRot += Math.max(0.0F, -right) * 0.45F;
		frontLeft.getChild("lower").xRot += Math.max(0.0F, -left) * 0.45F;
		// cos(walk·2) bobs the body twice per stride cycle.
		body.y += (float)Math.cos(walk * 2.0F) * speed * 0.6F;
		body.zRot += right * 0.045F + twitch * 0.025F;

		// The state's yaw and pitch are in degrees; they are converted to radians and scaled down,
		// so the head follows only part of the look direction.
		head.yRot = s.yRot * 3.1415927F / 180.0F * 0.6F + twitch * 0.05F;
		head.xRot = s.xRot * 3.1415927F / 180.0F * 0.5F;
		// This is an assignment, not +=: it replaces the baked jaw angle with a base opening of
		// 0.13 plus a slow ±0.035 sway.
		jaw.xRot = 0.13F + (float)Math.sin(t * 0.15) * 0.035F;
		float mouthIdle = MouthMotion.idleWeight(s.attacking, s.attackProgress);
		jaw.xRot += 0.42F * s.mouth.open() * mouthIdle;
		jaw.yRot += s.mouth.side() * mouthIdle;

		// All three tail segments share one frequency, with lags of 0.5 and 1.0, so the sway
		// travels down to the tip.
		tail.yRot += (float)Math.sin(t * 0.13) * 0.16F + right * 0.08F;
		tailMiddle.yRot += (float)Math.sin(t * 0.13 - 0.5) * 0.13F;
		tailTip.yRot += (float)Math.sin(t * 0.13 - 1.0) * 0.12F;

		if (s.airborne) {
			frontRight.xRot -= 0.7F;
			frontLeft.xRot -= 0.7F;
			backRight.xRot += 0.8F;
			backLeft.xRot += 0.8F;
			body.xRot -= 0.12F;
		}
		if (s.attacking) {
			// The bite has three phases. wind ramps 0→1 over progress 0–0.33 and then holds,
			// strike ramps over 0.33–0.58, and recovery fades 1→0 over 0.65–1. At 0.5 the jaw
			// gains 0.65 − 0.75 × 0.68 = 0.14 rad; at 1.0 recovery is 0, so every offset is gone.
			float wind = Math.min(1.0F, s.attackProgress / 0.33F);
			float strike = Math.clamp((s.attackProgress - 0.33F) / 0.25F, 0.0F, 1.0F);
			float recovery = 1.0F - Math.clamp((s.attackProgress - 0.65F) / 0.35F, 0.0F, 1.0F);
			jaw.xRot += (0.65F * wind - 0.75F * strike) * recovery;
			head.xRot += (-0.18F * wind + 0.48F * strike) * recovery;
			head.z -= 1.6F * strike * recovery;
			body.z -= 0.9F * strike * recovery;
		}
	}
}
