/*
 * Drives a flying companion that circles its owner's current threat and attacks it in short,
 * stationary volleys of three magic hits. An anonymous goal picks where to fly, orbiting above the
 * target or returning above the owner, and starts a volley when the target is in range and
 * visible. tick advances the volley counter, retargets every 8 ticks and cancels the volley on
 * interruption. FlightControl turns navigation points into velocity, which travel applies
 * directly. The cast counter links these parts: while it is non-zero, navigation stops and
 * FlightControl eases the bird to a halt, and synced TARGET, FLASH and CAST values expose the
 * latest bolt to clients.
 */
package com.valmetra.entity;

import com.valmetra.ability.Knockout;
import com.valmetra.domain.DomainManager;
import com.valmetra.item.BlackRopeItem;
import com.valmetra.megumi.Shikigami;
import com.valmetra.megumi.ShikigamiUpgrades;
import com.valmetra.megumi.TenShadows;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** 鵺 NUE — flies in and strikes its target mid-flight with thunderbolts. */
public final class NueEntity extends ShadowCompanionEntity {
    public static final int INTERVAL = 12;     // 0.6 s between bolts
    /**
     * Ticks of cooldown after a volley ends or is cancelled.
     */
    public static final int RECOVERY = 100;
    public static final float DAMAGE = 4.8f;
    /**
     * RANGE is 15.4 blocks for starting a volley; TRACK_RANGE, 17.6, is how far the victim may
     * drift before a running volley is aborted.
     */
    public static final double RANGE = 3.5 * 4.4, TRACK_RANGE = 17.6;
    public static final double FLIGHT_SPEED = 0.42160000000000003;
    /**
     * Network id of the latest bolt's victim; -1 before any bolt.
     */
    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.defineId(NueEntity.class, EntityDataSerializers.INT);
    /**
     * Countdown set to 7 by each bolt and decremented once per server tick.
     */
    private static final EntityDataAccessor<Integer> FLASH = SynchedEntityData.defineId(NueEntity.class, EntityDataSerializers.INT);
    /**
     * Client mirror of cast; 0 when idle.
     */
    private static final EntityDataAccessor<Integer> CAST = SynchedEntityData.defineId(NueEntity.class, EntityDataSerializers.INT);
    /**
     * Starts at 0, so the first volley is available immediately.
     */
    private int ready;       // tick count before next 鵺 volley
    private int cast;        // >0 = frozen volley, ticks into it
    /**
     * Locked when the volley begins and kept even if the goal's target changes.
     */
    private LivingEntity victim;

    public NueEntity(EntityType<? extends NueEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        // Replaces the move control so navigation points become direct velocity changes.
        this.moveControl = new FlightControl(this);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 50.0).add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FLYING_SPEED, FLIGHT_SPEED).add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override public Shikigami kind() { return Shikigami.NUE; }
    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(TARGET, -1);
        b.define(FLASH, 0);
        b.define(CAST, 0);
    }

    public int boltTarget() { return this.entityData.get(TARGET); }
    public int flash() { return this.entityData.get(FLASH); }
    public int castTicks() { return this.entityData.get(CAST); }
    public int remainingCooldown() { return Math.max(0, this.ready - this.tickCount); }

    @Override protected void registerGoals() {
        // Priority-1 goal holding MOVE and LOOK; it runs only while an owner exists and no recall
        // is in progress.
        this.goalSelector.addGoal(1, new Goal() {
            { setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
            @Override public boolean canUse() { return NueEntity.this.getOwner() != null && NueEntity.this.recallTicks() == 0; }
            @Override public boolean requiresUpdateEveryTick() { return true; }
            @Override public void tick() {
                if (!(NueEntity.this.getOwner() instanceof ServerPlayer owner)) return;
                // While knocked out or stunned, the goal does no steering this tick.
                if (Knockout.active(NueEntity.this) || DomainManager.stunned(NueEntity.this)) return;
                LivingEntity t = NueEntity.this.getTarget();
                if (!NueEntity.this.canAttack(t)) t = null;
                // 900 is 30 squared, so the target is dropped once it is more than 30 blocks from
                // the owner.
                if (t != null && owner.distanceToSqr(t) > 900.0) t = null; // only hunts while the owner is in range
                if (t != null) {
                    NueEntity.this.getLookControl().setLookAt(t, 30f, 30f);
                    // During a volley the bird holds position but keeps facing the target.
                    if (NueEntity.this.cast > 0) { NueEntity.this.getNavigation().stop(); return; } // frozen mid-volley
                    // beginVolley rechecks every condition, including the cooldown, so this call
                    // does nothing while the bird is recovering.
                    if (NueEntity.this.distanceToSqr(t) < RANGE * RANGE
                            && NueEntity.this.getSensing().hasLineOfSight(t)) NueEntity.this.beginVolley(t);
                    if (NueEntity.this.tickCount % 6 == 0) {
                        // chase + ORBIT overhead — swooping circles around the target
                        double a = NueEntity.this.tickCount * 0.025 + NueEntity.this.getId();
                        NueEntity.this.getNavigation().moveTo(t.getX() + Math.cos(a) * 4.0, t.getY() + 4.0, t.getZ() + Math.sin(a) * 4.0, 1.0);
                    }
                } else if (NueEntity.this.distanceToSqr(owner.position().add(0, 3, 0)) > 9.0) {
                    if (NueEntity.this.tickCount % 8 == 0)
                        NueEntity.this.getNavigation().moveTo(owner.getX(), owner.getY() + 3, owner.getZ(), 0.9);
                } else NueEntity.this.getNavigation().stop();
            }
        });
    }

    /** Begins a frozen volley unless disrupted, stunned, cooling down, or the target is out of reach. */
    public boolean beginVolley(LivingEntity t) {
        // tickCount < ready means the bird is still recovering from the last volley.
        if (BlackRopeItem.disrupted(this) || this.cast > 0 || this.tickCount < this.ready
                || !canAttack(t) || distanceToSqr(t) > RANGE * RANGE || !getSensing().hasLineOfSight(t)
                || Knockout.active(this) || DomainManager.stunned(this)) return false;
        // cast = 1 makes tick fire the first bolt on its next volley pass.
        this.victim = t; this.cast = 1; this.entityData.set(CAST, 1);
        return true;
    }

    @Override public void tick() {
        super.tick();
        if (this.level().isClientSide()) return;
        // Runs before the interruption check, so the flash still counts down while the bird is
        // disrupted.
        if (flash() > 0) this.entityData.set(FLASH, flash() - 1);
        if (BlackRopeItem.disrupted(this) || recallTicks() > 0 || Knockout.active(this) || DomainManager.stunned(this)) {
            // interrupted mid-volley → cancel and start the cooldown
            if (this.cast > 0) { this.cast = 0; this.ready = this.tickCount + RECOVERY; }
            // CAST is zeroed on every interrupted tick, even when no volley was running.
            this.entityData.set(CAST, 0);
            return;
        }
        // retarget every 8 ticks
        if (getOwner() instanceof ServerPlayer owner && this.tickCount % 8 == 0)
            setTarget(TenShadows.threat(owner));
        if (this.cast > 0) {
            // Aborts with full recovery if the locked victim becomes unattackable, leaves
            // TRACK_RANGE or drops out of line of sight.
            if (!canAttack(this.victim) || distanceToSqr(this.victim) > TRACK_RANGE * TRACK_RANGE
                    || !getSensing().hasLineOfSight(this.victim)) {
                this.cast = 0; this.ready = this.tickCount + RECOVERY; this.entityData.set(CAST, 0);
                return;
            }
            // Bolts land at cast 1, 13 and 25, so a volley has three bolts 12 ticks apart.
            if (this.cast == 1 || this.cast == 13 || this.cast == 25) strike(this.victim);
            // After the third bolt, cast passes 25 and resets, and RECOVERY counts from this tick.
            if (++this.cast > 25) { this.cast = 0; this.ready = this.tickCount + RECOVERY; }
            this.entityData.set(CAST, this.cast);
        }
    }

    private void strike(LivingEntity target) {
        // TARGET and FLASH tell clients which entity the latest bolt hit and for how many ticks it
        // has been showing.
        this.entityData.set(TARGET, target.getId());
        this.entityData.set(FLASH, 7);
        if (level() instanceof ServerLevel level) {
            // Indirect magic damage with this bird as the direct source and its owner as the
            // cause; the amount is ShikigamiUpgrades.damage applied to 4.8.
            target.hurtServer(level, level.damageSources().indirectMagic(this, getOwner()), ShikigamiUpgrades.damage(this, DAMAGE));
            // 12 electric sparks spread around the target's mid-height.
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 12, 0.25, 0.4, 0.25, 0.05);
        }
        playSound(SoundEvents.TRIDENT_THUNDER.value(), 0.28f, 1.7f);
    }

    /** Any position without a collision shape is a valid destination, so the bird can path to mid-air points. */
    @Override protected PathNavigation createNavigation(Level level) {
        return new FlyingPathNavigation(this, level) {
            @Override public boolean isStableDestination(BlockPos p) {
                return this.level.getBlockState(p).getCollisionShape(this.level, p).isEmpty();
            }
        };
    }

    @Override public void travel(Vec3 move) {
        // free flight — no fall / water treading / walk friction
        this.setNoGravity(true);
        // Moves by the stored velocity alone, so speed changes come only from FlightControl's
        // blending.
        this.move(MoverType.SELF, this.getDeltaMovement());
    }

    /** Steers the velocity toward the wanted position and turns to face the heading. */
    private static final class FlightControl extends MoveControl<NueEntity> {
        FlightControl(NueEntity mob) { super(mob); }
        @Override public void tick() {
            Vec3 desired = Vec3.ZERO;
            // Only a MOVE_TO request made while the bird is free is steered; otherwise desired
            // stays zero.
            if (this.operation == Operation.MOVE_TO && mob.recallTicks() == 0 && mob.cast == 0 && !Knockout.active(this.mob) && !DomainManager.stunned(this.mob)) {
                Vec3 d = new Vec3(this.wantedX - mob.getX(), this.wantedY - mob.getY(), this.wantedZ - mob.getZ());
                double n = d.length();
                // Within 0.12 blocks the point counts as reached.
                if (n > 0.12) {
                    // Speed is capped by FLIGHT_SPEED times the modifier and by 30% of the
                    // remaining distance, so the bird slows near the point: 1 block away gives
                    // 0.3, and 10 blocks away gives about 0.42 at modifier 1.
                    desired = d.scale(Math.min(FLIGHT_SPEED * this.speedModifier, n * 0.30) / n);
                    // atan2 gives the heading measured from +X; subtracting 90 converts it to the
                    // entity's yaw, and rotlerp turns at most 6 degrees per tick.
                    if (d.horizontalDistanceSqr() > 0.02) mob.setYRot(rotlerp(mob.getYRot(), (float)Math.toDegrees(Math.atan2(d.z, d.x)) - 90f, 6f));
                }
                // Consumes the request, so navigation must set a new wanted position for the bird
                // to keep moving next tick.
                this.operation = Operation.WAIT;
            }
            // blend INTO the velocity, easing to a stop when there is no target point
            mob.setDeltaMovement(mob.getDeltaMovement().lerp(desired, 0.18));
            // Clears walking inputs, since travel ignores them and only velocity moves the bird.
            mob.setYya(0f); mob.setZza(0f);
        }
    }
}
