/*
 * Implements a gravity-free spit shot that a Tier1CursedSpiritEntity owner fires toward a point,
 * carrying a damage value set in setup. Each tick the server sweeps the move vector for a hit; on
 * impact the shot applies its damage, shows a dust burst and is removed. A shot that hits nothing
 * expires after 45 ticks. The damage value is its only extra state, and it is saved and reloaded.
 */
package com.valmetra.entity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A damaging cursed-spirit projectile.
 */
public final class CursedSpitEntity extends Projectile {
    private float damage;

    public CursedSpitEntity(EntityType<? extends CursedSpitEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    /**
     * The shot moves to the owner's mouth before aiming, so the direction runs from the mouth to
     * the target, with speed 0.85 and spread 1.2. Without this call, damage stays 0 and there is
     * no owner, so hits deal nothing.
     */
    public void setup(Tier1CursedSpiritEntity owner, Vec3 target, float damage) {
        setOwner(owner);
        this.damage = damage;
        setPos(owner.mouthPosition());
        Vec3 direction = target.subtract(position()).normalize();
        shoot(direction.x, direction.y, direction.z, 0.85f, 1.2f);
    }

    public float damage() {
        return damage;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected boolean canHitEntity(Entity target) {
        // Excludes every CursedSpiritEntity, including subclasses, so the shot passes through
        // spirits.
        return !(target instanceof CursedSpiritEntity) && super.canHitEntity(target);
    }

    @Override
    public void tick() {
        super.tick();
        // The lifetime cap is 45 ticks; the shot is discarded on the tick tickCount reaches 46.
        if (tickCount > 45) {
            discard();
            return;
        }
        if (!level().isClientSide()) {
            // Only the server detects hits; a hit goes to onHit and skips the move below.
            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hit.getType() != HitResult.Type.MISS) {
                onHit(hit);
                return;
            }
        }
        // Both sides move the shot by its velocity here; on the server this happens only when the
        // sweep found nothing.
        setPos(position().add(getDeltaMovement()));
    }

    @Override
    protected void onHit(HitResult hit) {
        if (level() instanceof ServerLevel serverLevel) {
            if (hit instanceof EntityHitResult entityHit
                    && getOwner() instanceof LivingEntity owner) {
                entityHit.getEntity().hurtServer(serverLevel,
                        serverLevel.damageSources().mobProjectile(this, owner), damage);
            }
            serverLevel.sendParticles(new DustParticleOptions(0x428dff, 1.1f),
                    hit.getLocation().x, hit.getLocation().y, hit.getLocation().z,
                    12, 0.12, 0.12, 0.12, 0.05);
            discard();
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putFloat("CursedSpitDamage", damage);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A save without the key loads with 0 damage.
        damage = input.getFloatOr("CursedSpitDamage", 0f);
    }
}
