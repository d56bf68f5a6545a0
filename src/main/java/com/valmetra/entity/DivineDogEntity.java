/*
 * A tamed wolf summon whose synced data holds a recall counter, a white/black flag and a bite
 * countdown. bind sets the flag and ownership; each tick eases a sit value toward the sitting
 * pose, lowers the bite timer on the server, and discards the dog once TenShadows.owned rejects
 * it. Targeting runs every candidate through canAttack, which refuses while arriving, recalling or
 * sitting, and registerGoals swaps the wolf's leap, melee and nearest-target goals for versions
 * built on the same checks. Owner interaction heals with food or toggles sitting, and death is
 * reported to TenShadows after the normal wolf death.
 */
package com.valmetra.entity;

import com.valmetra.megumi.ShadowSummon;
import com.valmetra.megumi.Shikigami;
import com.valmetra.megumi.ShikigamiJump;
import com.valmetra.megumi.TenShadows;

import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * White/Black Divine Dog shikigami. A tamed wolf with more health and
 * damage, a boosted jump, a bite animation timer, sit toggling on
 * interaction and automatic defense of its owner against hostile mobs.
 * Discarded when it is no longer owned by its summoner.
 */
public class DivineDogEntity extends Wolf implements ShadowSummon {
    /**
     * Synced recall countdown; any nonzero value blocks attacks, hunting and owner interaction.
     */
    private static final EntityDataAccessor<Integer> RECALL =
            SynchedEntityData.defineId(DivineDogEntity.class, EntityDataSerializers.INT);
    @Override
    public int recallTicks() { return this.entityData.get(RECALL); }
    @Override
    public void recallTicks(int v) { this.entityData.set(RECALL, v); }
    /**
     * Bite animation countdown, set to 14 on each attack and lowered by one per server tick until
     * it reaches zero.
     */
    private static final EntityDataAccessor<Integer> BITE =
            SynchedEntityData.defineId(DivineDogEntity.class, EntityDataSerializers.INT);
    public int biteTicks() { return this.entityData.get(BITE); }

    /**
     * Value of sit from the previous tick, kept so rendering can interpolate between ticks.
     */
    private float previousSit;
    /**
     * Eased sit amount between 0 and 1 that moves a quarter of the remaining gap each tick.
     */
    private float sit;

    /**
     * Linear blend of the last two tick values; e.g. previousSit 0.25, sit 0.4375 and partialTick
     * 0.5 give 0.25 + 0.1875 * 0.5 = 0.34375.
     */
    public float sitPose(float partialTick) {
        return this.previousSit + (this.sit - this.previousSit) * partialTick;
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // The bite timer is set before the wolf's damage runs and whatever that returns, so the
        // animation starts even when no damage lands.
        if (arriving()) return false;
        this.entityData.set(BITE, 14);
        return super.doHurtTarget(level, target);
    }

    private static final EntityDataAccessor<Boolean> WHITE =
            SynchedEntityData.defineId(DivineDogEntity.class, EntityDataSerializers.BOOLEAN);

    public DivineDogEntity(EntityType<? extends DivineDogEntity> type, Level level) {
        super(type, level);
        // Keeps the summon from despawning by distance; removal comes only through the ownership
        // check in tick or through death.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return Wolf.createAttributes()
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.ATTACK_DAMAGE, 8.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.315D)
                .add(Attributes.FOLLOW_RANGE, 24.0D);
    }

    /**
     * All three accessors must be defined here before get or set can use them; the defaults give a
     * black dog with no recall and no bite.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(RECALL, 0);
        b.define(WHITE, false);
        b.define(BITE, 0);
    }
    @Override protected Component getTypeName() {return Component.translatable(kind().technique.key());}
    public boolean white() {return this.entityData.get(WHITE);}
    /**
     * The variant comes from the synced flag and also picks the translated name in getTypeName.
     */
    public Shikigami kind() {return white() ? Shikigami.WHITE_DOG : Shikigami.BLACK_DOG;}

    /**
     * Tames without the wolf's taming side effects, then sets health to the 40 maximum so a new
     * summon starts full, and clears sitting so it follows at once.
     */
    public void bind(ServerPlayer owner, boolean white) {
        this.entityData.set(WHITE, white);
        this.setTame(true, false);
        this.setOwner(owner);
        this.setHealth(40.0F);
        this.setOrderedToSit(false);
    }

    @Override
    protected void applyTamingSideEffects() {
        // Replaces the wolf's tamed health rule so taming keeps the base maximum at 40.
        this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(40.0D);
    }

    // ---- jump boost ----

    @Override
    public void jumpFromGround() {
        super.jumpFromGround();
        raiseJump();
    }

    /** Applies the shikigami jump boost, only while moving upward. */
    private void raiseJump() {
        Vec3 velocity = this.getDeltaMovement();
        // Only upward motion is raised, so a call while falling or standing leaves velocity
        // unchanged.
        if (velocity.y > 0) this.setDeltaMovement(velocity.with(
                Direction.Axis.Y, ShikigamiJump.raised(velocity.y, this.getGravity())));
    }

    @Override
    public boolean canFallInLove() {
        // Always false, so the dog never enters breeding mode.
        return false;
    }

    // ---- targeting ----

    @Override
    public boolean wantsToAttack(LivingEntity target, LivingEntity owner) {
        // Creepers and ghasts are accepted without the wolf's owner-based rules, but only after
        // canAttack has passed.
        return canAttack(target) && (target instanceof Creeper
                || target instanceof Ghast || super.wantsToAttack(target, owner));
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Cheap state checks run first, then TenShadows.enemy, then the vanilla checks.
        return !arriving() && this.recallTicks() == 0 && !this.isOrderedToSit()
                && TenShadows.enemy(this, target) && super.canAttack(target);
    }

    /** Awake, not recalling, not sitting, and with an owner. */
    private boolean hunting() {
        return !arriving() && this.recallTicks() == 0
                && !this.isOrderedToSit() && this.getOwner() != null;
    }

    /** Hostile mobs, or mobs targeting the owner, within 32 blocks of the owner. */
    private boolean automaticEnemy(LivingEntity target) {
        // 1024 is 32 squared: a hostile mob 20 blocks from the owner (400) passes, one 33 blocks
        // away (1089) is rejected.
        LivingEntity owner = this.getOwner();
        return owner != null && target instanceof Mob mob && (mob instanceof Enemy
                || mob.getTarget() == owner) && owner.distanceToSqr(target) <= 1024.0D
                && this.wantsToAttack(target, owner);
    }

    // ---- goals: wolf AI with leap, melee and targeting replaced ----

    @Override
    protected void registerGoals() {
        // The wolf's other goals are kept; only leap, melee and nearest-target goals are replaced
        // below.
        super.registerGoals();
        this.goalSelector.removeAllGoals(g -> g instanceof LeapAtTargetGoal);
        // Priority 4 leap with vertical strength 0.4, raised by the jump boost as soon as it
        // starts.
        this.goalSelector.addGoal(4, new LeapAtTargetGoal(this, 0.4F) {
            @Override public void start() {
                super.start();
                raiseJump(); // leaps get the jump boost too
            }
        });
        this.goalSelector.removeAllGoals(g -> g instanceof MeleeAttackGoal);
        // After the normal melee tick, steps straight at a visible target when the path has
        // finished, the target is within 2.5 blocks (6.25 squared) and one block of height, yet
        // still out of melee reach.
        this.goalSelector.addGoal(5, new MeleeAttackGoal(this, 1.0D, true) {
            @Override public void tick() {
                super.tick();
                LivingEntity host = getTarget();
                if (host == null || !canAttack(host) || !getNavigation().isDone()
                        || distanceToSqr(host) >= 6.25D
                        || Math.abs(host.getY() - getY()) >= 1.0D
                        || isWithinMeleeAttackRange(host)
                        || !getSensing().hasLineOfSight(host)) return;
                getMoveControl().setWantedPosition(host.getX(), host.getY(), host.getZ(), 1.0D);
            }
        });
        // Automatic defense: only mobs accepted by automaticEnemy, while hunting.
        this.targetSelector.removeAllGoals(g -> g instanceof NearestAttackableTargetGoal);
        // Scans Mob candidates at a random interval of 10 with sight and reachability required,
        // filtered through automaticEnemy.
        this.targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, Mob.class,
                10, true, true, (target, world) -> this.automaticEnemy(target)) {
            @Override public boolean canUse() {return hunting() && super.canUse();}
            @Override public boolean canContinueToUse() {
                LivingEntity host = getTarget();
                // hunting() runs first and guarantees an owner, so getOwner() is not null here;
                // the same 32-block leash drops a target that strays from the owner.
                return hunting() && host != null && getOwner().distanceToSqr(host) <= 1024.0D
                        && super.canContinueToUse();
            }
        });
    }

    /**
     * While arriving, the AI does not run and other entities cannot push the dog.
     */
    @Override public boolean isEffectiveAi() {return !arriving() && super.isEffectiveAi();}
    @Override public boolean isPushable() {return !arriving() && super.isPushable();}

    // ---- interaction: feed to heal, else toggle sit ----

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Non-owners and a recalling dog get PASS, so the click falls through to other handling.
        if (this.recallTicks() > 0 || !this.isOwnedBy(player)) return InteractionResult.PASS;
        if (!this.level().isClientSide()) {
            ItemStack held = player.getItemInHand(hand);
            if (this.isFood(held) && this.getHealth() < this.getMaxHealth()) {
                // heal by twice the food's nutrition
                FoodProperties food = held.get(DataComponents.FOOD);
                // Heals twice the nutrition, e.g. food with nutrition 3 heals 6, or 2 when the
                // item has no food component.
                this.heal(food == null ? 2.0F : 2 * food.nutrition());
                held.consume(1, player);
                this.playSound(SoundEvents.GENERIC_EAT.value(), 0.6F, 1.0F);
                this.level().broadcastEntityEvent(this, (byte) 7);
            } else {
                // Toggling sit also stops navigation and clears the target so the dog does not
                // keep walking or fighting.
                this.setOrderedToSit(!this.isOrderedToSit());
                this.setInSittingPose(this.isOrderedToSit());
                this.getNavigation().stop();
                this.setTarget(null);
            }
        }
        // Returned on both sides for the owner, so the click is consumed even though only the
        // server changes state.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void tick() {
        this.previousSit = this.sit;
        // Runs on both sides: from 0 while sitting it goes 0.25, 0.4375, 0.578125, approaching 1
        // without reaching it.
        this.sit += (this.isInSittingPose() ? 1F - this.sit : -this.sit) * 0.25F;
        super.tick();
        // Decremented on the server only; clients see the new value through synced data.
        if (!this.level().isClientSide() && this.biteTicks() > 0)
            this.entityData.set(BITE, this.biteTicks() - 1);
        // dissolve once the summon is no longer owned
        if (!this.level().isClientSide() && this.isAlive() && !TenShadows.owned(this)) this.discard();
    }

    @Override
    public void die(DamageSource source) {
        // Normal wolf death runs before TenShadows is notified.
        super.die(source);
        TenShadows.died(this);
    }
}
