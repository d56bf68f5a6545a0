/*
 * A small tier-3 flying spirit that hovers near a point, or near its owner once transformed, and
 * closes on targets to melee them. The single goal picks idle wander points or the target's
 * position and, when it has a target, requests an attack every tick. The Flight move control flies
 * straight toward the wanted point in all three axes and turns toward its motion. Natural spawns
 * are limited to open-sky spots at or above the surface.
 */
package com.valmetra.entity;

import com.valmetra.ability.Knockout;
import com.valmetra.domain.DomainManager;
import com.valmetra.geto.CursedSpiritManipulation;
import com.valmetra.geto.GetoData;
import com.valmetra.mob.CursedSpiritTier;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class CursedFlyEntity extends CursedSpiritEntity {
   public static final int ATTACK_INTERVAL = 40;
   private Vec3 hover;

   public CursedFlyEntity(EntityType<? extends CursedFlyEntity> type, Level level) {
      super(type, level);
      setNoGravity(true);
      moveControl = new Flight(this);
   }

   public static AttributeSupplier.Builder createAttributes() {
      return attributesFor(CursedSpiritTier.TIER_3).add(Attributes.MAX_HEALTH, 10)
            .add(Attributes.ATTACK_DAMAGE, 3).add(Attributes.ARMOR, 0).add(Attributes.MOVEMENT_SPEED, 0.13)
            .add(Attributes.FLYING_SPEED, 0.13).add(Attributes.FOLLOW_RANGE, 20);
   }

   @Override public int attackInterval() { return ATTACK_INTERVAL; }
   @Override public int attackAnimation() { return 10; }
   @Override public int attackWindup() { return 3; }
   @Override public int getMaxSpawnClusterSize() { return 3; }

   @Override protected PathNavigation createNavigation(Level level) {
      return new FlyingPathNavigation(this, level) {
         @Override public boolean isStableDestination(BlockPos at) {
            // Open air only: a block with any collision shape is not accepted as a path end.
            return this.level.getBlockState(at).getCollisionShape(this.level, at).isEmpty();
         }
      };
   }

   @Override protected void registerGoals() {
      goalSelector.addGoal(1, new Goal() {
         { setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
         // Unlike the elephant's goal, this one also runs while transformed, which allows the
         // owner-following idle behaviour.
         @Override public boolean canUse() { return !isNoAi(); }
         @Override public boolean requiresUpdateEveryTick() { return true; }
         @Override public void tick() {
            LivingEntity target = getTarget();
            if (target == null || !target.isAlive()) {
               // Every 30 ticks with no live target, it chooses a point on a radius-2 circle, 1.2
               // to 1.8 blocks above the anchor.
               if (tickCount % 30 == 0) {
                  Vec3 anchor = hover;
                  // Transformed spirits hover around their owner
                  if (CursedSpiritManipulation.transformed(CursedFlyEntity.this)) {
                     // The owner is stored as text. A malformed UUID makes fromString throw, which
                     // is caught, so the anchor falls back to the saved hover point.
                     String text = getData(GetoData.OWNER);
                     try {
                        Player owner = level().getPlayerByUUID(UUID.fromString(text));
                        if (owner != null) anchor = owner.position();
                     } catch (IllegalArgumentException ignored) {
                     }
                  }
                  // hover is only recorded when no owner position was found, so the point set
                  // first stays fixed.
                  if (anchor == null) anchor = hover = position();
                  double angle = random.nextDouble() * Math.PI * 2;
                  getMoveControl().setWantedPosition(anchor.x + Math.cos(angle) * 2,
                        anchor.y + 1.2 + random.nextDouble() * 0.6, anchor.z + Math.sin(angle) * 2, 0.7);
               }
               return;
            }
            getLookControl().setLookAt(target, 20, 20);
            Vec3 center = target.getBoundingBox().getCenter();
            // Lowering the goal by half its own height lines the fly's center up with the target's
            // center.
            getMoveControl().setWantedPosition(center.x, center.y - getBbHeight() * 0.5, center.z, 1);
            // This is tried every tick. The checks below only stop it when AI is off, stunned or
            // knocked out; everything else is left to the base class.
            beginAttack(target);
         }
      });
      targetSelector.addGoal(1, new HurtByTargetGoal(this));
      targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
      targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Villager.class, true));
   }

   @Override public boolean beginAttack(LivingEntity target) {
      return !isNoAi() && !DomainManager.stunned(this) && !Knockout.active(this) && super.beginAttack(target);
   }

   @Override protected void ambientParticles() {
      // Smoke is added once every 10 ticks, with a slight upward drift.
      if (tickCount % 10 == 0)
         level().addParticle(ParticleTypes.SMOKE, getRandomX(0.2), getY() + 0.2, getRandomZ(0.2), 0, 0.008, 0);
   }

   @Override protected float getSoundVolume() { return 0.27F; }
   @Override public void travel(Vec3 input) { setNoGravity(true); move(MoverType.SELF, getDeltaMovement()); resetFallDistance(); }
   @Override public boolean causeFallDamage(double distance, float damageMultiplier, DamageSource source) { return false; }

   public static boolean checkFlySpawnRules(EntityType<CursedFlyEntity> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos at, RandomSource random) {
      // Only natural and chunk-generation spawns must be outside. Other spawn reasons skip the sky
      // check and apply only the shared spirit rules.
      boolean natural = reason == EntitySpawnReason.NATURAL || reason == EntitySpawnReason.CHUNK_GENERATION;
      // Outside means at or above the motion-blocking heightmap and with a view of the sky.
      boolean outside = level.getHeight(Heightmap.Types.MOTION_BLOCKING, at.getX(), at.getZ()) <= at.getY()
            && level.getLevel().canSeeSky(at);
      return (!natural || outside) && checkSpiritSpawnRules(type, level, reason, at, random);
   }

   private static final class Flight extends MoveControl<CursedFlyEntity> {
      Flight(CursedFlyEntity fly) { super(fly); }
      @Override public void tick() {
         Vec3 wanted = Vec3.ZERO;
         if (operation == Operation.MOVE_TO) {
            Vec3 offset = new Vec3(wantedX - mob.getX(), wantedY - mob.getY(), wantedZ - mob.getZ());
            double distance = offset.length();
            if (distance > 0.15) {
               // Speed is min(0.13 × modifier, 0.15 × distance) along the full 3D offset. At
               // distance 0.5 this gives 0.075, so it eases in and stops within 0.15 blocks.
               wanted = offset.scale(Math.min(0.13 * speedModifier, distance * 0.15) / distance);
               if (offset.horizontalDistanceSqr() > 1.0E-3) {
                  // atan2(z, x) minus 90 converts the offset into yaw. rotlerp turns at most 12
                  // degrees per tick, and only when there is real horizontal offset.
                  float yaw = rotlerp(mob.getYRot(), (float) Math.toDegrees(Math.atan2(offset.z, offset.x)) - 90, 12);
                  mob.setYRot(yaw);
                  mob.yBodyRot = yaw;
               }
            } else {
               operation = Operation.WAIT;
            }
         }
         // Velocity blends 20% toward the wanted value each tick. Under WAIT the wanted value is
         // zero, so the fly glides to a halt.
         mob.setDeltaMovement(mob.getDeltaMovement().lerp(wanted, 0.2));
         mob.setYya(0);
         mob.setZza(0);
      }
   }
}
