/*
 * Summoned entities count as arriving for their first 32 ticks unless recalling, and recallPose
 * maps recall ticks over 60 into 0 to 1.
 */
package com.valmetra.megumi;

import net.minecraft.world.entity.Entity;

public interface ShadowSummon {
	int ARRIVAL_TICKS = 32;
	default boolean arriving() {
		return this instanceof Entity e && e.tickCount < ARRIVAL_TICKS && recallTicks() == 0;
	}
	int recallTicks();
	void recallTicks(int ticks);
	default float recallPose(float partial) {
		return recallTicks() == 0 ? 0 : Math.clamp((recallTicks() - 1 + partial) / 60, 0, 1);
	}
}
