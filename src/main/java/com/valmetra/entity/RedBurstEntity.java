/*
 * Spawns a short-lived, purely visual burst. On its first tick the client emits a one-time cloud
 * of ember, dust and blast particles, then adds a few lingering embers. The server only removes
 * the entity once its lifetime has passed. The synced amplified flag selects larger particle
 * counts and a 40-tick lifetime instead of 26. Nothing is saved, and the entity cannot be damaged,
 * picked or affected by explosions.
 */
package com.valmetra.entity;

import com.valmetra.particle.ModParticles;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class RedBurstEntity extends Entity {
	public static final int LIFETIME = 26;
	public static final int AMPLIFIED_LIFETIME = 40;

	private static final EntityDataAccessor<Boolean> DATA_AMPLIFIED = SynchedEntityData.defineId(
			RedBurstEntity.class, EntityDataSerializers.BOOLEAN);

	/**
	 * Client-side latch so the full burst is emitted once per entity; it is neither synced nor
	 * saved.
	 */
	private boolean spawnedParticles;

	public RedBurstEntity(EntityType<? extends RedBurstEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.setNoGravity(true);
	}

	public void setAmplified(boolean amplified) {
		this.entityData.set(DATA_AMPLIFIED, amplified);
	}

	public boolean isAmplified() {
		return this.entityData.get(DATA_AMPLIFIED);
	}

	public int getLifetime() {
		return this.isAmplified() ? AMPLIFIED_LIFETIME : LIFETIME;
	}

	@Override
	public void tick() {
		super.tick();
		if (this.level().isClientSide()) {
			// The flag is read for the burst only here, on the first client tick, so changing it
			// later does not alter the burst.
			if (!this.spawnedParticles) {
				this.spawnedParticles = true;
				this.spawnBurstParticles();
			} else if (this.tickCount < 8) {
				this.spawnLingering();
			}
			return;
		}
		// Removal is decided only on the server.
		if (this.tickCount >= this.getLifetime()) {
			this.discard();
		}
	}

	private void spawnBurstParticles() {
		Level level = this.level();
		boolean amplified = this.isAmplified();
		// Embers flung outward in all directions.
		int embers = amplified ? 150 : 70;
		for (int i = 0; i < embers; i++) {
			// Normal embers get speeds from 0.45 to 1.25 and amplified ones from 0.70 to 2.00.
			// Vertical speed is damped to 80% and given a 0.08 upward push.
			double speed = (amplified ? 0.70 : 0.45) + this.random.nextDouble() * (amplified ? 1.30 : 0.80);
			Vec3 d = this.randomUnit();
			level.addParticle(ModParticles.RED_EMBER.get(),
					this.getX(), this.getY(), this.getZ(),
					d.x * speed, d.y * speed * 0.8 + 0.08, d.z * speed);
		}
		// Slow dust puff rising around the center.
		int dust = amplified ? 60 : 26;
		for (int i = 0; i < dust; i++) {
			double speed = 0.08 + this.random.nextDouble() * (amplified ? 0.45 : 0.28);
			Vec3 d = this.randomUnit();
			// Dust starts up to 0.8 blocks from the centre (1.6 when amplified). abs(d.y) keeps
			// both its offset and its motion upward.
			double r = this.random.nextDouble() * (amplified ? 1.6 : 0.8);
			level.addParticle(ModParticles.RED_DUST.get(),
					this.getX() + d.x * r, this.getY() + Math.abs(d.y) * r * 0.5, this.getZ() + d.z * r,
					d.x * speed, Math.abs(d.y) * speed * 0.6 + 0.02, d.z * speed);
		}
		// Single blast particle at the core.
		level.addParticle(ModParticles.RED_BLAST.get(), this.getX(), this.getY(), this.getZ(), 0, 0, 0);
	}

	private void spawnLingering() {
		Level level = this.level();
		int count = this.isAmplified() ? 6 : 3;
		for (int i = 0; i < count; i++) {
			Vec3 d = this.randomUnit();
			double speed = 0.25 + this.random.nextDouble() * 0.5;
			level.addParticle(ModParticles.RED_EMBER.get(),
					this.getX(), this.getY(), this.getZ(),
					d.x * speed, d.y * speed * 0.6 + 0.10, d.z * speed);
		}
	}

	private Vec3 randomUnit() {
		double x;
		double y;
		double z;
		double lenSq;
		// Rejection sampling keeps only cube points inside the unit sphere, so the normalised
		// result points in a uniformly random direction; about half the tries succeed. Points with
		// squared length under 1e-4 are also rejected so the division cannot blow up.
		do {
			x = this.random.nextDouble() * 2.0 - 1.0;
			y = this.random.nextDouble() * 2.0 - 1.0;
			z = this.random.nextDouble() * 2.0 - 1.0;
			lenSq = x * x + y * y + z * z;
		} while (lenSq < 1.0e-4 || lenSq > 1.0);
		double len = Math.sqrt(lenSq);
		return new Vec3(x / len, y / len, z / len);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(DATA_AMPLIFIED, false);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		return false;
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean isAttackable() {
		return false;
	}

	@Override
	public boolean ignoreExplosion(Explosion explosion) {
		return true;
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distanceSq) {
		// The burst renders up to 200 blocks away.
		return distanceSq < 200.0 * 200.0;
	}
}
