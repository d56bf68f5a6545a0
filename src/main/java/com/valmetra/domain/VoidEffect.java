package com.valmetra.domain;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/** Harmful effect marking a player struck by the Void. */
public final class VoidEffect extends MobEffect {
	public VoidEffect() {
		// Harmful category, with the effect's display colour.
		super(MobEffectCategory.HARMFUL, 0x6A2CE0);
	}
}
