package com.valmetra.client.render;

import com.valmetra.visual.SyncedCastTimeline;

import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

/** Per-entity render clock driven by the synced server age. */
final class SummonVisualClock {
	private record Sample(SyncedCastTimeline timeline, long tick) {}
	/**
	 * Weak keys let an entry drop out once its entity is no longer referenced.
	 */
	private static final WeakHashMap<Entity, Sample> SAMPLES = new WeakHashMap<>();

	private SummonVisualClock() {}

	static float age(Entity entity, int serverAge, float partialTick) {
		long now = entity.level().getGameTime();
		Sample sample = SAMPLES.get(entity);
		// Restart the timeline when there is no sample, time went back, or more than 3 ticks passed.
		if (sample == null || now < sample.tick() || now - sample.tick() > 3) {
			sample = new Sample(new SyncedCastTimeline(serverAge), now);
			SAMPLES.put(entity, sample);
		} else if (now != sample.tick()) {
			sample.timeline().tick(serverAge);
			sample = new Sample(sample.timeline(), now);
			SAMPLES.put(entity, sample);
		}
		return sample.timeline().sample(partialTick);
	}
}
