/*
 * Picks out which of a server player's active effects can be cleansed and strips them; needed and
 * cleanse both rely on the single removable test.
 */
package com.valmetra.ability;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;

/** Reverse Cursed Technique clears vanilla harmful effects and omens, never beneficial or mod effects. */
public final class RctCleansing {
	public static boolean removable(MobEffectInstance effect) {
		Identifier id = BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value());
		// An effect with no registry key is never removable, and an id path ending in _omen
		// qualifies even when its category is not HARMFUL.
		return id != null && id.getNamespace().equals("minecraft")
				&& (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL
				|| id.getPath().endsWith("_omen"));
	}

	public static boolean needed(ServerPlayer player) {
		return player.getActiveEffects().stream().anyMatch(RctCleansing::removable);
	}

	/**
	 * Returns how many effects removeEffect reported as actually removed.
	 */
	public static int cleanse(ServerPlayer player) {
		int removed = 0;
		// Loops over a copy so that removing effects does not change the collection being walked.
		for (MobEffectInstance effect : List.copyOf(player.getActiveEffects()))
			if (removable(effect) && player.removeEffect(effect.getEffect())) removed++;
		return removed;
	}

	private RctCleansing() {}
}
