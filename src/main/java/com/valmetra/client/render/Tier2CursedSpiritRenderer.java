/*
 * Draws the creature. The constructor bakes Tier2CursedSpiritModel from LAYER and adds a layer
 * with a separate eye texture, and scale enlarges the mesh by 1.3. Each frame, extractRenderState
 * copies the entity's mouth, variant, attack timing, running, airborne and phase data into a
 * State, which the model's setupAnim reads. getTextureLocation uses the variant to pick one of
 * three skins.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.entity.Tier2CursedSpiritEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

public final class Tier2CursedSpiritRenderer extends MobRenderer<Tier2CursedSpiritEntity,
	Tier2CursedSpiritRenderer.State, Tier2CursedSpiritModel> {

	public static final ModelLayerLocation LAYER = new ModelLayerLocation(ValmeTra.id("cursed_spirit_tier2"), "main");

	private static final Identifier[] TEXTURES = {
		ValmeTra.id("textures/entity/cursed_hound_bone.png"),
		ValmeTra.id("textures/entity/cursed_hound_ash.png"),
		ValmeTra.id("textures/entity/cursed_hound_bruised.png")
	};

	/**
	 * Per-frame data filled by extractRenderState; mouth starts as MouthMotion.CLOSED.
	 */
	public static final class State extends LivingEntityRenderState {
		public MouthMotion.Pose mouth = MouthMotion.CLOSED;
		public int variant;
		public float attackProgress;
		public float phase;
		public boolean attacking;
		public boolean running;
		public boolean airborne;
	}

	private static final RenderType EYES = RenderTypes.eyes(ValmeTra.id("textures/entity/cursed_spirit_eyes.png"));

	public Tier2CursedSpiritRenderer(EntityRendererProvider.Context context) {
		// 0.75 is the shadow radius.
		super(context, new Tier2CursedSpiritModel(context.bakeLayer(LAYER)), 0.75F);
		addLayer(new EyesLayer<>(this) {
			@Override
			public RenderType renderType() {
				return EYES;
			}
		});
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	protected net.minecraft.world.phys.AABB getBoundingBoxForCulling(Tier2CursedSpiritEntity entity) {
		// The culling box is widened because the scaled model reaches past the entity's hitbox,
		// and culling with the hitbox alone could hide the creature while parts of it are still on
		// screen.
		return entity.getBoundingBox().inflate(1.5, 0.25, 1.5);
	}

	@Override
	public Identifier getTextureLocation(State state) {
		// Out-of-range variants fall back to the nearest skin: -1 uses index 0 and 5 uses index 2.
		return TEXTURES[Math.clamp(state.variant, 0, 2)];
	}

	@Override
	protected void scale(State state, PoseStack poseStack) {
		poseStack.scale(1.3F, 1.3F, 1.3F);
	}

	@Override
	public void extractRenderState(Tier2CursedSpiritEntity entity, State state, float partialTick) {
		super.extractRenderState(entity, state, partialTick);
		state.mouth = MouthMotion.pose(entity, partialTick);
		state.variant = entity.variant();
		state.attacking = entity.attackTicks() > 0;
		// This is the fraction of the attack elapsed, smoothed by partialTick. With
		// attackAnimation 20, attackTicks 15 and partialTick 0.5 it is (20 − 15 + 0.5) / 20 =
		// 0.275.
		state.attackProgress = state.attacking
			? Math.clamp((entity.attackAnimation() - entity.attackTicks() + partialTick) / entity.attackAnimation(), 0.0F, 1.0F)
			: 0.0F;
		state.running = entity.getTarget() != null || entity.isOnFire();
		net.minecraft.world.phys.AABB box = entity.getBoundingBox();
		// Airborne only when nothing solid lies in a thin slab just below the feet.
		state.airborne = !entity.onGround()
			&& entity.level().noCollision(
				entity,
				new net.minecraft.world.phys.AABB(
					box.minX, box.minY - 0.06, box.minZ,
					box.maxX, box.minY + 0.005, box.maxZ
				)
			);
		// The entity id gives a stable per-entity offset in [0, 20) for non-negative ids; for
		// example, id 12 gives 20.772 % 20 = 0.772.
		state.phase = (entity.getId() * 1.731F) % 20.0F;
	}
}
