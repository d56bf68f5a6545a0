/*
 * Gives the first-tier cursed spirit a ranged spit alongside its inherited melee. On the server,
 * aiStep offers the current target to beginSpit on each idle tick. When every check passes,
 * beginSpit stamps a game-time cooldown, remembers the victim and sets the synced SPITTING
 * counter. aiStep then counts that down and launches one CursedSpitEntity partway through. While
 * the counter is above zero beginAttack refuses melee, and beginSpit refuses to start while
 * attackTicks is running, so the two attacks never overlap. Only the cooldown deadline is saved;
 * the counter and victim are cleared on load.
 */
package com.valmetra.entity;

import com.valmetra.ability.Knockout;
import com.valmetra.domain.DomainManager;
import com.valmetra.mob.CursedSpiritTier;
import com.valmetra.sound.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class Tier1CursedSpiritEntity extends CursedSpiritEntity {
    public static final int SPIT_COOLDOWN = 200;
    public static final int SPIT_TICKS = 20;
    public static final int SPIT_WINDUP = 11;
    public static final float SPIT_DAMAGE_SCALE = 0.85F;
    /**
     * Remaining spit ticks, synced to clients; 0 means idle, and a fresh spit starts at
     * SPIT_TICKS.
     */
    private static final EntityDataAccessor<Integer> SPITTING = SynchedEntityData.defineId(
            Tier1CursedSpiritEntity.class,
            EntityDataSerializers.INT);
    /**
     * Absolute game time at which the next spit may begin, so the deadline survives save and
     * reload unchanged.
     */
    private long spitReadyAt;
    /**
     * Victim locked at spit start; kept only until the launch tick, and not saved.
     */
    private LivingEntity spitVictim;

    public Tier1CursedSpiritEntity(EntityType<? extends Tier1CursedSpiritEntity> type, Level level) {
        super(type, level);
        // Traced: Math.round(6.5f) is 7, and 7 * 2 * 1.3 = 18.2 rounds to 18 experience.
        xpReward = Math.round(Math.round(6.5f) * 2 * 1.3f);
    }

    @Override
    public CursedSpiritTier tier() {
        return CursedSpiritTier.TIER_1;
    }

    @Override
    public int healthLevels() {
        // Traced: Math.round(3.9f) is 4, and 4 * 2 * 1.3 = 10.4 rounds to 10.
        return Math.round(Math.round(3.9f) * 2 * 1.3f);
    }

    @Override
    public int attackInterval() {
        // Traced: 32 * 3.2 / 4.16 is about 24.6, ceiling 25; 25 / 1.3 is about 19.2, ceiling 20.
        return (int) Math.ceil(Math.ceil(32.0 * 3.2 / 4.16) / 1.3);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return attributesFor(CursedSpiritTier.TIER_1)
                .add(Attributes.MOVEMENT_SPEED, 0.4664400000000001)
                .add(Attributes.ATTACK_DAMAGE, 8.700120000000004)
                .add(Attributes.JUMP_STRENGTH, 0.6 * 1.3)
                .add(Attributes.STEP_HEIGHT, 1.0 * 1.3);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SPITTING, 0);
    }

    public int spitTicks() {
        return this.entityData.get(SPITTING);
    }

    public int spitCooldown() {
        // The difference turns negative once the deadline passes, or while it is still 0, so
        // clamping yields 0 for ready; the clamp also narrows the long to an int.
        return Math.clamp(spitReadyAt - this.level().getGameTime(), 0, Integer.MAX_VALUE);
    }

    public Vec3 mouthPosition() {
        // A point 0.62 blocks ahead of the eyes along the look direction and 0.14 below them.
        return this.getEyePosition().add(this.getLookAngle().scale(0.62)).add(0.0, -0.14, 0.0);
    }

    @Override
    public boolean beginAttack(LivingEntity target) {
        // Melee may only start while no spit is counting down.
        return this.spitTicks() == 0 && super.beginAttack(target);
    }

    public boolean beginSpit(final LivingEntity victim) {
        // The squared-distance window of 10 to 324 is about 3.16 to 18 blocks. Stun and knockout
        // block a start here, just as they abort a running spit in aiStep.
        if (!this.level().isClientSide() && this.isAlive() && this.spitCooldown() <= 0
                && this.spitTicks() <= 0 && this.attackTicks() <= 0
                && victim != null && victim.isAlive()
                && !(this.distanceToSqr(victim) < 10.0)
                && !(this.distanceToSqr(victim) > 324.0)
                && this.getSensing().hasLineOfSight(victim)
                && !DomainManager.stunned(this)
                && !Knockout.active(this)) {
            // The cooldown counts from the start of the spit, not from when the projectile leaves.
            this.spitReadyAt = this.level().getGameTime() + SPIT_COOLDOWN;
            this.spitVictim = victim;
            this.entityData.set(SPITTING, SPIT_TICKS);
            // Stops movement from the first tick; aiStep keeps stopping navigation on every tick
            // of the count.
            this.getNavigation().stop();
            this.playSound(SoundEvents.WARDEN_TENDRIL_CLICKS, 0.5F, 1.2F);
            return true;
        }
        return false;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        if (this.spitTicks() > 0) {
            // Clears both the counter and the victim, so a later beginSpit sees an idle spirit.
            if (!this.isAlive() || DomainManager.stunned(this) || Knockout.active(this)) {
                this.entityData.set(SPITTING, 0);
                this.spitVictim = null;
                return;
            }
            int remaining = this.spitTicks() - 1;
            this.entityData.set(SPITTING, remaining);
            this.getNavigation().stop();
            if (spitVictim != null) {
                this.getLookControl().setLookAt(spitVictim, 35.0F, 35.0F);
            }
            // SPIT_TICKS - SPIT_WINDUP is 9. A spit begun at 20 fires on the 11th aiStep after the
            // one that started it, when the decrement reaches 9. The remaining ticks are recovery
            // with navigation still held.
            if (remaining == SPIT_TICKS - SPIT_WINDUP) {
                // Line of sight is checked again, so a victim that moved behind cover during the
                // windup escapes the shot; the cooldown is spent either way.
                if (spitVictim != null && spitVictim.isAlive() && this.getSensing().hasLineOfSight(spitVictim)) {
                    CursedSpitEntity spit = new CursedSpitEntity(ModEntities.CURSED_SPIT.get(), level);
                    spit.setup(this, spitVictim.getEyePosition(),
                            (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * SPIT_DAMAGE_SCALE);
                    level.addFreshEntity(spit);
                    this.playSound(ModSounds.TIER1_SPIRIT_ATTACK.get(), 0.45F, 0.9F);
                }
                // Cleared whether or not the spit fired, so the look-at stops turning toward the
                // victim for the rest of the count.
                spitVictim = null;
            }
        } else if (!this.isNoAi()) {
            // Retried every idle server tick; beginSpit itself rejects a null target as well as
            // any cooldown, range or sight failure.
            this.beginSpit(this.getTarget());
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putLong("SpiritSpitReadyAt", spitReadyAt);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Saves without the key read as 0, so spitCooldown reports 0 and the spit is ready at
        // once.
        spitReadyAt = input.getLongOr("SpiritSpitReadyAt", 0L);
        // Counter and victim are transient, so a reloaded spirit never resumes a half-finished
        // spit.
        entityData.set(SPITTING, 0);
        spitVictim = null;
    }

    public static boolean checkTier1SpawnRules(
            EntityType<Tier1CursedSpiritEntity> type,
            ServerLevelAccessor level,
            EntitySpawnReason reason,
            BlockPos pos,
            RandomSource random) {
        return checkSpiritSpawnRules(type, level, reason, pos, random);
    }

    @Override
    public int getMaxSpawnClusterSize() {
        return 1;
    }
}
