// Stand-in for Minecraft's Mob: plain, not the game.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector;
    public final GoalSelector targetSelector;
    protected MoveControl<?> moveControl;
    protected LookControl lookControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    private final Brain<?> brain = new Brain<>();
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean leftHanded;
    private boolean aggressive;
    public int xpReward;
    public int ambientSoundTime;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.goalSelector = new GoalSelector();
        this.targetSelector = new GoalSelector();
        this.moveControl = new MoveControl<>(this);
        this.lookControl = new LookControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = this.createNavigation(level);
        this.sensing = new Sensing(this);
        if (level != null && !level.isClientSide()) this.registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {}

    /**
     * Writes only these three flags; the game's Mob also saves equipment, drop chances, loot
     * pickup and more.
     */
    @Override protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("PersistenceRequired", persistenceRequired);
        output.putBoolean("LeftHanded", leftHanded);
        if (noAi) output.putBoolean("NoAI", true);
    }
    @Override protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        leftHanded = input.getBooleanOr("LeftHanded", false);
        noAi = input.getBooleanOr("NoAI", false);
    }
    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

    public PathNavigation getNavigation() { return navigation; }
    public MoveControl<?> getMoveControl() { return moveControl; }
    public LookControl getLookControl() { return lookControl; }
    public JumpControl getJumpControl() { return jumpControl; }
    public Sensing getSensing() { return sensing; }
    public Brain<?> getBrain() { return brain; }

    public LivingEntity getTarget() { return target; }
    @Override protected int getBaseExperienceReward(ServerLevel level) { return xpReward; }
    public void setTarget(LivingEntity target) { this.target = EntityHooks.current().changeTarget(this, target); }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }
    @Override public HumanoidArm getMainArm() { return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }
    public boolean removeWhenFarAway(double distanceSq) { return true; }
    /**
     * Empty here, so no mob ever despawns; the game's version removes the mob in peaceful mode or
     * when it is far from players.
     */
    public void checkDespawn() {}
    public int getMaxSpawnClusterSize() { return 4; }
    public int getAmbientSoundInterval() { return 80; }
    protected SoundEvent getAmbientSound() { return null; }
    /**
     * Null here and for the death sound, whereas the game's LivingEntity defaults are the generic
     * hurt and death sounds.
     */
    protected SoundEvent getHurtSound(DamageSource source) { return null; }
    protected SoundEvent getDeathSound() { return null; }
    protected float getSoundVolume() { return 1.0F; }
    /**
     * Silent here, while the game plays the block's step sound.
     */
    protected void playStepSound(BlockPos pos, BlockState state) {}
    public InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    /**
     * Goes straight to mobInteract, without the game's name tag and spawn egg handling first.
     */
    @Override public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(player, hand);
    }
    /**
     * Returns data untouched; the game also adds a random follow-range bonus and may make the mob
     * left-handed.
     */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData data) { return data; }

    public AABB getAttackBoundingBox() { return getBoundingBox().inflate(Math.sqrt(2.04) - 0.6, 0.0, Math.sqrt(2.04) - 0.6); }
    public boolean isWithinMeleeAttackRange(LivingEntity entity) { return getAttackBoundingBox().intersects(entity.getBoundingBox()); }

    @Override public boolean doHurtTarget(ServerLevel level, Entity target) {
        AttributeInstance attack = getAttribute(Attributes.ATTACK_DAMAGE);
        float damage = attack == null ? 0.0F : (float) attack.getValue();
        boolean hurt = target.hurtServer(level, damageSources().mobAttack(this), damage);
        if (hurt && target instanceof LivingEntity living) {
            double yaw = getYRot() * (Math.PI / 180.0);
            // Strength is 0 here, where the game scales the push by the attack-knockback value.
            living.knockback(0.0, Math.sin(yaw), -Math.cos(yaw));
        }
        setLastHurtMob(target);
        return hurt;
    }

    @Override public void aiStep() {
        if (isAlive() && isSunSensitive() && isSunBurnTick()) burnUndead();
        super.aiStep();
    }

    protected boolean isSunSensitive() { return false; }

    /** Daylight on the server with open sky above the eyes. */
    protected boolean isSunBurnTick() {
        // Unlike the game, there is no light-level random roll and no rain or powder-snow check,
        // so every qualifying daylight tick counts.
        if (level().isClientSide() || !level().isBrightOutside() || isInWater()) return false;
        BlockPos eyes = BlockPos.containing(getX(), getEyeY(), getZ());
        return level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, eyes.getX(), eyes.getZ()) <= eyes.getY();
    }

    /** The sun sets the mob on fire (its head item would shield it in the game). */
    protected void burnUndead() {
        if (getItemBySlot(EquipmentSlot.HEAD).isEmpty()) igniteForSeconds(8.0F);
    }

    @Override protected void serverAiStep() {
        if (isNoAi()) return;
        sensing.tick();
        // Goals are (re)chosen every other tick; in between only the goals that ask for it tick, as in the game.
        if ((tickCount + getId()) % 2 == 0) {
            targetSelector.tick();
            goalSelector.tick();
        } else {
            targetSelector.tickRunningGoals(false);
            goalSelector.tickRunningGoals(false);
        }
        navigation.tick();
        customServerAiStep((ServerLevel) level());
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }
    protected void customServerAiStep(ServerLevel level) {}

    public void setSpeed(float speed) { super.setSpeed(speed); setZza(speed); }

    public int getMaxHeadXRot() { return 40; }
    public int getHeadRotSpeed() { return 10; }

    @Override public void tick() {
        super.tick();
        if (!level().isClientSide() && tickCount % 5 == 0) updateControlFlags();
    }
    protected void updateControlFlags() {}

}
