package com.valmetra.entity;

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

/**
 * A short-lived, non-interactive Infinity ripple. It does not move, cannot be hit, and only
 * carries a synced size and kind for the client to draw; the server discards it after
 * {@link #LIFETIME} ticks.
 */
public class InfinityRippleEntity extends Entity {
    /** Ticks before the server discards the ripple. */
    public static final int LIFETIME = 16;

    /** Ripple kinds, see {@link #setKind}. */
    public static final byte SHIMMER = 0;
    /**
     * A kind is only a synced byte; this class never checks the value against these two constants.
     */
    public static final byte PUSH = 1;

    /**
     * Defaults to 1; the client reads it to scale the ripple.
     */
    private static final EntityDataAccessor<Float> DATA_SIZE =
            SynchedEntityData.defineId(InfinityRippleEntity.class, EntityDataSerializers.FLOAT);
    /** Which ripple kind to show: {@link #SHIMMER} (the default) or {@link #PUSH}. */
    private static final EntityDataAccessor<Byte> DATA_KIND =
            SynchedEntityData.defineId(InfinityRippleEntity.class, EntityDataSerializers.BYTE);

    public InfinityRippleEntity(EntityType<? extends InfinityRippleEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    /** Turns the ripple to face along the given normal (normalized here; a near-zero normal
     *  faces straight up) and sets the previous rotation to match. */
    public void setFacing(Vec3 normal) {
        // A near-zero normal (length under 0.001) would normalize to NaN, so it faces straight up
        // instead.
        Vec3 n = normal.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : normal.normalize();
        // A normal of (0,0,1) gives yaw 0; (1,0,0) gives yaw −90. Straight up gives pitch −90.
        float yaw = (float) Math.toDegrees(Math.atan2(-n.x, n.z));
        // The clamp keeps asin defined when rounding pushes y slightly past ±1.
        float pitch = (float) Math.toDegrees(-Math.asin(Math.max(-1, Math.min(1, n.y))));
        setYRot(yaw);
        setXRot(pitch);
        // Matching the previous rotation keeps the client from interpolating a swing on the first
        // frame.
        yRotO = yaw;
        xRotO = pitch;
    }

    public void setSize(float size) {
        entityData.set(DATA_SIZE, size);
    }

    public float getSize() {
        return entityData.get(DATA_SIZE);
    }

    public void setKind(byte kind) {
        entityData.set(DATA_KIND, kind);
    }

    public byte getKind() {
        return entityData.get(DATA_KIND);
    }

    @Override
    public void tick() {
        super.tick();
        // Cleared every tick so the ripple stays where it was spawned.
        setDeltaMovement(Vec3.ZERO);
        // Only the server discards the ripple; clients drop it when the removal is synced.
        if (!level().isClientSide() && tickCount >= LIFETIME) {
            discard();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_SIZE, 1f);
        builder.define(DATA_KIND, SHIMMER);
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

    public boolean isAttackable() {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return false;
    }

    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double pDistance) {
        // Squared distance: drawn out to 64 blocks.
        return pDistance < 64 * 64;
    }
}
