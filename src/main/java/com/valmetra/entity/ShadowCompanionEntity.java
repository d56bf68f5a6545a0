/*
 * Base class for tamed shadow summons. bind() tames a summon to a player at full health. A synced
 * recall counter is exposed through ShadowSummon. Attacks are allowed only when the summon is not
 * arriving, the recall counter is zero and TenShadows judges the target an enemy. Each server tick
 * discards the summon once TenShadows no longer reports it owned, and death is reported to
 * TenShadows after the normal death handling.
 */
package com.valmetra.entity;

import com.valmetra.megumi.ShadowSummon;
import com.valmetra.megumi.Shikigami;
import com.valmetra.megumi.TenShadows;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Shared behavior for tamed Ten Shadows shikigami. */
public abstract class ShadowCompanionEntity extends TamableAnimal implements ShadowSummon {
    /**
     * Recall ticks, synced to clients. canAttack treats any nonzero value as recalling.
     */
    private static final EntityDataAccessor<Integer> RECALL =
            SynchedEntityData.defineId(ShadowCompanionEntity.class, EntityDataSerializers.INT);

    protected ShadowCompanionEntity(EntityType<? extends ShadowCompanionEntity> type, Level level) {
        super(type, level);
        // Persistence keeps summons from despawning naturally.
        setPersistenceRequired();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(RECALL, 0);
    }

    public void bind(ServerPlayer owner) {
        setTame(true, false);
        setOwner(owner);
        // Health is refilled after taming, so a rebound summon starts full.
        setHealth(getMaxHealth());
    }

    public abstract Shikigami kind();
    @Override public int recallTicks() { return this.entityData.get(RECALL); }
    @Override public void recallTicks(int ticks) { this.entityData.set(RECALL, ticks); }
    /**
     * No item counts as food and breeding yields nothing, which rules out the animal breeding
     * paths.
     */
    @Override public boolean isFood(ItemStack stack) { return false; }
    @Override public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) { return null; }
    @Override
    public boolean canAttack(LivingEntity target) {
        // Never attacks while arriving or being recalled.
        return !arriving() && recallTicks() == 0 && TenShadows.enemy(this, target)
                && super.canAttack(target);
    }
    /**
     * While arriving, AI and pushing are both disabled.
     */
    @Override public boolean isEffectiveAi() { return !arriving() && super.isEffectiveAi(); }
    @Override public boolean isPushable() { return !arriving() && super.isPushable(); }
    /**
     * Owner-directed targeting passes through the same gates as canAttack.
     */
    @Override public boolean wantsToAttack(LivingEntity target, LivingEntity owner) { return canAttack(target); }

    @Override
    public void tick() {
        super.tick();
        // A summon TenShadows no longer tracks removes itself on the server.
        if (!level().isClientSide() && isAlive() && !TenShadows.owned(this)) discard();
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        TenShadows.died(this);
    }
}
