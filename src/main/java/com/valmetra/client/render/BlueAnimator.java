/*
 * Drives the blue orb's model each frame. One base controller plays clips from a single fixed
 * animation file, and then per-frame code overrides bone transforms from the orb's visual state.
 * The root bone is scaled uniformly. Three ribbon bones spin about Y, and the second spins the
 * opposite way to the first. Their tilt bones wobble on X and drift on Z. Amplified orbs spin
 * faster.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.entity.BlueEntity;

import mod.azure.azurelib.animation.AzAnimatorConfig;
import mod.azure.azurelib.animation.controller.AzAnimationController;
import mod.azure.azurelib.animation.controller.AzAnimationControllerContainer;
import mod.azure.azurelib.animation.impl.AzEntityAnimator;
import mod.azure.azurelib.model.AzBakedModel;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public class BlueAnimator<T extends BlueEntity> extends AzEntityAnimator<T> {
	private static final Identifier ANIMATIONS = ValmeTra.id("animations/entity/blue.animation.json");

	public BlueAnimator() {
		super(AzAnimatorConfig.defaultConfig());
	}

	@Override
	public void registerControllers(AzAnimationControllerContainer<T> controllers) {
		controllers.add(AzAnimationController.builder(this, "base_controller").build());
	}

	@Override
	public Identifier getAnimationLocation(T animatable) {
		return ANIMATIONS;
	}

	@Override
	public void setCustomAnimations(T orb, float partialTick) {
		super.setCustomAnimations(orb, partialTick);
		AzBakedModel model = context().boneCache().getBakedModel();
		// The bone cache may not hold a baked model yet, so the bone overrides are skipped for
		// that frame.
		if (model == null) return;
		BlueVisuals vis = BlueVisuals.of(orb, partialTick);
		float age = vis.age();
		// The tempo multiplies only the Y spin rates. At age 100, ribbon_a turns 34 rad normally
		// and 57.8 rad when amplified.
		float tempo = vis.amplified() ? 1.70f : 1f;
		// The clamp keeps the scale from being zero or negative.
		float scale = Math.max(0.001f, vis.size());
		model.getBone("root").ifPresent(b -> { b.setScaleX(scale); b.setScaleY(scale); b.setScaleZ(scale); });

		model.getBone("ribbon_a").ifPresent(b -> b.setRotY(age * 0.34f * tempo));
		model.getBone("ribbon_a_tilt").ifPresent(b -> {
			b.setRotX(1.08f + Mth.sin(age * 0.045f) * 0.30f);
			// The Z tilt grows linearly with age and is never wrapped.
			b.setRotZ(0.30f + age * 0.018f);
		});
		model.getBone("ribbon_b").ifPresent(b -> b.setRotY(-age * 0.41f * tempo));
		model.getBone("ribbon_b_tilt").ifPresent(b -> {
			b.setRotX(-0.66f + Mth.cos(age * 0.038f) * 0.35f);
			b.setRotZ(-0.87f - age * 0.014f);
		});
		model.getBone("ribbon_c").ifPresent(b -> {
			// The third ribbon is shown only on amplified orbs.
			b.setHidden(!vis.amplified());
			b.setRotY(age * 0.27f * tempo);
		});
		model.getBone("ribbon_c_tilt").ifPresent(b -> {
			b.setRotX(0.20f + Mth.sin(age * 0.030f) * 0.40f);
			b.setRotZ(1.30f + age * 0.010f);
		});
	}
}
