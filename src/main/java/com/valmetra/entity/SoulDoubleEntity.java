/*
 * Runs a mob bound to a player that follows its owner, fights the owner's enemies, and when
 * dissolved glides back into the owner and vanishes. RETURN_AT holds -1 while the double is
 * active; dissolve sets it to the current tick, and from then on tick only runs the return glide.
 * While active, tick discards the double unless the owner is loaded and MahitoBody.owns it. Every
 * 8 ticks tick picks a target in this order: the owner's recent attacker, then the owner's recent
 * victim, then the current target, then the nearest monster.
 */
package com.valmetra.entity;

import com.valmetra.mahito.MahitoBody;

import java.util.EnumSet;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class SoulDoubleEntity extends PathfinderMob {
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.defineId(SoulDoubleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> RETURN_AT = SynchedEntityData.defineId(SoulDoubleEntity.class, EntityDataSerializers.LONG);

    public long returnAt() {
        return entityData.get(RETURN_AT);
    }

    /**
     * Stops AI, gravity, navigation and collision and makes the double invulnerable, so nothing
     * disturbs the return glide.
     */
    public void dissolve() {
        entityData.set(RETURN_AT, level().getGameTime());
        setNoAi(true);
        setNoGravity(true);
        getNavigation().stop();
        setTarget(null);
        noPhysics = true;
        setInvulnerable(true);
    }

    @Override
    public boolean isPushable() {
        // Cannot be pushed once the return has begun.
        return returnAt() < 0 && super.isPushable();
    }

    public SoulDoubleEntity(EntityType<? extends SoulDoubleEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.MOVEMENT_SPEED, 0.31)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(OWNER, -1);
        b.define(RETURN_AT, -1L);
    }

    public int ownerId() {
        return entityData.get(OWNER);
    }

    /**
     * Persistence is required, and checkDespawn is empty too, so a bound double never despawns on
     * its own.
     */
    public void bind(ServerPlayer p) {
        entityData.set(OWNER, p.getId());
        setPersistenceRequired();
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.15, true));
        // Follow the owner when it strays too far.
        goalSelector.addGoal(2, new Goal() {
            {
                setFlags(EnumSet.of(Flag.MOVE));
            }

            @Override
            public boolean canUse() {
                // 18 is a squared distance, so the double follows once it is about 4.24 blocks
                // from its owner.
                return level().getEntity(ownerId()) instanceof ServerPlayer p && distanceToSqr(p) > 18.0;
            }

            @Override
            public void tick() {
                Entity p = level().getEntity(ownerId());
                if (p != null) getNavigation().moveTo(p, 1.12);
            }
        });
        goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 0.85, 28.0F));
        goalSelector.addGoal(4, new RandomLookAroundGoal(this));
    }

    /**
     * A target counts as an enemy only if alive, not a spectator, not allied to the owner, and
     * within 24 blocks of the owner. It must also not be a double of the same owner, the owner's
     * pet, or a creative or PvP-protected player.
     */
    private boolean enemy(ServerPlayer p, LivingEntity e) {
        if (e == null
                || e == p
                || e == this
                || !e.isAlive()
                || e.isSpectator()
                || e.isAlliedTo(p)
                || p.distanceToSqr(e) > 24.0 * 24.0) return false;
        if (e instanceof SoulDoubleEntity other && other.ownerId() == ownerId()) return false;
        if (e instanceof TamableAnimal pet && pet.isOwnedBy(p)) return false;
        return !(e instanceof ServerPlayer victim
                && (victim.isCreative()
                        || !p.canHarmPlayer(victim)));
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        if (returnAt() >= 0) {
            // Glide back into the owner over eight ticks, then vanish.
            long age = level().getGameTime() - returnAt();
            if (age < 8 && level().getEntity(ownerId()) instanceof ServerPlayer owner) {
                Vec3 to = owner.getBoundingBox().getCenter()
                        .subtract(0, getBbHeight() * 0.45, 0);
                setDeltaMovement(Vec3.ZERO);
                // The factor 1/(8−age) closes the remaining gap evenly: 1/8 at age 0, 1 at age 7,
                // landing just below the owner's centre.
                setPos(position().lerp(to, 1.0 / (8 - age)));
            } else discard();
            return;
        }
        if (!(level().getEntity(ownerId()) instanceof ServerPlayer p)
                || !MahitoBody.owns(p, this)) {
            discard();
            return;
        }
        // Retargets only every 8 ticks.
        if (tickCount % 8 != 0) return;
        LivingEntity target = p.getLastHurtByMob();
        // Attacker and victim memories count only within 120 ticks, 6 seconds.
        if (p.tickCount - p.getLastHurtByMobTimestamp() > 120
                || !enemy(p, target)) target = null;
        if (target == null
                && p.tickCount - p.getLastHurtMobTimestamp() < 120
                && enemy(p, p.getLastHurtMob())) target = p.getLastHurtMob();
        if (target == null && enemy(p, getTarget())) target = getTarget();
        // Fallback: the nearest Monster within 12 blocks of the owner's box.
        if (target == null) for (Mob mob : level().getEntitiesOfClass(
                Mob.class,
                p.getBoundingBox().inflate(12.0),
                m -> m instanceof Monster && enemy(p, m)))
        {
            if (target == null || mob.distanceToSqr(p) < target.distanceToSqr(p)) target = mob;
        }
        setTarget(target);
    }

    @Override
    public void checkDespawn() {}
}
