/*
 * Pairs each shikigami kind with its progression Technique, an icon number, a count and an upkeep
 * factor that defaults to 1. The count sets how many per-index HEALTH entries ShikigamiUpgrades
 * rescales.
 */
package com.valmetra.megumi;

import com.valmetra.progression.Technique;

public enum Shikigami {
	BLACK_DOG(Technique.DIVINE_DOG_BLACK, 68, 1),
	WHITE_DOG(Technique.DIVINE_DOG_WHITE, 69, 1),
	TOAD(Technique.TOAD, 70, 2),
	NUE(Technique.NUE, 71, 1),
	RABBIT_ESCAPE(Technique.RABBIT_ESCAPE, 72, 40),
	TIGER_FUNERAL(Technique.TIGER_FUNERAL, 94, 1),
	MAX_ELEPHANT(Technique.MAX_ELEPHANT, 95, 1, 0.8F),
	MAHORAGA(Technique.SHADOW_MAHORAGA, 45, 1, 1.4F);
	public final Technique technique;
	public final int icon, count;
	public final float upkeep;
	Shikigami(Technique technique, int icon, int count) {
		this(technique, icon, count, 1);
	}
	Shikigami(Technique technique, int icon, int count, float upkeep) {
		this.technique = technique;
		this.icon = icon;
		this.count = count;
		this.upkeep = upkeep;
	}
	/**
	 * Looks a kind up by ordinal, so 0 is BLACK_DOG and 7 is MAHORAGA. Out-of-range ids return
	 * null, as forTechnique does when nothing matches.
	 */
	public static Shikigami byId(int id) {
		return id >= 0 && id < values().length ? values()[id] : null;
	}
	public static Shikigami forTechnique(Technique t) {
		for (Shikigami kind : values()) if (kind.technique == t) return kind;
		return null;
	}
}
