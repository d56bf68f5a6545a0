/*
 * A hovering special-tier spirit that casts a timed three-bolt attack. The chase goal and callers
 * reach beginAttack, which checks cooldown, interruption and target validity before starting a
 * cast. aiStep then advances the cast counter every tick, marks the victim's position at fixed
 * offsets, lands each bolt a few ticks later, and calls finish to start recovery. Cast tick, bolt
 * serial and mark point are mirrored into synced entity data. The Flight move control keeps the
 * body a fixed height above the ground below and holds it still horizontally while a cast runs.
 */
package com.valmetra.entity;

import com.valmetra.ability.Knockout;
import com.valmetra.ability.TechniqueHits;
import com.valmetra.domain.DomainManager;
import com.valmetra.geto.CursedSpiritManipulation;
import com.valmetra.item.BlackRopeItem;
import com.valmetra.mob.CursedSpiritTier;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class CursedElephantEntity extends CursedSpiritEntity {
   /**
    * Cast timing in ticks: marks fall on cast counts 14, 28 and 42, and each impact lands 6 ticks
    * after its mark, so the last lands at count 48, before the cast ends past 49.
    */
   public static final int WINDUP = 14, INTERVAL = 14, STRIKES = 3, RECOVERY = 120, IMPACT_DELAY = 6;
   public static final float BOLT_DAMAGE = 5.3999996F;
   /**
    * PREVIOUS_HEALTH times 1.4 gives MAX_HEALTH (48.334 × 1.4 = 67.6676), the ratio
    * readAdditionalSaveData uses when rescaling.
    */
   public static final double PREVIOUS_HEALTH = 48.33400000000001, MAX_HEALTH = 67.66760000000001;
   private static final EntityDataAccessor<Integer> CAST = SynchedEntityData.defineId(CursedElephantEntity.class, EntityDataSerializers.INT);
   private static final EntityDataAccessor<Integer> BOLT = SynchedEntityData.defineId(CursedElephantEntity.class, EntityDataSerializers.INT);
   /**
    * BOLT is bumped once per mark so a change in its value signals a new bolt at the MARK
    * position.
    */
   private static final EntityDataAccessor<Vector3fc> MARK = SynchedEntityData.defineId(CursedElephantEntity.class, EntityDataSerializers.VECTOR3);
   /**
    * ready is the tickCount at which the next cast may start; cast is 0 when idle and otherwise
    * the count of ticks since the cast began; impactAt is -1 when no bolt is pending.
    */
   private int ready, cast, impactAt = -1;
   private LivingEntity victim;
   private Vec3 hover, mark = Vec3.ZERO;

   public CursedElephantEntity(EntityType<? extends CursedElephantEntity> type, Level level) {
      super(type, level);
      setNoGravity(true);
      moveControl = new Flight(this);
      xpReward = 16;
   }

   public static AttributeSupplier.Builder attributes() {
      return FlyingCursedSerpentEntity.createAttributes().add(Attributes.MAX_HEALTH, MAX_HEALTH)
            .add(Attributes.ATTACK_DAMAGE, 9.570132000000005).add(Attributes.ARMOR, 3.718000000000001)
            .add(Attributes.MOVEMENT_SPEED, 0.1).add(Attributes.FLYING_SPEED, 0.1);
   }

   @Override public CursedSpiritTier tier() { return CursedSpiritTier.SPECIAL; }
   @Override public int healthLevels() { return 9; }
   public int castTicks() { return entityData.get(CAST); }
   public int boltSerial() { return entityData.get(BOLT); }
   public Vec3 boltPoint() { return new Vec3(entityData.get(MARK)); }
   public int remainingCooldown() { return Math.max(0, ready - tickCount); }

   @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
      super.defineSynchedData(builder);
      builder.define(CAST, 0); builder.define(BOLT, 0); builder.define(MARK, new Vector3f());
   }

   @Override protected PathNavigation createNavigation(Level level) {
      // Only blocks with an empty collision shape count as destinations, so paths end in open air
      // rather than on solid ground.
      return new FlyingPathNavigation(this, level) {
         @Override public boolean isStableDestination(BlockPos p) { return level.getBlockState(p).getCollisionShape(level, p).isEmpty(); }
      };
   }

   @Override protected void registerGoals() {
      goalSelector.addGoal(1, new Goal() {
         { setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
         // While transformed and without a target, this goal stays off.
         @Override public boolean canUse() { return !isNoAi() && (getTarget() != null || !CursedSpiritManipulation.transformed(CursedElephantEntity.this)); }
         @Override public boolean requiresUpdateEveryTick() { return true; }
         @Override public void tick() {
            LivingEntity target = getTarget();
            if (target == null || !target.isAlive()) {
               // With no live target, every 50 ticks it picks a random point on a radius-3 circle
               // around the first position it recorded. Flight ignores the wanted height.
               if (tickCount % 50 == 0) {
                  if (hover == null) hover = position();
                  double angle = random.nextDouble() * Math.PI * 2;
                  getMoveControl().setWantedPosition(hover.x + Math.cos(angle) * 3, hover.y,
                        hover.z + Math.sin(angle) * 3, 0.65);
               }
               return;
            }
            getLookControl().setLookAt(target, 12, 12);
            face(target);
            // During a cast, turning still happens but no new attack or approach is issued.
            if (cast > 0) return;
            // 576 is 24 squared, so a cast can start within 24 blocks; valid allows up to 26, so
            // the victim can drift a little before the cast is dropped.
            if (distanceToSqr(target) <= 576 && hasLineOfSight(target)) beginAttack(target);
            // Approach only beyond 8 blocks (64 = 8²). Inside that range the last wanted point
            // stays until Flight reaches it.
            if (distanceToSqr(target) > 64) getMoveControl().setWantedPosition(target.getX(), target.getY() + 0.18,
                  target.getZ(), 1);
         }
      });
      targetSelector.addGoal(1, new HurtByTargetGoal(this));
      targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
      targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Villager.class, true));
   }

   private boolean valid(LivingEntity target) {
      // Checked at the start and on every cast tick. Any failure in aiStep ends the cast through
      // finish, which applies the full recovery.
      return target != null && target.isAlive() && !target.isRemoved() && target.level() == level()
            && distanceToSqr(target) <= 676 && hasLineOfSight(target) && !isAlliedTo(target)
            && TechniqueHits.target(target, null);
   }

   private boolean interrupted() {
      return BlackRopeItem.disrupted(this)
            || !isAlive() || isNoAi() || DomainManager.stunned(this) || Knockout.active(this);
   }

   @Override public boolean beginAttack(LivingEntity target) {
      // Server only, and at most one cast at a time. tickCount < ready enforces the RECOVERY
      // cooldown that finish set.
      if (level().isClientSide() || cast > 0 || tickCount < ready || interrupted() || !valid(target)) return false;
      // Stopping navigation matters because Flight drops horizontal steering only while cast is
      // nonzero.
      victim = target; cast = 1; entityData.set(CAST, 1); getNavigation().stop();
      return true;
   }

   @Override public void aiStep() {
      super.aiStep();
      setNoGravity(true);
      if (!(level() instanceof ServerLevel level)) return;
      // Nothing runs between casts; the per-tick counter only advances while cast > 0.
      if (cast <= 0) return;
      if (interrupted() || !valid(victim)) { finish(); return; }
      // Scaling by 0.8 each tick bleeds off momentum, so the body drifts to a stop during the
      // cast.
      setDeltaMovement(getDeltaMovement().scale(0.8));
      face(victim);
      // After the windup, a bolt is marked every INTERVAL ticks and lands IMPACT_DELAY ticks later
      if (cast >= WINDUP && (cast - WINDUP) % INTERVAL == 0 && (cast - WINDUP) / INTERVAL < STRIKES) {
         mark = victim.position();
         entityData.set(MARK, mark.toVector3f());
         // The serial is read back from synced data and then incremented.
         entityData.set(BOLT, boltSerial() + 1);
         impactAt = tickCount + IMPACT_DELAY;
      }
      // Compared with equality against tickCount. finish resets impactAt, so an interrupted cast
      // never lands a pending bolt.
      if (tickCount == impactAt) { strike(level); impactAt = -1; }
      if (++cast > 49) finish(); else entityData.set(CAST, cast);
   }

   private void strike(ServerLevel level) {
      // A bolt misses if the victim has become invalid or its bounding box is more than 1.25
      // blocks (1.5625 = 1.25²) from a point 0.7 above the mark. Moving away during the 6-tick
      // delay dodges it.
      if (!valid(victim) || victim.getBoundingBox().distanceToSqr(mark.add(0, 0.7, 0)) > 1.5625) return;
      victim.hurtServer(level, level.damageSources().indirectMagic(this, this), BOLT_DAMAGE);
      level.sendParticles(ParticleTypes.ELECTRIC_SPARK, mark.x, mark.y + 0.4, mark.z, 10, 0.4, 0.35, 0.4, 0.06);
      playSound(SoundEvents.TRIDENT_THUNDER.value(), 0.32F, 1.3F);
   }

   private void finish() {
      // Every exit path goes through here, so any cast end leads to the full 120-tick cooldown.
      cast = 0; victim = null; impactAt = -1; ready = tickCount + RECOVERY;
      entityData.set(CAST, 0);
   }

   private void face(LivingEntity target) { face(target.position().subtract(position())); }
   private void face(Vec3 direction) {
      if (direction.horizontalDistanceSqr() < 1.0E-6) return;
      // The atan2(-x, z) form turns a direction into the game's yaw convention, and
      // approachDegrees turns at most 8 degrees per call.
      float yaw = Mth.approachDegrees(getYRot(), (float) Math.toDegrees(Math.atan2(-direction.x, direction.z)), 8);
      setYRot(yaw);
      setYHeadRot(yaw);
      yBodyRot = yaw;
   }

   @Override public void tick() {
      super.tick();
      if (level().isClientSide()) return;
      // During a cast the body keeps facing the victim. Otherwise it faces its horizontal motion
      // once speed passes 0.01 (1.0E-4 squared).
      if (cast > 0 && victim != null) face(victim);
      else if (!isNoAi() && getDeltaMovement().horizontalDistanceSqr() > 1.0E-4) face(getDeltaMovement());
   }

   /**
    * Casts a ray 12 blocks down from 0.65 above the feet. If it hits the top face of a block, the
    * result is 0.18 above that point. Otherwise it returns the current Y, so Flight applies no
    * vertical pull.
    */
   public double lowHoverY() {
      Vec3 at = position().add(0, 0.65, 0);
      BlockHitResult hit = level().clip(new ClipContext(at, at.add(0, -12, 0), ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, this));
      return hit.getType() == HitResult.Type.BLOCK && hit.getDirection() == Direction.UP ? hit.getLocation().y + 0.18
            : getY();
   }

   /**
    * Movement comes only from the velocity Flight sets; the input vector is ignored and fall
    * distance never builds up.
    */
   @Override public void travel(Vec3 input) { setNoGravity(true); move(MoverType.SELF, getDeltaMovement()); resetFallDistance(); }
   @Override public boolean causeFallDamage(double distance, float damageMultiplier, DamageSource source) { return false; }

   @Override protected void addAdditionalSaveData(ValueOutput output) {
      super.addAdditionalSaveData(output);
      // Saving mid-cast stores the full recovery, because loading discards the cast.
      output.putInt("ElephantRecovery", cast > 0 ? RECOVERY : remainingCooldown());
      output.putInt("ElephantHealthVersion", 1);
   }

   @Override protected void readAdditionalSaveData(ValueInput input) {
      super.readAdditionalSaveData(input);
      // Clamping to 0..120 keeps any stored value within one recovery.
      ready = tickCount + Math.clamp(input.getIntOr("ElephantRecovery", 0), 0, RECOVERY);
      cast = 0;
      impactAt = -1;
      victim = null;

      // Older saves used the previous max health; rescale them to the current one
      if (input.getIntOr("ElephantHealthVersion", 0) < 1) {
         AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
         double base = health.getBaseValue();
         // Only bases matching one of the two known values are rescaled. Example: a saved health
         // of 30 becomes 42, and a full 48.334 becomes about 67.67, capped by min at the new
         // maximum.
         if (Math.abs(base - PREVIOUS_HEALTH) < 1.0E-4 || Math.abs(base - MAX_HEALTH) < 1.0E-4) {
            float saved = input.getFloatOr("Health", (float) PREVIOUS_HEALTH);
            health.setBaseValue(MAX_HEALTH);
            setHealth(Math.min(getMaxHealth(), saved * 1.4F));
         }
      }
   }

   public static boolean checkElephantSpawnRules(EntityType<CursedElephantEntity> type, ServerLevelAccessor level,
         EntitySpawnReason reason, BlockPos pos, RandomSource random) {
      return checkSpiritSpawnRules(type, level, reason, pos, random);
   }

   @Override public int getMaxSpawnClusterSize() { return 1; }

   private static final class Flight extends MoveControl<CursedElephantEntity> {
      Flight(CursedElephantEntity elephant) { super(elephant); }

      @Override public void tick() {
         Vec3 desired = Vec3.ZERO;
         // While casting, horizontal steering is zero, so only vertical correction and damping act
         // on the body.
         if (mob.cast == 0 && operation == Operation.MOVE_TO) {
            Vec3 offset = new Vec3(wantedX - mob.getX(), 0, wantedZ - mob.getZ());
            double distance = offset.length();
            // Speed is min(0.1 × modifier, 0.12 × distance). At modifier 1 and distance 0.5 that
            // gives 0.06, so the body slows near the target and switches to WAIT within 0.2
            // blocks.
            if (distance > 0.2) desired = offset.scale(Math.min(0.1 * speedModifier, distance * 0.12) / distance);
            else operation = Operation.WAIT;
         }
         // Vertical speed is 0.12 of the gap to the hover height, clamped. A hover height 2 blocks
         // below gives -0.24, which is clamped to -0.07.
         double vertical = Math.clamp((mob.lowHoverY() - mob.getY()) * 0.12, -0.07, 0.06);
         // Against a wall it climbs at the maximum rise instead of following the ground height.
         if (mob.horizontalCollision) vertical = 0.06;
         desired = new Vec3(desired.x, vertical, desired.z);
         // Blending 14% toward the desired velocity each tick smooths starts, stops and turns.
         mob.setDeltaMovement(mob.getDeltaMovement().lerp(desired, 0.14));
         mob.setYya(0);
         mob.setZza(0);
      }
   }
}
