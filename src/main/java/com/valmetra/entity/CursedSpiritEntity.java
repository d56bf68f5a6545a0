/*
 * Defines a hostile melee spirit whose stats, timings, XP and starting cursed energy all scale
 * from tier().statScale(), so overriding tier() changes the whole profile. Attacks run in two
 * phases. The melee goal calls beginAttack, which starts a synced countdown and remembers the
 * victim, and aiStep deals the hit when the windup ends, but only if the victim is still
 * reachable. Variant, countdown and swing side are synced to clients for rendering, while the
 * cooldown and the next swing side live on the server and in saves. Loading also upgrades
 * attribute bases from older saves.
 */
package com.valmetra.entity;

import com.valmetra.mob.CursedSpiritTier;
import com.valmetra.mob.JjkMobRules;
import com.valmetra.mob.SpiritCompanionGoal;
import com.valmetra.mob.SpiritLeapGoal;
import com.valmetra.mob.SpiritPacks;
import com.valmetra.mob.SpiritShelterGoal;
import com.valmetra.mob.SpiritVoices;
import com.valmetra.power.ModAttachments;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** Tier 3 cursed-spirit melee mob. */
public class CursedSpiritEntity extends Monster {
    private static final DustParticleOptions CURSED_MOTE =
            new DustParticleOptions(0xa81728, 0.65f);
    /**
     * Synced appearance index, kept in 0..2 by setVariant and rolled both at construction and
     * again in finalizeSpawn.
     */
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(CursedSpiritEntity.class, EntityDataSerializers.INT);
    /**
     * Remaining ticks of the current swing; 0 means idle, and beginAttack refuses to start while
     * it is above 0.
     */
    private static final EntityDataAccessor<Integer> ATTACK_TICKS =
            SynchedEntityData.defineId(CursedSpiritEntity.class, EntityDataSerializers.INT);
    /**
     * Hand used by the current swing, copied from nextLeft so clients can show the matching
     * animation.
     */
    private static final EntityDataAccessor<Boolean> LEFT_ATTACK =
            SynchedEntityData.defineId(CursedSpiritEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Game time before which beginAttack refuses to start; it is saved, so the cooldown survives
     * reloads.
     */
    private long nextAttackAt;
    /**
     * Flips on every started attack, so consecutive swings alternate between off hand and main
     * hand.
     */
    private boolean nextLeft;
    /**
     * Set through markNaturalPackLeader and read only by getMaxSpawnClusterSize.
     */
    private boolean naturalPackLeader;
    /**
     * Target captured when a swing starts and consumed at the windup tick; it is not saved, so
     * loading clears it along with the countdown.
     */
    private @Nullable LivingEntity pendingVictim;

    public CursedSpiritEntity(EntityType<? extends CursedSpiritEntity> type, Level level) {
        super(type, level);
        // Example with a scale of 1.5: round(7.5) gives 8 XP.
        xpReward = (int) Math.round(5 * tier().statScale());
        // The first roll; finalizeSpawn rerolls it and a save load overwrites it.
        entityData.set(VARIANT, random.nextInt(3));
        // The cursed energy pool starts at 100 × scale, e.g. 150 for a scale of 1.5.
        setData(ModAttachments.CURSED_ENERGY, (float) (100 * tier().statScale()));
        // Opening doors needs both this navigation flag and the OpenDoorGoal registered in
        // registerGoals.
        if (getNavigation() instanceof GroundPathNavigation ground) ground.setCanOpenDoors(true);
    }

    public CursedSpiritTier tier() {
        return CursedSpiritTier.TIER_3;
    }

    public int healthLevels() {
        // Example: a scale of 1.5 gives round(4.5) = 5.
        return (int) Math.round(3 * tier().statScale());
    }

    public int attackInterval() {
        // Uses ceil so the cooldown is never shortened by rounding; a scale of 1.5 gives
        // ceil(21.33) = 22 ticks between swing starts.
        return (int) Math.ceil(32 / tier().statScale());
    }

    public int attackAnimation() {
        // With a scale of 1.0 the countdown lasts 12 ticks, and attackWindup's 4 of them pass
        // before the hit.
        return (int) Math.round(12 / tier().statScale());
    }

    public int attackWindup() {
        return (int) Math.round(4 / tier().statScale());
    }

    public static AttributeSupplier.Builder createAttributes() {
        return attributesFor(CursedSpiritTier.TIER_3);
    }

    /**
     * Every scaled attribute uses the same multiplier, while knockback resistance stays 0.4 at any
     * scale. The old and new bases used in readAdditionalSaveData (20.0 to 26.0 health, 3.9 to
     * 4.290000000000001 damage) match these values only at a scale of 1.0.
     */
    protected static AttributeSupplier.Builder attributesFor(CursedSpiritTier tier) {
        double s = tier.statScale();
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 26.0 * s)
                .add(Attributes.FOLLOW_RANGE, 35 * s)
                .add(Attributes.MOVEMENT_SPEED, 0.23 * s)
                .add(Attributes.ATTACK_DAMAGE, 4.290000000000001 * s)
                .add(Attributes.ARMOR, 2 * s)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.4);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The constructor's entityData.set calls rely on these entries, which are defined during
        // the super constructor before the constructor body runs.
        builder.define(VARIANT, 0);
        builder.define(ATTACK_TICKS, 0);
        builder.define(LEFT_ATTACK, false);
    }

    public int variant() {
        return entityData.get(VARIANT);
    }

    public void setVariant(int value) {
        // Out-of-range values are clamped, not rejected: 5 becomes 2 and -1 becomes 0.
        entityData.set(VARIANT, Math.clamp(value, 0, 2));
    }

    public int attackTicks() {
        return entityData.get(ATTACK_TICKS);
    }

    public boolean leftAttack() {
        return entityData.get(LEFT_ATTACK);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new SpiritShelterGoal(this));
        goalSelector.addGoal(1, new OpenDoorGoal(this, false));
        // Overriding checkAndPerformAttack sends the goal's hit into beginAttack, so damage comes
        // from the delayed windup in aiStep instead of landing at once; the goal still handles
        // chasing the target.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, false) {
            @Override
            protected void checkAndPerformAttack(LivingEntity target) {
                beginAttack(target);
            }
        });
        // The tier picks one extra goal. TIER_3 gets a companion goal at priority 4, TIER_2 a leap
        // goal at priority 0, and any other tier gets neither.
        if (tier() == CursedSpiritTier.TIER_3) {
            goalSelector.addGoal(4, new SpiritCompanionGoal(this));
        } else if (tier() == CursedSpiritTier.TIER_2) {
            goalSelector.addGoal(0, new SpiritLeapGoal(this));
        }
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Retaliation outranks player and villager targeting, and setAlertOthers also rouses
        // nearby mobs of the same type against the attacker.
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<Villager>(this, Villager.class, true));
    }

    /**
     * Returns false and changes nothing unless it runs on the server, both sides are alive, no
     * swing is running, the cooldown has passed and the target is in melee range and sight. On
     * success it stamps the cooldown, takes the current hand, flips nextLeft, starts the countdown
     * and stores the victim for aiStep.
     */
    public boolean beginAttack(LivingEntity target) {
        if (level().isClientSide() || !isAlive() || attackTicks() > 0
                || level().getGameTime() < nextAttackAt
                || !target.isAlive()
                || !isWithinMeleeAttackRange(target)
                || !getSensing().hasLineOfSight(target)) return false;
        nextAttackAt = level().getGameTime() + attackInterval();
        entityData.set(LEFT_ATTACK, nextLeft);
        nextLeft = !nextLeft;
        entityData.set(ATTACK_TICKS, attackAnimation());
        pendingVictim = target;
        // leftAttack() reads the value just written above, so the swing hand matches the synced
        // flag.
        swing(leftAttack() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        playSound(attackSound(), 0.55f, 0.85f + random.nextFloat() * 0.2f);
        return true;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide() && isAlive() && !isInvisible()) ambientParticles();
        // Only the server counts down, and clients receive the synced value. With an animation of
        // 12 and a windup of 4, the hit is checked when the countdown reaches 8, on the fourth
        // decrement.
        if (!level().isClientSide() && attackTicks() > 0) {
            int left = attackTicks() - 1;
            entityData.set(ATTACK_TICKS, left);
            // This equality holds once per swing. Clearing pendingVictim first means a failed
            // check still drops the target, so the rest of the countdown is animation only.
            if (left == attackAnimation() - attackWindup()) {
                LivingEntity victim = pendingVictim;
                pendingVictim = null;
                // Range and sight are checked again because the victim may have moved, hidden or
                // died during the windup; if any check fails, the swing misses silently.
                if (isAlive() && victim != null && victim.isAlive()
                        && isWithinMeleeAttackRange(victim)
                        && getSensing().hasLineOfSight(victim)) {
                    // Calls the inherited doHurtTarget directly, so an override of doHurtTarget
                    // further down the class tree is not used for this hit.
                    super.doHurtTarget((net.minecraft.server.level.ServerLevel) level(), victim);
                }
            }
        }
    }

    protected void ambientParticles() {
        if (tickCount % 4 == 0) {
            // The angle advances 0.18 rad per tick and is offset by the entity id, so nearby
            // spirits circle out of phase; the radius falls between 0.5 and 0.75.
            double theta = tickCount * 0.18 + getId() * 1.731;
            double r = 0.5 + random.nextDouble() * 0.25;
            // The velocity (−sin θ, cos θ) × 0.025 is tangent to the circle, so motes drift around
            // the body while rising at 0.018.
            level().addParticle(CURSED_MOTE,
                    getX() + Math.cos(theta) * r,
                    getY() + 0.25 + random.nextDouble() * 1.65,
                    getZ() + Math.sin(theta) * r,
                    -Math.sin(theta) * 0.025, 0.018, Math.cos(theta) * 0.025);
        }
        // Every tenth tick adds a slow-rising smoke puff within a random spread of 0.65 and up to
        // 1.4 above the feet.
        if (tickCount % 10 == 0) {
            level().addParticle(ParticleTypes.SMOKE,
                    getRandomX(0.65), getY() + random.nextDouble() * 1.4, getRandomZ(0.65),
                    0, 0.012, 0);
        }
    }

    public static boolean checkSpawnRules(EntityType<CursedSpiritEntity> type, ServerLevelAccessor level,
                                          EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        return checkSpiritSpawnRules(type, level, reason, pos, random);
    }

    /**
     * Only natural and chunk-generation spawns must pass the game rule and the time window; any
     * other reason goes straight to the standard monster checks.
     */
    protected static boolean checkSpiritSpawnRules(EntityType<? extends Monster> type, ServerLevelAccessor level,
                                                   EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        if (reason == EntitySpawnReason.NATURAL
                || reason == EntitySpawnReason.CHUNK_GENERATION) {
            // floorMod keeps the time in 0..23999 even for negative clock values, and only 13000 ≤
            // day < 23000 passes; for example 36500 maps to 12500 and is rejected.
            long day = Math.floorMod(level.getLevel().getDefaultClockTime(), 24_000L);
            if (!level.getLevel().getGameRules().get(JjkMobRules.SPAWN_CURSED_SPIRITS.get())
                    || day < 13_000L || day >= 23_000L) return false;
        }
        return Monster.checkMonsterSpawnRules(type, level, reason, pos, random);
    }

    public void markNaturalPackLeader() {
        naturalPackLeader = true;
    }

    @Override
    public int getMaxSpawnClusterSize() {
        // A natural pack leader spawns alone (cluster size 1), and any other spirit allows
        // clusters of up to 2.
        return naturalPackLeader ? 1 : 2;
    }

    @Override
    public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                                  EntitySpawnReason reason, @Nullable SpawnGroupData groupData) {
        SpiritPacks.mark(this, reason);
        // Rerolls the variant chosen in the constructor, so each finalized spawn gets a fresh
        // appearance.
        setVariant(random.nextInt(3));
        return super.finalizeSpawn(level, difficulty, reason, groupData);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SpiritVoices.sound(this, 0);
    }

    protected SoundEvent attackSound() {
        return SpiritVoices.sound(this, 3);
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SpiritVoices.sound(this, 1);
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SpiritVoices.sound(this, 2);
    }

    @Override
    protected float getSoundVolume() {
        return 0.45f;
    }

    @Override
    public int getAmbientSoundInterval() {
        // Each family step adds 40 ticks between ambient sounds, e.g. family 2 gives 480 ticks.
        return 400 + SpiritVoices.family(this) * 40;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("SpiritVariant", variant());
        output.putBoolean("SpiritNextLeft", nextLeft);
        output.putLong("SpiritNextAttackAt", nextAttackAt);
        // Both version markers are written as 1, so the next load skips the attribute upgrades in
        // readAdditionalSaveData.
        output.putInt("SpiritBalanceVersion", 1);
        output.putInt("SpiritKnockbackVersion", 1);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setVariant(input.getIntOr("SpiritVariant", 0));
        nextLeft = input.getBooleanOr("SpiritNextLeft", false);
        nextAttackAt = input.getLongOr("SpiritNextAttackAt", 0L);
        // A swing in progress is not saved, so the victim and countdown are reset and the entity
        // loads idle, with only the cooldown kept.
        pendingVictim = null;
        entityData.set(ATTACK_TICKS, 0);
        // Older saves lack this field; only a zero base is upgraded, a
        // non-zero base is kept.
        if (input.getIntOr("SpiritKnockbackVersion", 0) < 1) {
            AttributeInstance knockback = getAttribute(Attributes.KNOCKBACK_RESISTANCE);
            if (knockback != null && Math.abs(knockback.getBaseValue()) < 1.0E-6) knockback.setBaseValue(0.4);
        }
        int version = input.getIntOr("SpiritBalanceVersion", 0);
        // Only TIER_3 saves without a balance version are upgraded, and each attribute only while
        // its base still equals the old default, so other tiers and custom bases stay as they
        // were.
        if (tier() == CursedSpiritTier.TIER_3 && version < 1) {
            AttributeInstance maxHealth = getAttribute(Attributes.MAX_HEALTH);
            AttributeInstance damage = getAttribute(Attributes.ATTACK_DAMAGE);
            if (maxHealth != null && Math.abs(maxHealth.getBaseValue() - 20.0) < 1.0e-4) {
                // Keeps the health fraction across the max-health change: 10 of 20 (0.5) becomes
                // 13 of 26.
                float ratio = getHealth() / getMaxHealth();
                maxHealth.setBaseValue(26.0);
                setHealth(getMaxHealth() * ratio);
            }
            if (damage != null && Math.abs(damage.getBaseValue() - 3.9) < 1.0e-4) {
                damage.setBaseValue(4.290000000000001);
            }
        }
    }
}
