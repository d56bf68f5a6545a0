/*
 * Turns a shikigami's technique tier into rank boosts through ProgressionRules: a recall cooldown,
 * a damage multiplier, and percentage health and dog attack bonuses applied as ADD_MULTIPLIED_BASE
 * modifiers. apply then layers the ShikigamiInheritance modifiers on top.
 */
package com.valmetra.megumi;

import com.valmetra.ValmeTra;
import com.valmetra.entity.DivineDogEntity;
import com.valmetra.progression.Progression;
import com.valmetra.progression.ProgressionRules;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class ShikigamiUpgrades {
	private static final Identifier HEALTH = ValmeTra.id("shikigami_health"), DAMAGE = ValmeTra.id("shikigami_damage");
	public static int rank(ServerPlayer owner, Shikigami kind) {
		return Progression.techniqueTier(owner, kind.technique);
	}
	public static int recallCooldown(ServerPlayer owner, Shikigami kind) {
		return ProgressionRules.shikigamiRecallTicks(rank(owner, kind));
	}
	public static float damage(TamableAnimal animal, float base) {
		// If the owner isn't a player, base damage is returned unchanged. Otherwise the rank,
		// inheritance and ShadowGarden multipliers stack, for example 4 × 1.5 × 1.2 × 1 = 7.2.
		return animal.getOwner() instanceof ServerPlayer p ? base * ProgressionRules.shikigamiDamageMultiplier(rank(p, TenShadows.kind(animal))) * ShikigamiInheritance.multiplier(animal) * ShadowGarden.multiplier(animal) : base;
	}
	public static void apply(TamableAnimal animal, ServerPlayer owner, Shikigami kind, boolean full) {
		// Read before the modifiers are replaced, so a partly healed summon keeps the same
		// fraction of its new maximum. Math.max guards against a zero maximum.
		float fraction = animal.getHealth() / Math.max(1, animal.getMaxHealth());
		int rank = rank(owner, kind);
		// The rules return percentages: 25 becomes 0.25, which raises a base of 20 to 25.
		double bonus = ProgressionRules.shikigamiHealthBonus(rank, kind.technique) / 100.0;
		double damageBonus = ProgressionRules.shikigamiDamageBonus(rank) / 100.0;
		AttributeInstance health = animal.getAttribute(Attributes.MAX_HEALTH);
		health.removeModifier(HEALTH);
		if (bonus > 0) health.addTransientModifier(new AttributeModifier(HEALTH, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
		if (animal instanceof DivineDogEntity) {
			AttributeInstance damage = animal.getAttribute(Attributes.ATTACK_DAMAGE);
			damage.removeModifier(DAMAGE);
			if (damageBonus > 0) damage.addTransientModifier(new AttributeModifier(DAMAGE, damageBonus, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
		}
		animal.setHealth(full ? animal.getMaxHealth() : animal.getMaxHealth() * fraction);
		// Runs after the health reset, so the inheritance step takes its fraction against the new
		// rank maximum.
		ShikigamiInheritance.apply(animal, owner, kind);
	}
	public static void purchased(ServerPlayer owner, Shikigami kind, int before, int after) {
		if (kind == Shikigami.MAHORAGA) ShadowMahoraga.refresh(owner);
		for (TamableAnimal animal : TenShadows.current(owner, kind)) if (animal.isAlive()) apply(animal, owner, kind, false);
		HashMap<String, Float> health = new HashMap<>(owner.getData(TenShadowsData.HEALTH));
		// Stored health under the keys "kind name plus index", for indices 0 to count-1, is scaled
		// by the ratio of the multipliers. For example, 1.5 / 1.2 = 1.25 turns 16 into 20.
		float ratio = ProgressionRules.shikigamiHealthMultiplier(after, kind.technique) / ProgressionRules.shikigamiHealthMultiplier(before, kind.technique);
		for (int i = 0; i < kind.count; i++) {
			String key = kind.name() + i;
			if (health.containsKey(key)) health.put(key, health.get(key) * ratio);
		}
		owner.setData(TenShadowsData.HEALTH, Map.copyOf(health));
		TenShadows.sync(owner);
	}
	private ShikigamiUpgrades() {
	}
}
