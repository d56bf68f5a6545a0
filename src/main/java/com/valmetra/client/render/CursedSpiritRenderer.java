/*
 * Renders the cursed spirit mob by baking its model from LAYER, adding a glowing eyes layer and
 * choosing one of three body textures per entity. Each frame extractRenderState copies what the
 * model needs from the entity into State: mouth pose, texture variant, attack side and progress,
 * whether it is running, and a per-entity animation offset. The texture lookup and the model then
 * read only that State.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.entity.CursedSpiritEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Renders the cursed spirit with a red eye layer and bone, ash or bruised
 * texture variants.
 */
public final class CursedSpiritRenderer
		extends MobRenderer<CursedSpiritEntity, CursedSpiritRenderer.State, CursedSpiritModel> {
	public static final ModelLayerLocation LAYER = new ModelLayerLocation(ValmeTra.id("cursed_spirit"), "main");
	private static final Identifier[] TEXTURES = {
			ValmeTra.id("textures/entity/cursed_spirit_bone.png"),
			ValmeTra.id("textures/entity/cursed_spirit_ash.png"),
			ValmeTra.id("textures/entity/cursed_spirit_bruised.png") };

	public static final class State extends LivingEntityRenderState {
		public MouthMotion.Pose mouth = MouthMotion.CLOSED;
		public int variant;
		public float attackProgress, phase;
		public boolean attacking, leftAttack, running;
	}

	private static final RenderType EYES =
			RenderTypes.eyes(ValmeTra.id("textures/entity/cursed_spirit_eyes.png"));

	private static final class RedEyes extends EyesLayer<State, CursedSpiritModel> {
		private RedEyes(CursedSpiritRenderer renderer) { super(renderer); }

		/**
		 * The eye layer uses RenderTypes.eyes with its own texture, separate from the body
		 * variants.
		 */
		@Override public RenderType renderType() { return EYES; }
	}

	public CursedSpiritRenderer(EntityRendererProvider.Context context) {
		// 0.5F is the shadow radius passed to MobRenderer.
		super(context, new CursedSpiritModel(context.bakeLayer(LAYER)), 0.5F);
		addLayer(new RedEyes(this));
	}

	@Override public State createRenderState() { return new State(); }

	@Override public Identifier getTextureLocation(State state) {
		// The clamp keeps any out-of-range variant on the nearest texture, so variant 5 draws
		// index 2 and variant -1 draws index 0.
		return TEXTURES[Math.clamp(state.variant, 0, TEXTURES.length - 1)];
	}

	@Override public void extractRenderState(
			CursedSpiritEntity entity, State state, float partialTick) {
		super.extractRenderState(entity, state, partialTick);
		state.mouth = MouthMotion.pose(entity, partialTick);
		state.variant = entity.variant();
		state.leftAttack = entity.leftAttack();
		state.attacking = entity.attackTicks() > 0;
		// Progress assumes a 12-tick attack counting down: with 3 ticks left and partialTick 0.5
		// it is (12 - 3 + 0.5) / 12 ≈ 0.79, and counts above 12 clamp to 0.
		state.attackProgress = state.attacking
				? Math.clamp((12 - entity.attackTicks() + partialTick) / 12.0F, 0, 1) : 0.0F;
		// The running pose is used while the spirit has a target or is burning.
		state.running = entity.getTarget() != null || entity.isOnFire();
		// Spreads entities across a 0–20 phase so their idle motion is out of step, e.g. id 10
		// gives 17.31.
		state.phase = (entity.getId() * 1.731F) % 20.0F;
	}
}
