/*
 * Defines a special-tier flying serpent with fixed stats and flight speed that clears weak blocks
 * ahead of it while moving. breakAhead sweeps the bounding box along the movement vector and
 * filters positions by chunk loading, world border, block entities and the breakable test. It
 * hands matching blocks to TechniqueBlockBreaking.queue, then waits four game ticks before the
 * next sweep.
 */
package com.valmetra.entity;

import com.valmetra.ability.TechniqueBlockBreaking;
import com.valmetra.mob.CursedSpiritTier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.EventHooks;

/** Special-grade flying serpent that breaks soft blocks in its flight path. */
public final class RainbowDragonEntity extends FlyingCursedSerpentEntity {
	public static final double FLIGHT_SPEED = 0.21824000000000002;
	/**
	 * Game time before which breakAhead does nothing. It is moved forward only when at least one
	 * block was queued.
	 */
	private long breakReady;

	public RainbowDragonEntity(EntityType<? extends RainbowDragonEntity> type, Level level) {
		super(type, level);
		this.xpReward = 28;
	}

	public static AttributeSupplier.Builder createAttributes() {
		return FlyingCursedSerpentEntity.createAttributes()
				.add(Attributes.MAX_HEALTH, 65.91000000000001)
				.add(Attributes.ATTACK_DAMAGE, 13.050180000000005)
				.add(Attributes.ARMOR, 5.07)
				.add(Attributes.MOVEMENT_SPEED, FLIGHT_SPEED)
				.add(Attributes.FLYING_SPEED, FLIGHT_SPEED);
	}

	@Override
	public CursedSpiritTier tier() {
		return CursedSpiritTier.SPECIAL;
	}

	@Override
	public int healthLevels() {
		return 16;
	}

	@Override
	protected double flightSpeed() {
		return FLIGHT_SPEED;
	}

	@Override
	protected double chargeSpeed() {
		return 0.528;
	}

	@Override
	protected Vec3 strikeOrigin() {
		Vec3 center = getBoundingBox().getCenter();
		LivingEntity target = getTarget();
		// Reach is the distance between centres minus 0.8, clamped to 0–1.45. A target 2.0 away
		// gives 1.2, and a target within 0.8 (or no target) gives 0.
		double reach = target == null ? 0.0
				: Math.min(1.45, Math.max(0.0, center.distanceTo(target.getBoundingBox().getCenter()) - 0.8));
		double a = Math.toRadians(getYRot());
		// Moves the strike point forward along the facing; yaw 0 points along +Z, which the
		// -sin/cos pair reproduces.
		return center.add(-Math.sin(a) * reach, 0.0, Math.cos(a) * reach);
	}

	@Override
	protected float getSoundVolume() {
		return 0.55F;
	}

	/** Solid, non-fluid blocks with a hardness of at most 3 that are not
	 * dragon immune. */
	public static boolean breakable(BlockState state, Level level, BlockPos pos) {
		float h = state.getDestroySpeed(level, pos);
		// Negative destroy speed marks unbreakable blocks, so h >= 0 excludes them.
		return !state.isAir() && state.getFluidState().isEmpty()
				&& h >= 0.0F && h <= 3.0F && !state.is(BlockTags.DRAGON_IMMUNE);
	}

	@Override
	protected void breakAhead(ServerLevel level, Vec3 delta) {
		// Near-zero movement is rejected before normalize, which would have no usable direction.
		// The grief check lets the mob-griefing rule switch breaking off.
		if (level.getGameTime() < breakReady || delta.lengthSqr() < 1.0E-6 || !EventHooks.canEntityGrief(level, this)) {
			return;
		}
		// Stretches the box 1.2 blocks forward in the movement direction. The small deflate keeps
		// out blocks that only touch its faces.
		AABB box = getBoundingBox().expandTowards(delta.normalize().scale(1.2)).deflate(0.04);
		int queued = 0;
		for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
				BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
			// At most 12 blocks are queued per sweep.
			if (queued >= 12) {
				break;
			}
			// Unless diving, blocks below the feet are left alone.
			if (delta.y >= -0.15 && p.getY() < Math.floor(getY())
					|| !level.hasChunkAt(p) || !level.getWorldBorder().isWithinBounds(p)
					|| level.getBlockEntity(p) != null) {
				continue;
			}
			BlockState state = level.getBlockState(p);
			if (breakable(state, level, p) && CommonHooks.canEntityDestroy(level, p, this)
					&& TechniqueBlockBreaking.queue(level, p)) {
				queued++;
			}
		}
		if (queued > 0) {
			breakReady = level.getGameTime() + 4L;
		}
	}

	public static boolean checkDragonSpawnRules(EntityType<RainbowDragonEntity> type, ServerLevelAccessor level,
			EntitySpawnReason reason, BlockPos pos, RandomSource random) {
		return checkSpiritSpawnRules(type, level, reason, pos, random);
	}
}
