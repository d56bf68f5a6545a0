/*
 * Turns the Divine Dog into a pouncer: the inherited leap goal is removed and PounceGoal is added
 * at priority 2. A pounce is tracked by two synced game-time stamps, POUNCE at the start and
 * LANDED at touchdown, both -1 when idle. pounceAge and landingAge turn these into ages that can
 * be read with a partial tick. The goal holds the dog still for WINDUP ticks, launches it once,
 * records the landing, and ends LANDING ticks later or at the overall limit. Meanwhile tick keeps
 * the body turned along the leap and drops both stamps on recall, sitting or death. Melee through
 * doHurtTarget is off for the whole pounce.
 */
package com.valmetra.entity;

import com.valmetra.megumi.Shikigami;
import com.valmetra.megumi.ShikigamiJump;
import com.valmetra.megumi.ShikigamiUpgrades;
import com.valmetra.megumi.TenShadows;

import java.util.EnumSet;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Tiger Funeral: a Divine Dog variant that replaces the plain leap with a
 * telegraphed pounce at its target.
 */
public final class TigerFuneralEntity extends DivineDogEntity {
    /** The pre-leap crouch, ticks. */
    public static final int WINDUP = 8;
    /** Air time allowed after the wind-up, ticks. */
    public static final int AIR_LIMIT = 24;
    /** Post-landing hang time before the pounce ends, ticks. */
    public static final int LANDING = 8;
    /** Ticks between pounces. */
    public static final int POUNCE_COOLDOWN = 120;
    /** Base pounce damage before ShikigamiUpgrades scales it. */
    public static final float POUNCE_DAMAGE = 2.0F;

    /** Game tick the active pounce began, -1 when idle. */
    private static final EntityDataAccessor<Long> POUNCE = SynchedEntityData.defineId(TigerFuneralEntity.class,
            EntityDataSerializers.LONG);
    /** Game tick the pounce touched down, -1 until it lands. */
    private static final EntityDataAccessor<Long> LANDED = SynchedEntityData.defineId(TigerFuneralEntity.class,
            EntityDataSerializers.LONG);

    /**
     * Entity tickCount at which the next pounce may start; set in PounceGoal.start, and neither
     * synced nor saved.
     */
    private int nextPounce;
    /**
     * Whether the current pounce has already tried its one hit.
     */
    private boolean hit;
    /**
     * Yaw from the dog toward the victim, fixed at pounce start; tick turns toward it while
     * pouncing.
     */
    private float pounceYaw;

    public TigerFuneralEntity(EntityType<? extends TigerFuneralEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        // These health, damage and speed entries replace the values from the inherited builder.
        return DivineDogEntity.attributes()
                .add(Attributes.MAX_HEALTH, 48.0)
                .add(Attributes.ATTACK_DAMAGE, 9.6)
                .add(Attributes.MOVEMENT_SPEED, 0.34650000000000003);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(POUNCE, -1L);
        builder.define(LANDED, -1L);
    }

    @Override
    public Shikigami kind() {
        return Shikigami.TIGER_FUNERAL;
    }

    /** Binds to the player and starts at full health. */
    public void bind(ServerPlayer player) {
        super.bind(player, true);
        // Runs after super.bind, so the heal reflects any maximum-health change made during
        // binding.
        this.setHealth(this.getMaxHealth());
    }

    /** Taming sets the maximum health to 48. */
    @Override
    protected void applyTamingSideEffects() {
        // Keeps the base maximum equal to the 48 set in attributes().
        this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(48.0);
    }

    public boolean pouncing() {
        // Any stamp of 0 or more counts as active; in this class only finishPounce resets it to
        // -1.
        return this.entityData.get(POUNCE) >= 0L;
    }

    /** Pounce age at a partial tick, or -1 when idle. */
    public float pounceAge(float pt) {
        // Game time minus the start stamp, so the age is 0 on the tick start ran. For example, a
        // pounce started at 1000 and read at 1008 with pt 0.5 gives 8.5.
        return this.pouncing() ? this.level().getGameTime() - this.entityData.get(POUNCE) + pt : -1.0F;
    }

    /** Landing age at a partial tick, or -1 while airborne/idle. */
    public float landingAge(float pt) {
        long t = this.entityData.get(LANDED);
        return t >= 0L ? this.level().getGameTime() - t + pt : -1.0F;
    }

    public int pounceCooldown() {
        // Measured in tickCount rather than game time, and clamped to 0 once the deadline has
        // passed.
        return Math.max(0, this.nextPounce - this.tickCount);
    }

    private void finishPounce() {
        // Clearing both stamps makes pouncing() false, which ends canContinueToUse on its next
        // check.
        this.entityData.set(POUNCE, -1L);
        this.entityData.set(LANDED, -1L);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Removes the inherited leap so it cannot fire alongside or instead of the pounce.
        this.goalSelector.removeAllGoals(g -> g instanceof LeapAtTargetGoal);
        this.goalSelector.addGoal(2, new PounceGoal());
    }

    /** Ordinary melee hits are suppressed while a pounce is running. */
    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // During a pounce the only damage dealt is the single contact hit in PounceGoal.tick.
        return !this.pouncing() && super.doHurtTarget(level, target);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.POLAR_BEAR_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.POLAR_BEAR_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.POLAR_BEAR_DEATH;
    }

    @Override
    public void tick() {
        super.tick();
        // Pounce state is written only on the server; clients just read the synced stamps.
        if (this.level().isClientSide()) {
            return;
        }
        // Drops both stamps at once, so clients stop seeing a pounce even before the goal's stop
        // runs.
        if (this.recallTicks() > 0 || this.isOrderedToSit() || !this.isAlive()) {
            this.finishPounce();
            return;
        }
        if (this.pouncing()) {
            // Turns at most 22 degrees per tick and forces the head and body to the same angle.
            // Because this runs after super.tick, it is the last rotation written this tick.
            this.setYRot(Mth.approachDegrees(this.getYRot(), this.pounceYaw, 22.0F));
            this.yBodyRot = this.getYRot();
            this.yHeadRot = this.getYRot();
        }
    }

    /**
     * The pounce: a wind-up in place, a leap toward the target, and at most
     * one hit on contact before landing.
     */
    private final class PounceGoal extends Goal {
        /**
         * Target captured at start, used for looking and for the hit; the leap itself does not
         * follow it.
         */
        private LivingEntity victim;
        /**
         * Horizontal unit direction and launch speed, fixed at start so the leap does not track a
         * moving target.
         */
        private Vec3 direction = Vec3.ZERO;
        private double speed;

        PounceGoal() {
            // Claiming move, look and jump keeps other goals that use them from running during the
            // pounce.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = TigerFuneralEntity.this.getTarget();
            // This is a squared distance, so the window below is 2.5 to 7 blocks.
            double d = t == null ? 0.0 : TigerFuneralEntity.this.distanceToSqr(t);
            return !TigerFuneralEntity.this.arriving()
                    && TigerFuneralEntity.this.recallTicks() == 0
                    && !TigerFuneralEntity.this.isOrderedToSit()
                    && TigerFuneralEntity.this.onGround()
                    && !TigerFuneralEntity.this.isInWater()
                    && TigerFuneralEntity.this.tickCount >= TigerFuneralEntity.this.nextPounce
                    && t != null
                    && TigerFuneralEntity.this.canAttack(t)
                    && d >= 2.5 * 2.5 && d <= 7.0 * 7.0
                    && TigerFuneralEntity.this.hasLineOfSight(t);
        }

        @Override
        public boolean canContinueToUse() {
            // The overall age limit is 8 + 24 + 8 = 40 ticks. Once landed, the pounce also ends
            // when landingAge reaches 8, whichever comes first.
            return TigerFuneralEntity.this.pouncing()
                    && !TigerFuneralEntity.this.isOrderedToSit()
                    && TigerFuneralEntity.this.recallTicks() == 0
                    && TigerFuneralEntity.this.isAlive()
                    && TigerFuneralEntity.this.pounceAge(0) < TigerFuneralEntity.WINDUP + TigerFuneralEntity.AIR_LIMIT
                            + TigerFuneralEntity.LANDING
                    && (TigerFuneralEntity.this.landingAge(0) < 0
                    || TigerFuneralEntity.this.landingAge(0) < TigerFuneralEntity.LANDING);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // tick tests the age against WINDUP with ==, so it must run on every tick or the
            // launch tick could be skipped.
            return true;
        }

        @Override
        public void start() {
            this.victim = TigerFuneralEntity.this.getTarget();
            TigerFuneralEntity.this.hit = false;
            // The cooldown counts from the start, so the 120 ticks include the pounce itself.
            TigerFuneralEntity.this.nextPounce = TigerFuneralEntity.this.tickCount + POUNCE_COOLDOWN;
            TigerFuneralEntity.this.entityData.set(POUNCE, TigerFuneralEntity.this.level().getGameTime());
            TigerFuneralEntity.this.entityData.set(LANDED, -1L);
            TigerFuneralEntity.this.getNavigation().stop();
            // The vertical component is zeroed so both the direction and the yaw are horizontal.
            Vec3 delta = this.victim.position().subtract(TigerFuneralEntity.this.position()).multiply(1, 0, 1);
            this.direction = delta.normalize();
            // atan2(-x, z) follows the game's yaw convention, where yaw 0 faces +z.
            TigerFuneralEntity.this.pounceYaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
            // Launch speed scales with distance: 5 blocks gives 0.667, the 7-block edge of canUse
            // gives 0.933, and 0.94 is the cap.
            this.speed = Math.min(0.94, delta.length() / 7.5);
        }

        @Override
        public void stop() {
            TigerFuneralEntity.this.finishPounce();
            this.victim = null;
        }

        @Override
        public void tick() {
            // Whole ticks since start; read with pt 0 so the integer comparisons below hold
            // exactly.
            float age = TigerFuneralEntity.this.pounceAge(0);
            TigerFuneralEntity.this.getNavigation().stop();
            if (this.victim != null && this.victim.isAlive()) {
                TigerFuneralEntity.this.getLookControl().setLookAt(this.victim, 30.0F, 30.0F);
            }
            if (age < TigerFuneralEntity.WINDUP) {
                // Zeroes horizontal motion each windup tick but keeps the vertical component, so
                // the dog holds its spot without hovering.
                TigerFuneralEntity.this.setDeltaMovement(0.0, TigerFuneralEntity.this.getDeltaMovement().y, 0.0);
                return;
            }
            if (age == TigerFuneralEntity.WINDUP) {
                TigerFuneralEntity.this.setDeltaMovement(
                        direction.x * speed,
                        ShikigamiJump.raised(0.48, TigerFuneralEntity.this.getGravity()),
                        direction.z * speed);
                TigerFuneralEntity.this.setOnGround(false);
                // hurtMarked makes the server send the new velocity to clients this tick.
                TigerFuneralEntity.this.hurtMarked = true;
                TigerFuneralEntity.this.playSound(net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, 0.35F, 0.8F);
            }
            // Requiring age above 9 skips the launch tick and the one after it, so the dog is not
            // counted as landed while still leaving the ground.
            if (age > TigerFuneralEntity.WINDUP + 1
                    && TigerFuneralEntity.this.onGround()
                    && TigerFuneralEntity.this.landingAge(0) < 0) {
                // Landing is recorded only once; the 0.55 horizontal damping slows the dog instead
                // of letting it slide on.
                TigerFuneralEntity.this.entityData.set(LANDED, TigerFuneralEntity.this.level().getGameTime());
                TigerFuneralEntity.this.setDeltaMovement(
                        TigerFuneralEntity.this.getDeltaMovement().multiply(0.55, 1.0, 0.55));
            }
            // A hit is only possible from launch until landing. The dog's box is stretched along
            // this tick's movement and grown by 0.15, so a fast leap cannot pass through the
            // victim between ticks.
            if (!TigerFuneralEntity.this.hit && TigerFuneralEntity.this.landingAge(0) < 0
                    && this.victim != null && this.victim.isAlive()
                    && TenShadows.enemy(TigerFuneralEntity.this, this.victim)
                    && TigerFuneralEntity.this.hasLineOfSight(this.victim)
                    && TigerFuneralEntity.this.getBoundingBox()
                    .expandTowards(TigerFuneralEntity.this.getDeltaMovement())
                    .inflate(0.15).intersects(this.victim.getBoundingBox())) {
                // Set before the damage call, so a blocked or refused hit still uses up the
                // pounce's one attempt.
                TigerFuneralEntity.this.hit = true;
                if (TigerFuneralEntity.this.level() instanceof ServerLevel server && this.victim.hurtServer(server,
                        TigerFuneralEntity.this.damageSources().mobAttack(TigerFuneralEntity.this),
                        ShikigamiUpgrades.damage(TigerFuneralEntity.this, TigerFuneralEntity.POUNCE_DAMAGE))) {
                    // The strong-attack sound plays only when the damage was actually applied.
                    TigerFuneralEntity.this.playSound(net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_STRONG, 0.5F, 0.9F);
                }
            }
        }
    }
}
