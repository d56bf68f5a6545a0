/*
 * Represents a stationary vessel mob with no AI. Its realm id, facing flag, phase, age and victim
 * id are synced to clients, and pickup, spearing, destruction and per-tick behaviour are handed to
 * PrisonManager. setup fills in the spawn state, and phase(int, int) moves the vessel to a new
 * phase and restarts its age. Each tick grows the hitbox from PrisonRules.opening of the current
 * phase and age; on the server it then advances age and calls vesselTick. Only the realm id, back
 * flag and creator are saved.
 */
package com.valmetra.entity;

import com.valmetra.item.SpiritItems;
import com.valmetra.prison.PrisonManager;
import com.valmetra.prison.PrisonRules;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PrisonRealmEntity extends Mob {
	private static final EntityDataAccessor<String> REALM = SynchedEntityData.defineId(PrisonRealmEntity.class,
			EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Boolean> BACK = SynchedEntityData.defineId(PrisonRealmEntity.class,
			EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(PrisonRealmEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.defineId(PrisonRealmEntity.class,
			EntityDataSerializers.INT);
	/**
	 * Entity id of the victim, where -1 means none; this is both the default and the value
	 * restored on load.
	 */
	private static final EntityDataAccessor<Integer> VICTIM = SynchedEntityData.defineId(PrisonRealmEntity.class,
			EntityDataSerializers.INT);

	/**
	 * Owning player's UUID. It stays null until setup or a successful load sets it, and it is
	 * saved only when non-null.
	 */
	public UUID creator;

	public PrisonRealmEntity(EntityType<? extends PrisonRealmEntity> type, Level level) {
		super(type, level);
		setNoAi(true);
		setNoGravity(true);
		xpReward = 0;
	}

	public static AttributeSupplier.Builder attributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 500.0)
				.add(Attributes.MOVEMENT_SPEED, 0.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		super.defineSynchedData(b);
		b.define(REALM, "");
		b.define(BACK, false);
		b.define(PHASE, 0);
		b.define(AGE, 0);
		b.define(VICTIM, -1);
	}

	public String realmId() {
		return entityData.get(REALM);
	}

	public boolean back() {
		return entityData.get(BACK);
	}

	public int phase() {
		return entityData.get(PHASE);
	}

	public int age() {
		return entityData.get(AGE);
	}

	public int victim() {
		return entityData.get(VICTIM);
	}

	/**
	 * yRotO is copied from yaw so the first rendered frame does not interpolate from an earlier
	 * rotation, and health is refilled to the maximum.
	 */
	public void setup(String id, UUID owner, boolean back, Vec3 pos, float yaw) {
		entityData.set(REALM, id);
		entityData.set(BACK, back);
		creator = owner;
		setPos(pos);
		setYRot(yaw);
		yRotO = yaw;
		setHealth(getMaxHealth());
	}

	/**
	 * Every phase change restarts AGE at 0, so PrisonRules.opening sees the new phase from its
	 * start.
	 */
	public void phase(int phase, int victim) {
		entityData.set(PHASE, phase);
		entityData.set(AGE, 0);
		entityData.set(VICTIM, victim);
	}

	/**
	 * The eye point rises with the opening factor: an opening of 0 gives 0.375, and an opening of
	 * 1 gives 0.375 + 1.40625 = 1.78125.
	 */
	public static double eyeHeight(int phase, float age) {
		return 0.375 + PrisonRules.opening(phase, age) * 1.40625;
	}

	public void face(LivingEntity target) {
		Vec3 delta = target.getBoundingBox().getCenter()
				.subtract(position().add(0.0, eyeHeight(phase(), age()), 0.0));
		double horizontal = delta.horizontalDistance();
		// Yaw is skipped when the target is almost straight above or below, where atan2 of
		// near-zero components gives an arbitrary heading. wrapDegrees turns by the shortest way
		// instead of spinning the long way round.
		if (horizontal > 1.0E-6) {
			setYRot(getYRot() + Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)) - getYRot()));
		}
		if (delta.lengthSqr() > 1.0E-10) {
			setXRot((float) -Math.toDegrees(Math.atan2(delta.y, horizontal)));
		}
		setYBodyRot(getYRot());
		setYHeadRot(getYRot());
	}

	@Override
	public void tick() {
		super.tick();
		setDeltaMovement(Vec3.ZERO);
		float open = PrisonRules.opening(phase(), age());
		// The box is centred on x/z and rests on the feet. With open 0 it is 0.8 wide and 0.8
		// tall; with open 1 it is 3.2 wide and 3.4 tall.
		double half = 0.4 + open * 1.2;
		setBoundingBox(new AABB(getX() - half, getY(), getZ() - half,
				getX() + half, getY() + 0.8 + open * 2.6, getZ() + half));
		if (!level().isClientSide()) {
			// Age advances only on the server and reaches clients as synced data. The box above
			// used the value from before this increment.
			entityData.set(AGE, age() + 1);
			PrisonManager.vesselTick(this);
		}
	}

	@Override
	public InteractionResult mobInteract(Player p, InteractionHand hand) {
		if (p instanceof ServerPlayer server) {
			PrisonManager.pickup(server, this);
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
		if (phase() == 5) {
			return false;
		}
		// A direct melee hit from a player holding the inverted spear or black rope in the main
		// hand goes to PrisonManager.spear; projectiles fail the direct-entity check. If spear
		// returns true, the hit counts as landed but no health is removed; otherwise normal damage
		// applies.
		if (source.getDirectEntity() == source.getEntity() && source.is(DamageTypes.PLAYER_ATTACK)
				&& source.getEntity() instanceof Player p
				&& (p.getMainHandItem().is(SpiritItems.INVERTED_SPEAR.get())
						|| p.getMainHandItem().is(SpiritItems.BLACK_ROPE.get()))
				&& PrisonManager.spear(this)) {
			return true;
		}
		return super.hurtServer(level, source, damage);
	}

	@Override
	public void die(DamageSource source) {
		// super.die is not called, so the usual death handling is skipped; the manager is told
		// before the entity is removed.
		PrisonManager.destroy(this);
		discard();
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean removeWhenFarAway(double d) {
		return false;
	}

	@Override
	public void travel(Vec3 input) {
		setDeltaMovement(Vec3.ZERO);
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput out) {
		super.addAdditionalSaveData(out);
		out.putString("prison_realm", realmId());
		out.putBoolean("back", back());
		if (creator != null) {
			out.putString("creator", creator.toString());
		}
	}

	@Override
	protected void readAdditionalSaveData(ValueInput in) {
		super.readAdditionalSaveData(in);
		entityData.set(REALM, in.getStringOr("prison_realm", ""));
		entityData.set(BACK, in.getBooleanOr("back", false));
		// A missing or malformed string makes fromString throw; the exception is swallowed and
		// creator keeps its current value.
		try {
			creator = UUID.fromString(in.getStringOr("creator", ""));
		} catch (IllegalArgumentException ignored) {
		}
		// Phase, age and victim are not saved, so a reloaded vessel restarts at phase 0 with no
		// victim.
		phase(0, -1);
	}
}
