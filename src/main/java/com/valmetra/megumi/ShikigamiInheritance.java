/*
 * Moves power between a player's shikigami for a limited time. A defeated kind gets a timeout in
 * DEFEATED and gives a randomly chosen other kind a "SOURCE>RECIPIENT" entry in INHERITANCE that
 * expires at the same clock time. Each unexpired entry adds 20% to the recipient's max health and
 * to multiplier; for DivineDogEntity it also adds 20% attack damage, using ADD_MULTIPLIED_TOTAL
 * modifiers. When gifts change or expire, refresh reapplies the modifiers to every current summon
 * and to Mahoraga.
 */
package com.valmetra.megumi;

import com.valmetra.ValmeTra;
import com.valmetra.entity.DivineDogEntity;
import com.valmetra.progression.Progression;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class ShikigamiInheritance {
	private static final Identifier HEALTH = ValmeTra.id("shadow_inherited_health"), DAMAGE = ValmeTra.id("shadow_inherited_damage");
	/**
	 * Counts unexpired gifts whose key ends with ">" plus the recipient's name. For example, NUE
	 * receiving gifts from two defeated kinds gives 2.
	 */
	public static int stacks(ServerPlayer p, Shikigami recipient) {
		long now = TenShadows.clock(p);
		String suffix = ">" + recipient.name();
		return (int) p.getData(TenShadowsData.INHERITANCE).entrySet().stream().filter(e -> e.getValue() > now && e.getKey().endsWith(suffix)).count();
	}
	/**
	 * Each stack adds 0.2, so two stacks give 1.4.
	 */
	public static float multiplier(ServerPlayer p, Shikigami kind) {
		return 1 + 0.2F * stacks(p, kind);
	}
	public static float multiplier(TamableAnimal a) {
		return a.getOwner() instanceof ServerPlayer p ? multiplier(p, TenShadows.kind(a)) : 1;
	}
	public static void apply(TamableAnimal a, ServerPlayer p, Shikigami kind) {
		if (!a.isAlive()) return;
		double bonus = 0.2 * stacks(p, kind);
		AttributeInstance health = a.getAttribute(Attributes.MAX_HEALTH);
		AttributeModifier old = health.getModifier(HEALTH);
		// Rewrites the modifier only when a bonus is due and none exists, or when the amount has
		// changed. The health fraction is kept: 10 of 20 with a new 0.2 bonus becomes 12 of 24.
		if (old == null ? bonus != 0 : Math.abs(old.amount() - bonus) > 1.0e-5) {
			float fraction = a.getHealth() / Math.max(1, a.getMaxHealth());
			health.removeModifier(HEALTH);
			if (bonus > 0) health.addTransientModifier(new AttributeModifier(HEALTH, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
			a.setHealth(a.getMaxHealth() * fraction);
		}
		if (a instanceof DivineDogEntity) {
			AttributeInstance damage = a.getAttribute(Attributes.ATTACK_DAMAGE);
			AttributeModifier previous = damage.getModifier(DAMAGE);
			if (previous == null ? bonus != 0 : Math.abs(previous.amount() - bonus) > 1.0e-5) {
				damage.removeModifier(DAMAGE);
				if (bonus > 0) damage.addTransientModifier(new AttributeModifier(DAMAGE, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
			}
		}
	}
	private static void refresh(ServerPlayer p) {
		for (Shikigami kind : Shikigami.values()) for (TamableAnimal a : TenShadows.current(p, kind)) apply(a, p, kind);
		ShadowMahoraga.refresh(p);
	}
	/**
	 * A kind counts as defeated only when none of its summons is alive. It is then defeated if its
	 * defeat timer or its own outgoing gift is unexpired, or if it is cooling down, not recalling
	 * and has no stored HEALTH key.
	 */
	public static boolean isDefeated(ServerPlayer p, Shikigami kind) {
		if (TenShadows.current(p, kind).stream().anyMatch(LivingEntity::isAlive)) return false;
		long now = TenShadows.clock(p);
		if (p.getData(TenShadowsData.DEFEATED).getOrDefault(kind.name(), 0L) > now) return true;
		if (p.getData(TenShadowsData.INHERITANCE).entrySet().stream().anyMatch(e -> e.getValue() > now && e.getKey().startsWith(kind.name() + ">"))) return true;
		return TenShadows.cooldown(p, kind) > 0 && !TenShadows.recalling(p, kind) && p.getData(TenShadowsData.HEALTH).keySet().stream().noneMatch(k -> k.startsWith(kind.name()));
	}
	public static void defeated(ServerPlayer p, Shikigami source) {
		long until = TenShadows.clock(p) + TenShadows.cooldown(p, source);
		HashMap<String, Long> dead = new HashMap<>(p.getData(TenShadowsData.DEFEATED));
		dead.put(source.name(), until);
		p.setData(TenShadowsData.DEFEATED, Map.copyOf(dead));
		// A recipient must differ from the source, be unlocked through its technique and not be
		// defeated itself. If there is none, the defeat is still recorded but no gift is made.
		List<Shikigami> candidates = Arrays.stream(Shikigami.values()).filter(k -> k != source && Progression.has(p, k.technique) && !isDefeated(p, k)).toList();
		if (candidates.isEmpty()) return;
		Shikigami recipient = candidates.get(p.getRandom().nextInt(candidates.size()));
		HashMap<String, Long> gifts = new HashMap<>(p.getData(TenShadowsData.INHERITANCE));
		// A source keeps at most one gift, so its older entry is dropped before the new one is
		// added.
		gifts.keySet().removeIf(k -> k.startsWith(source.name() + ">"));
		gifts.put(source.name() + ">" + recipient.name(), until);
		p.setData(TenShadowsData.INHERITANCE, Map.copyOf(gifts));
		refresh(p);
	}
	public static void tick(ServerPlayer p) {
		long now = TenShadows.clock(p);
		Map<String, Long> dead = p.getData(TenShadowsData.DEFEATED);
		if (!dead.isEmpty()) {
			// The attachments hold immutable Map.copyOf maps, so pruning works on a HashMap copy
			// and writes back only when an entry has expired.
			HashMap<String, Long> kept = new HashMap<>(dead);
			kept.entrySet().removeIf(e -> e.getValue() <= now);
			if (kept.size() != dead.size()) p.setData(TenShadowsData.DEFEATED, Map.copyOf(kept));
		}
		Map<String, Long> old = p.getData(TenShadowsData.INHERITANCE);
		if (old.isEmpty()) return;
		HashMap<String, Long> gifts = new HashMap<>(old);
		gifts.entrySet().removeIf(e -> e.getValue() <= now);
		if (gifts.size() != old.size()) {
			p.setData(TenShadowsData.INHERITANCE, Map.copyOf(gifts));
			refresh(p);
			TenShadows.sync(p);
		}
	}
	public static void reset(ServerPlayer p) {
		p.setData(TenShadowsData.INHERITANCE, Map.of());
		p.setData(TenShadowsData.DEFEATED, Map.of());
		refresh(p);
	}
	public static float storedHealth(TamableAnimal a) {
		AttributeModifier mod = a.getAttribute(Attributes.MAX_HEALTH).getModifier(HEALTH);
		// Divides out the inheritance modifier and the ShadowGarden multiplier. For example, 24
		// health with a 0.2 modifier and a garden multiplier of 1 gives 20.
		return a.getHealth() / ((1 + (mod == null ? 0 : (float) mod.amount())) * ShadowGarden.multiplier(a));
	}
	private ShikigamiInheritance() {
	}
}
