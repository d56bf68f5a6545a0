/*
 * Static rules for unlocking, buying and upgrading techniques, and for turning body and technique
 * levels into stat values. Unlock state is kept in two bitmasks: one for technique ids below 64
 * and an extra one for the rest. Technique tiers are packed as 2-bit fields in one long, or in a
 * second long for a fixed set of techniques. A separate flag bit stores tier 4 for eight
 * shikigami. Stat methods clamp each level with tier before reading a table or scaling a factor,
 * so out-of-range levels never index past a table.
 */
package com.valmetra.progression;

import com.valmetra.guide.SorcererCharacter;
import com.valmetra.megumi.Shikigami;

import org.jspecify.annotations.Nullable;

/** Pure progression rules for unlocks, upgrades and stat bonuses. */
public final class ProgressionRules {
	/**
	 * Cost of each body upgrade and of each technique tier, except a shikigami's step from tier 3
	 * to 4, which costs 30.
	 */
	public static final int UPGRADE_COST = 10;
	/** Highest armor upgrade tier. */
	public static final int MAX_ARMOR = 4;
	public static final int MAX_YUJI_ARMOR = 5;
	/**
	 * Caps the strength tier; STRENGTH_BONUS has MAX_STRENGTH + 1 entries, indexed 0 to 6.
	 */
	public static final int MAX_STRENGTH = 6;
	public static final int MAX_TOJI_STRENGTH = 7;
	public static final double BASE_COMBAT_BONUS = 1.40D;
	/** Highest level of the per-technique upgrade. */
	public static final int MAX_TECHNIQUE = 3;
	/** Highest upgrade tier for shikigami techniques. */
	public static final int MAX_SHIKIGAMI = 4;
	private ProgressionRules() {
	}

	/**
	 * Whether a technique is available: techniques with cost 0 are always
	 * available, others only once their bit is set in the mask.
	 */
	public static boolean unlocked(final long unlockedMask, final Technique technique) {
		// Nuclear purple needs both amplifications; domain amplification needs simple domain.
		if (technique == Technique.NUCLEAR_PURPLE)
			return unlocked(unlockedMask, Technique.AMPLIFIED_BLUE)
					&& unlocked(unlockedMask, Technique.AMPLIFIED_RED);
		if (technique == Technique.DOMAIN_AMPLIFICATION)
			return unlocked(unlockedMask, Technique.SIMPLE_DOMAIN);
		// A zero cost short-circuits the mask test, so free techniques count as unlocked for any
		// mask.
		return technique.cost == 0 || (unlockedMask & technique.bit()) != 0;
	}
	public static boolean unlocked(final long unlockedMask, final long unlockedExtra,
			final Technique technique) {
		// Ids below 64 go through the single-mask overload, including its nuclear purple and
		// domain amplification redirects; higher ids test extraBit against unlockedExtra.
		return technique.id < 64 ? unlocked(unlockedMask, technique)
				: technique.cost == 0 || (unlockedExtra & technique.extraBit()) != 0;
	}

	/**
	 * True when the technique is purchasable, not yet unlocked, affordable with
	 * {@code experience}, and all its prerequisites are unlocked.
	 */
	public static boolean canBuy(final long unlockedMask, final long unlockedExtra, final int experience,
			final Technique technique) {
		// Free techniques are excluded first because they are already unlocked and cannot be
		// bought.
		return technique.cost > 0 && !unlocked(unlockedMask, unlockedExtra, technique)
				&& experience >= technique.cost && requirementsMet(unlockedMask, unlockedExtra, technique);
	}

	/** Technique nodes that must be unlocked before this node can be bought. */
	public static Technique[] prerequisites(final Technique technique) {
		// A new array is built on every call; the default empty array makes requirementsMet true.
		switch (technique) {
			case RED:
			case AUTO_RCT:
				return new Technique[] {Technique.RCT};
			case MAXIMUM_FROST_CALM:
				return new Technique[] {Technique.FROST_CALM};
			case AMPLIFIED_RED:
				return new Technique[] {Technique.RED};
			case PURPLE:
				return new Technique[] {Technique.BLUE, Technique.RED};
			case AMPLIFIED_PURPLE:
				return new Technique[] {Technique.PURPLE, Technique.AMPLIFIED_BLUE,
						Technique.AMPLIFIED_RED};
			case PURPLE_200:
				return new Technique[] {Technique.AMPLIFIED_PURPLE};
			case NUCLEAR_PURPLE:
				return new Technique[] {Technique.AMPLIFIED_BLUE, Technique.AMPLIFIED_RED};
			case AMPLIFIED_SLASH_GRID:
				return new Technique[] {Technique.SLASH_GRID, Technique.RCT};
			case AMPLIFIED_LIGHT_BARRAGE:
				return new Technique[] {Technique.LIGHT_BARRAGE};
			case DARKNESS:
				return new Technique[] {Technique.RCT};
			case FUGA:
				return new Technique[] {Technique.RCT};
			case AMPLIFIED_FUGA:
				return new Technique[] {Technique.RCT, Technique.FUGA};
			case DOMAIN_AMPLIFICATION:
				return new Technique[] {Technique.SIMPLE_DOMAIN};
			default:
				return new Technique[0];
		}
	}

	/** All prerequisite techniques have already been unlocked. */
	public static boolean requirementsMet(final long unlockedMask, final Technique technique) {
		// Passes an empty extra mask, so a prerequisite with id 64 or above counts only if its
		// cost is 0.
		return requirementsMet(unlockedMask, 0L, technique);
	}

	public static boolean requirementsMet(final long unlockedMask, final long unlockedExtra,
			final Technique technique) {
		// Returns false at the first prerequisite that is still locked.
		for (final Technique prerequisite : prerequisites(technique))
			if (!unlocked(unlockedMask, unlockedExtra, prerequisite))
				return false;
		return true;
	}

	/** Variant of {@link #canBuy(long, long, int, Technique)} without the extended unlock mask. */
	public static boolean canBuy(final long unlockedMask, final int experience,
			final Technique technique) {
		return technique.cost > 0 && !unlocked(unlockedMask, technique)
				&& experience >= technique.cost && requirementsMet(unlockedMask, technique);
	}

	/** Each five levels grant one extra heart, up to 20. */
	public static int bonusHearts(final int body) {
		// Negative levels count as 0; for example body 23 gives 23 / 5 = 4 hearts, and body 100 or
		// more gives the cap of 20.
		return Math.min(20, Math.max(0, body) / 5);
	}
	private static final double[] STRENGTH_BONUS = {
			0.00D, 0.05D, 0.10D, 0.15D, 0.20D, 0.35D, 0.45D
	};
	private static final float[] TECHNIQUE_BONUS = {0.00F, 0.20F, 0.30F, 0.60F};
	/**
	 * The three armor tables each have MAX_ARMOR + 1 entries; toughness starts at tier 3 and
	 * knockback resistance only at tier 4.
	 */
	private static final int[] ARMOR_POINTS = {7, 10, 15, 20, 20};
	private static final int[] ARMOR_TOUGHNESS = {0, 0, 0, 8, 12};
	private static final double[] KNOCKBACK_RESISTANCE = {0D, 0D, 0D, 0D, 0.40D};
	/**
	 * Clamps value into 0..max, which keeps every table lookup below in range for any int.
	 */
	private static int tier(final int value, final int max) {
		return Math.max(0, Math.min(max, value));
	}
	public static int armorPoints(final int body) {
		return ARMOR_POINTS[tier(body, MAX_ARMOR)];
	}
	public static int armorToughness(final int body) {
		return ARMOR_TOUGHNESS[tier(body, MAX_ARMOR)];
	}
	public static double knockbackResistance(final int body) {
		return KNOCKBACK_RESISTANCE[tier(body, MAX_ARMOR)];
	}

	public static double strengthBonus(final int body) {
		return STRENGTH_BONUS[tier(body, MAX_STRENGTH)];
	}

	/** Combat damage multiplier for the given strength tier. */
	public static double combatMultiplier(final int body) {
		// Example: body 6 gives bonus 0.45, so 2.4 * 1.45 = 3.48; body 0 gives 2.4.
		return 2.4D * (1D + strengthBonus(body));
	}

	/** Additive form of {@link #combatMultiplier(int)}. */
	public static double combatBonus(final int body) {
		return combatMultiplier(body) - 1D;
	}

	/**
	 * Bit offset of a technique's 2-bit tier field in the main upgrades long: the listed
	 * techniques get fixed slots, all others use their id as the slot.
	 */
	private static int rankShift(final Technique technique) {
		final int slot;
		switch (technique) {
			case PURE_LOVE:
				slot = 2;
				break;
			case DIVINE_DOG_BLACK:
				slot = 3;
				break;
			case DIVINE_DOG_WHITE:
				slot = 4;
				break;
			case TOAD:
				slot = 5;
				break;
			case NUE:
				slot = 11;
				break;
			case RABBIT_ESCAPE:
				slot = 12;
				break;
			case TIGER_FUNERAL:
				slot = 16;
				break;
			case MAX_ELEPHANT:
				slot = 17;
				break;
			case SHADOW_MAHORAGA:
				slot = 22;
				break;
			case RIKA:
				slot = 31;
				break;
			default:
				slot = technique.id;
				break;
		}
		return slot * 2;
	}

	/**
	 * Slot of a 2-bit field in the extra upgrades long, covering bits 0 to 23; -1 means the tier
	 * lives in the main long.
	 */
	private static int extendedRankSlot(final Technique technique) {
		switch (technique) {
			case FROST_CALM:
				return 0;
			case ICEFALL:
				return 1;
			case MAXIMUM_FROST_CALM:
				return 2;
			case LIGHT:
				return 3;
			case SOLID_LIGHT:
				return 4;
			case DARKNESS:
				return 5;
			case PIERCING_BLOOD:
				return 6;
			case SLICING_EXORCISM:
				return 7;
			case SUPERNOVA:
				return 8;
			case FLOWING_RED_SCALE:
				return 9;
			case BLOOD_BEAM:
				return 10;
			case LIGHT_BARRAGE:
				return 11;
			default:
				return -1;
		}
	}

	/**
	 * A 2-bit field holds only 0 to 3, so these eight shikigami mark tier 4 with this extra bit; 0
	 * means no fourth tier.
	 */
	private static long fourthRankFlag(final Technique technique) {
		switch (technique) {
			case DIVINE_DOG_BLACK:
				return 1L << 26;
			case DIVINE_DOG_WHITE:
				return 1L << 27;
			case TOAD:
				return 1L << 28;
			case NUE:
				return 1L << 29;
			case RABBIT_ESCAPE:
				return 1L << 30;
			case TIGER_FUNERAL:
				return 1L << 31;
			case MAX_ELEPHANT:
				return 1L << 38;
			case SHADOW_MAHORAGA:
				return 1L << 39;
			default:
				return 0L;
		}
	}

	/**
	 * A null technique gets the normal maximum of 3.
	 */
	public static int maxTechniqueTier(final Technique technique) {
		return technique != null && fourthRankFlag(technique) != 0L
				? MAX_SHIKIGAMI
				: MAX_TECHNIQUE;
	}

	/**
	 * Example: a black divine dog at tier 3 pays 30 to reach tier 4, and 10 for any lower step.
	 */
	public static int techniqueUpgradeCost(final int currentTier, final Technique technique) {
		return maxTechniqueTier(technique) == MAX_SHIKIGAMI
				&& currentTier >= MAX_TECHNIQUE ? 30 : UPGRADE_COST;
	}

	public static int techniqueTier(final long techniqueUpgrades, final Technique technique) {
		return techniqueTier(techniqueUpgrades, 0L, technique);
	}

	public static int techniqueTier(final long techniqueUpgrades, final long extraUpgrades,
			final Technique technique) {
		if (technique == null || !technique.upgradeable())
			return 0;
		final int extended = extendedRankSlot(technique);
		if (extended >= 0)
			return (int) ((extraUpgrades >>> (extended * 2)) & 3L);
		// When the fourth-rank flag is set it overrides the 2-bit field and yields 4.
		return (techniqueUpgrades & fourthRankFlag(technique)) != 0L
				? MAX_SHIKIGAMI
				: (int) ((techniqueUpgrades >>> rankShift(technique)) & 3L);
	}

	static long withExtraTechniqueTier(final long mask, final Technique technique,
			final int level) {
		final int extended = extendedRankSlot(technique);
		if (extended < 0)
			return mask;
		final int shift = extended * 2;
		// Clears the slot's two bits, then writes the level clamped to 0..3; techniques without an
		// extended slot leave the mask unchanged.
		return (mask & ~(3L << shift)) | (((long) tier(level, MAX_TECHNIQUE)) << shift);
	}

	public static long withTechniqueTier(final long techniqueUpgrades, final Technique technique,
			final int level) {
		// Techniques with an extended slot are left unchanged here; their tier is written through
		// withExtraTechniqueTier.
		if (technique == null || !technique.upgradeable()
				|| extendedRankSlot(technique) >= 0)
			return techniqueUpgrades;
		final int shift = rankShift(technique);
		final int value = tier(level, maxTechniqueTier(technique));
		final long flag = fourthRankFlag(technique);
		// Example: toad has slot 5 (shift 10) and flag bit 28; level 4 stores 3 in bits 10 and 11
		// and sets bit 28, while level 2 stores 2 and clears bit 28. Level 7 clamps to 4.
		return (techniqueUpgrades & ~((3L << shift) | flag))
				| ((long) Math.min(MAX_TECHNIQUE, value) << shift)
				| (value == MAX_SHIKIGAMI ? flag : 0L);
	}

	/**
	 * Example: level 2 gives 0.30 and level 9 clamps to 3, giving 0.60.
	 */
	public static float techniqueBonus(final int level) {
		return TECHNIQUE_BONUS[tier(level, MAX_TECHNIQUE)];
	}
	public static float techniqueMultiplier(final int level) {
		return 1.0F + techniqueBonus(level);
	}

	/**
	 * Checks run in a fixed order: Rika, pure love, any technique Shikigami.forTechnique maps,
	 * then the generic table with character bonuses. Example: Sukuna's amplified slash grid at
	 * level 3 gives 1.6 * 1.331 = 2.1296, and Choso's piercing blood at level 3 or more gives 1.6
	 * * 1.2 = 1.92.
	 */
	public static float techniqueMultiplier(final int level, final Technique technique,
			final @Nullable SorcererCharacter character) {
		if (technique == Technique.RIKA)
			return rikaDamageMultiplier(level);
		if (technique == Technique.PURE_LOVE)
			return 1.0F + 0.03F * tier(level, MAX_TECHNIQUE);
		if (Shikigami.forTechnique(technique) != null)
			return shikigamiDamageMultiplier(level);
		final float generic = techniqueMultiplier(level);
		// The Sukuna bonus applies only at the clamped top tier 3.
		if (character == SorcererCharacter.SUKUNA && technique != null
				&& tier(level, MAX_TECHNIQUE) == MAX_TECHNIQUE) {
			final float sukunaBonus = switch (technique) {
				case AMPLIFIED_SLASH_GRID -> 1.331F;
				case SLASH_GRID, DISMANTLE, AMPLIFIED_DISMANTLE -> 1.21F;
				case SLASH_STORM -> 1.10F;
				default -> 1.0F;
			};
			return generic * sukunaBonus;
		}
		if (character == SorcererCharacter.CHOSO
				&& technique == Technique.PIERCING_BLOOD && level >= MAX_TECHNIQUE)
			return generic * 1.2F;
		return generic;
	}

	public static float techniqueBonus(final int level, final Technique technique,
			final @Nullable SorcererCharacter character) {
		return techniqueMultiplier(level, technique, character) - 1.0F;
	}

	/**
	 * Example: level 3 gives 0.275 * 1.6 = 0.44.
	 */
	public static float redScaleMeleeBonus(final int level) {
		return 0.275F * techniqueMultiplier(level);
	}

	/**
	 * Adds 2 ticks per tier, so at most 6.
	 */
	public static int blueExtraTicks(final int level) {
		return tier(level, MAX_TECHNIQUE) * 2;
	}

	public static float rikaHealthMultiplier(final int level) {
		return 1.0F + 0.10F * tier(level, MAX_TECHNIQUE);
	}

	public static float rikaDamageMultiplier(final int level) {
		return 1.0F + 0.05F * tier(level, MAX_TECHNIQUE);
	}

	public static int shikigamiHealthBonus(final int level) {
		return 5 * tier(level, MAX_SHIKIGAMI);
	}

	public static int shikigamiHealthBonus(final int level, final Technique technique) {
		// Both divine dogs, tiger funeral and max elephant get 10 more at level 4 or higher, for
		// 30 in total.
		final boolean canine = technique == Technique.DIVINE_DOG_BLACK || technique == Technique.DIVINE_DOG_WHITE ||
				technique == Technique.TIGER_FUNERAL || technique == Technique.MAX_ELEPHANT;
		return shikigamiHealthBonus(level) + (canine && level >= MAX_SHIKIGAMI ?
				10 : 0);
	}

	public static int shikigamiDamageBonus(final int level) {
		// Levels 0 to 3 give 0, 5, 10 and 15; level 4 or more jumps to 35.
		return level >= MAX_SHIKIGAMI ? 35 : 5 * tier(level, MAX_TECHNIQUE);
	}

	public static int shikigamiRecallBonus(final int level) {
		return 2 * tier(level, MAX_TECHNIQUE);
	}

	/**
	 * Example: level 4 gives 20, so the multiplier is 1.20.
	 */
	public static float shikigamiHealthMultiplier(final int level) {
		return 1.0F + shikigamiHealthBonus(level) / 100.0F;
	}

	public static float shikigamiHealthMultiplier(final int level, final Technique technique) {
		return 1.0F + shikigamiHealthBonus(level, technique) / 100.0F;
	}

	public static float shikigamiDamageMultiplier(final int level) {
		return 1.0F + shikigamiDamageBonus(level) / 100.0F;
	}

	public static int shikigamiRecallTicks(final int level) {
		// Each tier cuts the 400-tick recall by 2 percent; level 3 gives round(400 * 0.94) = 376.
		return Math.round(400.0F * (1.0F - 0.02F * tier(level, MAX_TECHNIQUE)));
	}

	/** Whether {@code technique} is unlocked, below its max tier and affordable with {@code experience}. */
	public static boolean canUpgradeTechnique(final long unlockedMask, final int experience,
			final long techniqueUpgrades, final Technique technique) {
		return canUpgradeTechnique(unlockedMask, 0L, experience, techniqueUpgrades, technique);
	}

	public static boolean canUpgradeTechnique(final long unlockedMask, final long unlockedExtra,
			final int experience, final long techniqueUpgrades, final Technique technique) {
		return canUpgradeTechnique(unlockedMask, unlockedExtra, experience,
				techniqueUpgrades, 0L, technique);
	}

	public static boolean canUpgradeTechnique(final long unlockedMask, final long unlockedExtra,
			final int experience, final long techniqueUpgrades,
			final long extraTechniqueUpgrades, final Technique technique) {
		// Locked or non-upgradeable techniques are rejected before any tier is read.
		if (technique == null || !technique.upgradeable()
				|| !unlocked(unlockedMask, unlockedExtra, technique))
			return false;
		final int current = techniqueTier(techniqueUpgrades, extraTechniqueUpgrades, technique);
		// The cost depends on the current tier, so the step from 3 to 4 requires 30 experience.
		return current < maxTechniqueTier(technique)
				&& experience >= techniqueUpgradeCost(current, technique);
	}


	public static boolean canUpgrade(final int tier, final int max, final int experience) {
		// A negative tier is rejected, and every body upgrade costs the flat UPGRADE_COST.
		return tier >= 0 && tier < max && experience >= UPGRADE_COST;
	}

	public static int add(final int balance, final int amount) {
		// Negative inputs count as 0 and the sum is taken in long, so it saturates:
		// Integer.MAX_VALUE plus 5 stays Integer.MAX_VALUE.
		return (int) Math.min(Integer.MAX_VALUE, (long) Math.max(0, balance) + Math.max(0, amount));
	}

	public static int recoverBurnout(final int burnout) {
		final int normalized = Math.max(0, burnout);
		// Removes 11 percent rounded up, so 100 becomes 89, 5 becomes 4 and 1 becomes 0; negative
		// input gives 0.
		return Math.max(0, normalized - (int) Math.ceil(normalized * 0.11D));
	}

	public static boolean awaken(final float roll) {
		// True only for rolls in [0, 0.20); 0.20 itself, negative rolls and NaN give false.
		return roll >= 0.0F && roll < 0.20F;
	}
}
