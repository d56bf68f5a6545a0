/*
 * Drives a thrown block in two stages, both run on the server. Until release, it is placed each
 * tick on an eased arc from its pickup point to the hand position computed by handPosition. From
 * RELEASE_TICK it flies toward a leading aim point under manual gravity until it hits something.
 * Clients only interpolate server positions and render the synced block state. Any lost condition
 * ends in shatter: owner gone, throw cancelled, target lost, or more than 75 ticks alive.
 */
package com.valmetra.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** A block Rika lifts into her hand and then hurls at her target on an
 * arcing path; it shatters on impact or when the throw is interrupted. */
public final class RikaBlockEntity extends Projectile {
	/** Tick at which the carried block is released toward the target. */
	public static final int RELEASE_TICK = 18;

	/**
	 * Block state stored as its numeric id so clients can render it; stone until setup sets it.
	 */
	private static final EntityDataAccessor<Integer> BLOCK = SynchedEntityData.defineId(RikaBlockEntity.class,
			EntityDataSerializers.INT);

	private final InterpolationHandler interpolation = new InterpolationHandler(this, 2);
	private LivingEntity target;
	private Vec3 origin = Vec3.ZERO;
	private float damage = 8.0F;
	private boolean released;

	@Override
	public InterpolationHandler getInterpolation() {
		return this.interpolation;
	}

	public RikaBlockEntity(EntityType<? extends RikaBlockEntity> type, Level level) {
		super(type, level);
		this.setNoGravity(true);
	}

	public void setup(RikaEntity owner, LivingEntity victim, BlockPos at, BlockState block) {
		this.setOwner(owner);
		this.target = victim;
		this.origin = Vec3.atCenterOf(at);
		this.setPos(this.origin);
		this.entityData.set(BLOCK, Block.getId(block));
		// Damage scales linearly with the owner's attack damage: 8 at an attack of 21, 12 at 31.5.
		this.damage = 8.0F * (float) (owner.getAttributeValue(Attributes.ATTACK_DAMAGE) / 21.0);
	}

	public BlockState blockState() {
		return Block.stateById(this.entityData.get(BLOCK));
	}

	public float damage() {
		return this.damage;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		b.define(BLOCK, Block.getId(Blocks.STONE.defaultBlockState()));
	}

	@Override
	protected boolean canHitEntity(Entity e) {
		// Only living entities Rika treats as enemies can be hit; with any other owner, no entity
		// qualifies.
		return super.canHitEntity(e) && e instanceof LivingEntity living && this.getOwner() instanceof RikaEntity r
				&& r.enemy(living);
	}

	@Override
	public void tick() {
		super.tick();
		if (this.level().isClientSide()) {
			this.interpolation.interpolate();
			return;
		}
		if (this.tickCount > 75) {
			this.shatter(this.position());
			return;
		}
		if (!this.released) {
			if (!(this.getOwner() instanceof RikaEntity r) || !r.isAlive() || r.vanishing() || r.throwTicks() == 0) {
				this.shatter(this.position());
				return;
			}
			// Carried during the wind-up: ease from the pickup point into
			// her hand along a small upward arc.
			float windUp = (32 - r.throwTicks()) / 32.0F;
			Vec3 hand = handPosition(r, windUp, r.tickCount);
			double t = Math.clamp(this.tickCount / 12.0, 0.0, 1.0);
			// Smootherstep over the first 12 ticks, plus a sine lift that is 0 at both ends and
			// peaks at 0.7 blocks at tick 6. From tick 12 on, the block follows the hand exactly.
			double ease = t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
			this.setPos(this.origin.lerp(hand, ease).add(0.0, Math.sin(t * Math.PI) * 0.7, 0.0));
			if (this.tickCount < RELEASE_TICK) {
				return;
			}
			// At release, the target must be a live enemy in Rika's line of sight; otherwise the
			// block shatters in her hand.
			if (this.target == null || !r.enemy(this.target) || !r.getSensing().hasLineOfSight(this.target)) {
				this.shatter(this.position());
				return;
			}
			// Aims where the target would be after three ticks at its current velocity.
			Vec3 aim = this.target.getBoundingBox().getCenter().add(this.target.getDeltaMovement().scale(3.0));
			Vec3 delta = aim.subtract(this.position());
			double flight = delta.length() / 0.8;
			// Raises the aim to offset the 0.018 per-tick drop applied after release, about
			// 0.009·n² over n ticks at speed 0.8. A target 8 blocks away gives n = 10 and a
			// 0.9-block lift before the vector is scaled back to speed 0.8.
			delta = delta.add(0.0, 0.009 * flight * flight, 0.0).normalize();
			this.setDeltaMovement(delta.scale(0.8));
			this.released = true;
			this.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.85F, 0.55F);
			return;
		}
		// Collisions are tested along this tick's movement before moving, so a fast block cannot
		// pass through an entity; block hits also end in onHit.
		HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
		if (hit.getType() != HitResult.Type.MISS) {
			this.onHit(hit);
			return;
		}
		this.setPos(this.position().add(this.getDeltaMovement()));
		// Gravity is applied by hand because it is disabled in the constructor; the new velocity
		// moves the block next tick.
		this.setDeltaMovement(this.getDeltaMovement().add(0.0, -0.018, 0.0));
	}

	/** World position of Rika's throwing hand at throw progress p, following
	 * the posed body, arm, forearm and hand chain of her model. */
	public static Vec3 handPosition(RikaEntity r, float p, float age) {
		// The throw has three 0–1 stages: wind over p 0–0.40, release over 0.48–0.68 and recover
		// over 0.68–1. lift grows with the wind-up and fades during recovery, while age only adds
		// small idle sways.
		float wind = smooth(p / 0.40F);
		float release = smooth((p - 0.48F) / 0.20F);
		float recover = smooth((p - 0.68F) / 0.32F);
		float lift = wind * (1.0F - recover);

		float breathe = (float) Math.sin(age * 0.075);
		float phase = age * 0.062F + 1.65F;
		float bodyX = 0.070F + (float) Math.sin(age * 0.075 + 0.6) * 0.018F + 0.150F * release * (1.0F - recover);
		float bodyY = (float) Math.sin(age * 0.038) * 0.025F - 0.240F * lift + 0.400F * release * (1.0F - recover);
		float bodyZ = (float) Math.sin(age * 0.047) * 0.023F;
		float armX = (float) Math.sin(phase) * 0.105F - 2.250F * lift + 1.350F * release * (1.0F - recover);
		float armZ = 0.120F + breathe * 0.025F - (float) Math.sin(phase + 0.6) * 0.020F + 0.240F * lift;
		float foreX = -0.120F + (float) Math.sin(phase - 0.8) * 0.075F - 0.600F * lift;
		float foreY = (float) Math.sin(phase - 1.1) * 0.035F;
		float handX = -0.045F + (float) Math.sin(phase - 1.4) * 0.080F - 0.200F * lift;
		float handY = (float) Math.sin(phase - 1.2) * 0.045F;
		float handZ = -(float) Math.sin(phase - 1.8) * 0.045F;

		// Repeats the living-entity render transform: turn by body yaw, flip X and Y, drop 1.501.
		// It then chains each joint's pivot offset and rotation in blocks, from body to hand.
		Matrix4f m = new Matrix4f().rotateY((float) Math.toRadians(180.0F - r.yBodyRot))
				.scale(-1.0F, -1.0F, 1.0F).translate(0.0F, -1.501F, 0.0F)
				.translate(0.0F, (-1.30F + breathe * 0.65F) / 16.0F, 0.0F)
				.rotateZYX(bodyZ, bodyY, bodyX)
				.translate(-0.6875F, -0.75F, 0.0F).rotateZYX(armZ, 0.0F, armX)
				.translate(-0.0625F, 0.8125F, 0.0F).rotateZYX(0.0F, foreY, foreX)
				.translate(0.0F, 0.825F, -0.03125F).rotateZYX(handZ, handY, handX);
		// A fixed point in the hand's local space, turned into an offset from Rika's position.
		Vector3f v = m.transformPosition(new Vector3f(0.0F, 0.125F, -0.3125F));
		return r.position().add(v.x, v.y, v.z);
	}

	private static float smooth(float x) {
		// Smootherstep 6x⁵−15x⁴+10x³ after clamping to 0–1. It has zero slope at both ends, and
		// 0.5 maps to 0.5.
		x = Math.clamp(x, 0.0F, 1.0F);
		return x * x * x * (x * (x * 6.0F - 15.0F) + 10.0F);
	}

	@Override
	protected void onHit(HitResult hit) {
		// Only entity hits deal damage, credited to Rika as a mob projectile. Every hit, block or
		// entity, shatters at the hit location.
		if (this.level() instanceof ServerLevel level && hit instanceof EntityHitResult entity
				&& this.getOwner() instanceof RikaEntity r) {
			entity.getEntity().hurtServer(level, level.damageSources().mobProjectile(this, r), this.damage);
		}
		this.shatter(hit.getLocation());
	}

	private void shatter(Vec3 at) {
		if (this.level() instanceof ServerLevel level) {
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, this.blockState()), at.x, at.y, at.z, 28,
					0.3, 0.3, 0.3, 0.12);
			this.playSound(this.blockState().getSoundType().getBreakSound(), 0.8F, 0.8F);
		}
		this.discard();
	}
}
