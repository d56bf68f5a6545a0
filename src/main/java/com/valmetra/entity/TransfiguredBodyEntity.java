/*
 * Provides a zombie-based body whose hitbox size comes from two synced floats rather than from its
 * entity type. shape writes the size, stores the flight flag and refreshes the dimensions, and
 * loading a save restores the body through the same call. getDefaultDimensions and
 * onSyncedDataUpdated make clients rebuild the box whenever either size changes. On the server, a
 * flying body that TransfiguredHumans reports as transformed drops gravity and steers toward its
 * target, or toward its caster when it has no target.
 */
package com.valmetra.entity;

import com.valmetra.mahito.TransfiguredData;
import com.valmetra.mahito.TransfiguredHumans;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * The body a transfigured subject takes: a zombie that does not burn in
 * sunlight, with synced width and height and an optional hovering flight.
 */
public final class TransfiguredBodyEntity extends Zombie {
    /**
     * Synced so the hitbox computed on clients matches the server's; the defaults are 0.6 by 1.95.
     */
    private static final EntityDataAccessor<Float> WIDTH = SynchedEntityData.defineId(TransfiguredBodyEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HEIGHT = SynchedEntityData.defineId(TransfiguredBodyEntity.class,
            EntityDataSerializers.FLOAT);

    /** Whether this shape flies toward its target or caster. */
    private boolean flying;

    public TransfiguredBodyEntity(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Zombie.createAttributes().add(Attributes.FLYING_SPEED, 0.3);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(WIDTH, 0.6F);
        builder.define(HEIGHT, 1.95F);
    }

    /** Sets the body's size and flight, resets its scale and refreshes its dimensions. */
    public void shape(float width, float height, boolean flying) {
        this.entityData.set(WIDTH, width);
        this.entityData.set(HEIGHT, height);
        this.flying = flying;
        // SCALE is reset to 1.0 so width and height alone set the size. Loading also passes
        // through here, so a saved scale is replaced.
        this.getAttribute(Attributes.SCALE).setBaseValue(1.0D);
        // Rereads getDefaultDimensions, which now sees the new values.
        this.refreshDimensions();
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // Eye height is 85% of height; a body 2.0 tall has its eyes at 1.7.
        return EntityDimensions.scalable(this.entityData.get(WIDTH), this.entityData.get(HEIGHT))
                .withEyeHeight(this.entityData.get(HEIGHT) * 0.85F);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Clients receive size changes through this hook and rebuild the box; other keys pass
        // through unchanged.
        if (key == WIDTH || key == HEIGHT) {
            this.refreshDimensions();
        }
    }

    @Override
    protected boolean isSunSensitive() {
        return false;
    }

    /** The body never despawns on its own. */
    @Override
    public void checkDespawn() {
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putFloat("SoulWidth", this.entityData.get(WIDTH));
        output.putFloat("SoulHeight", this.entityData.get(HEIGHT));
        output.putBoolean("SoulFlight", this.flying);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Missing keys fall back to the defineSynchedData defaults and to no flight.
        this.shape(input.getFloatOr("SoulWidth", 0.6F), input.getFloatOr("SoulHeight", 1.95F),
                input.getBooleanOr("SoulFlight", false));
    }

    /**
     * Flying shapes turn gravity off and drift toward their target, or toward
     * the caster when they have none.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide() || !this.flying || !TransfiguredHumans.transformed(this)) {
            return;
        }
        // Set on each qualifying tick before the no-AI check, so even a frozen body hangs in the
        // air.
        this.setNoGravity(true);
        if (this.isNoAi()) {
            // With AI off, the body is held motionless.
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }
        LivingEntity goal = this.getTarget();
        // The caster is resolved from the value stored under TransfiguredData.CASTER. If that
        // entity is absent or not living, there is no goal and the velocity is left untouched.
        if (goal == null && this.level().getEntity(this.getData(TransfiguredData.CASTER))
                instanceof LivingEntity owner) {
            goal = owner;
        }
        if (goal != null) {
            Vec3 to = goal.getBoundingBox().getCenter().subtract(this.getBoundingBox().getCenter());
            // keep a wider gap from the caster than from a target
            double hold = this.getTarget() == null ? 2.0 : Math.max(0.65, this.getBbWidth() * 0.5);
            if (to.length() > hold) {
                double speed = this.getAttributeValue(Attributes.FLYING_SPEED);
                // Each tick keeps 80% of the old velocity and adds 20% of FLYING_SPEED toward the
                // goal. Speed therefore settles near FLYING_SPEED itself, 0.3 by default.
                this.setDeltaMovement(this.getDeltaMovement().scale(0.8)
                        .add(to.normalize().scale(speed * 0.2)));
            } else {
                // Inside the gap the velocity only decays, losing 20% per tick.
                this.setDeltaMovement(this.getDeltaMovement().scale(0.8));
            }
        }
    }
}
