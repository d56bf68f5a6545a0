/*
 * Runs a two-toad tongue attack for an owner's toads. A holder latches a victim: synced TONGUE
 * counts ticks from 1, TARGET holds the victim id (-1 for none), and the victim is bound through
 * ToadBinding at tick EXTEND. A second toad of the same owner joins as striker (STRIKING true) and
 * mirrors the holder's tick count. The holder's server tick drives the schedule and deals the
 * striker's damage, and releaseTongue unlinks both roles and starts a cooldown. Clients only read
 * the synced values and smooth them into a pose and a fade for rendering.
 */
package com.valmetra.entity;

import com.valmetra.ability.Knockout;
import com.valmetra.domain.DomainManager;
import com.valmetra.item.BlackRopeItem;
import com.valmetra.megumi.ShadowSummon;
import com.valmetra.megumi.Shikigami;
import com.valmetra.megumi.ShikigamiUpgrades;
import com.valmetra.megumi.TenShadows;
import com.valmetra.megumi.ToadBinding;

import java.util.EnumSet;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Toad shikigami: latches a target with its tongue while a partner toad
 * strikes the held target.
 */
public final class ShadowToadEntity extends TamableAnimal implements ShadowSummon {
    public int recallTicks() { return this.entityData.get(RECALL); }
    public void recallTicks(int ticks) { this.entityData.set(RECALL, ticks); }
    /**
     * Recall countdown; while it is above zero the toad cannot attack and counts as impaired.
     */
    private static final EntityDataAccessor<Integer> RECALL =
            SynchedEntityData.defineId(ShadowToadEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TARGET =
            SynchedEntityData.defineId(ShadowToadEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TONGUE =
            SynchedEntityData.defineId(ShadowToadEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> STRIKING =
            SynchedEntityData.defineId(ShadowToadEntity.class, EntityDataSerializers.BOOLEAN);

    // Tongue timing in ticks; the latcher owns the binding, the helper strikes.
    public static final int EXTEND = 6;
    /**
     * A lash runs from tick 1 to EXTEND+HOLD = 66. Binding happens at tick 6, and the strike
     * schedule repeats every 20 ticks from there.
     */
    public static final int HOLD = 60;
    /**
     * Cooldown length, set when a tongue that was out is released.
     */
    public static final int RECOVERY = 140;
    public static final int STRIKE_INTERVAL = 20;
    /**
     * Offset of the damage tick within each interval. The sweep sound plays at 6, 26 and 46 and
     * hits land at 12, 32 and 52, so three strikes fit in one hold.
     */
    public static final int STRIKE_IMPACT = 6;
    public static final int STRIKE_DURATION = 12;
    public static final float STRIKE_DAMAGE = 4.0F;
    /**
     * Tick number at which a new lash may start; compared against tickCount.
     */
    private int tongueReady;
    /**
     * Server-only links. victim is the latched entity, holder is set on a striker and helper on a
     * holder; releaseTongue clears them in pairs.
     */
    private LivingEntity victim;
    private ShadowToadEntity holder;
    private ShadowToadEntity helper;

    private float previousTongueAge;
    private float clientTongueAge;
    private float previousTongueFade;
    private float clientTongueFade;
    /**
     * Stays -1 until a tongue is seen, and returns to -1 after the tongue has fully faded.
     */
    private int clientTongueTarget = -1;
    private boolean clientTongueStrike;

    /**
     * Blends last and current tick values by the clamped partial tick a; previous 2, current 4 and
     * a = 0.5 give 3.
     */
    public float tonguePose(float a) { return previousTongueAge + (clientTongueAge - previousTongueAge) * Math.clamp(a, 0.0F, 1.0F); }
    public float tongueFade(float a) { return previousTongueFade + (clientTongueFade - previousTongueFade) * Math.clamp(a, 0.0F, 1.0F); }
    public int visualTongueTarget() { return clientTongueTarget; }
    public boolean visualTongueStrike() { return clientTongueStrike; }

    /**
     * Runs once per client tick. Age chases the synced counter by at most 2 per tick. Fade rises
     * 0.25 per tick (full after 4) and falls 1/6 per tick (empty after 6).
     */
    private void tickTongueVisual() {
        previousTongueAge = clientTongueAge;
        previousTongueFade = clientTongueFade;
        if (tongueTicks() > 0) {
            // A new victim, or a switch between holder and striker, restarts the animation from
            // zero instead of continuing the old one.
            if (clientTongueTarget != tongueTarget() || clientTongueStrike != striking()) {
                clientTongueAge = 0.0F; previousTongueAge = 0.0F;
                clientTongueFade = 0.0F; previousTongueFade = 0.0F;
            }
            clientTongueTarget = tongueTarget();
            clientTongueStrike = striking();
            clientTongueAge += Math.clamp(tongueTicks() - clientTongueAge, 0.0F, 2.0F);
            clientTongueFade = Math.min(1.0F, clientTongueFade + 0.25F);
        } else {
            clientTongueFade = Math.max(0.0F, clientTongueFade - 1.0F / 6.0F);
            // Waits until both the current and previous fade are zero, so the last interpolated
            // frame still draws the tongue before the target is cleared.
            if (clientTongueFade == 0.0F && previousTongueFade == 0.0F) {
                clientTongueAge = 0.0F; clientTongueTarget = -1;
            }
        }
    }

    public ShadowToadEntity(EntityType<? extends ShadowToadEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.24D)
                .add(Attributes.FOLLOW_RANGE,24.0D)
                .add(Attributes.STEP_HEIGHT,1.0);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder){
        super.defineSynchedData(builder); builder.define(RECALL,0); builder.define(TARGET,-1); builder.define(TONGUE,0); builder.define(STRIKING,false);}
    /**
     * Marks the toad as tamed and owned by the player, and sets its health to 20, the MAX_HEALTH
     * value.
     */
    public void bind(ServerPlayer owner){setTame(true,false); setOwner(owner); setHealth(20.0F);}
    public int tongueTicks(){return entityData.get(TONGUE);} public int tongueTarget(){return entityData.get(TARGET);}
    public LivingEntity victim(){return victim;} public boolean striking(){return entityData.get(STRIKING);}
    public int remainingTongueCooldown(){return Math.max(0,tongueReady-tickCount);}
    /**
     * True when the toad cannot take part in a hold: disrupted per BlackRopeItem, being recalled,
     * dead or removed, stunned by a domain, or knocked out.
     */
    private boolean impaired(){return BlackRopeItem.disrupted(this)||recallTicks()>0||!isAlive()||isRemoved()||DomainManager.stunned(this)||Knockout.active(this);}
    /**
     * Finds another toad of the same owner that is actively holding: tongue out, not a striker,
     * not impaired and with a victim. Returns null if the owner is not a server player.
     */
    private ShadowToadEntity holdingPartner(){
        if(!(getOwner() instanceof ServerPlayer owner))return null;
        for(TamableAnimal animal:TenShadows.current(owner,Shikigami.TOAD)) if(animal instanceof ShadowToadEntity toad&&toad!=this&&!toad.striking()&&toad.tongueTicks()>0&&!toad.impaired()&&toad.victim!=null)return toad;
        return null;
    }
    /**
     * Prefers a partner's held victim over this toad's own target, so both toads converge on one
     * entity.
     */
    private LivingEntity desiredTarget(){ShadowToadEntity partner=holdingPartner();return partner!=null?partner.victim:getTarget();}

    @Override public boolean isFood(ItemStack stack) { return false; }
    @Override public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob mate) { return null; }

    @Override public boolean canAttack(LivingEntity target) {
        return !arriving() && recallTicks() == 0 && TenShadows.enemy(this, target) && super.canAttack(target);
    }
    @Override public boolean isEffectiveAi() { return !arriving() && super.isEffectiveAi(); }
    @Override public boolean isPushable() { return !arriving() && super.isPushable(); }
    /**
     * Owner-target goals also go through canAttack, so they obey the same enemy and recall rules.
     */
    @Override public boolean wantsToAttack(LivingEntity target, LivingEntity owner) { return canAttack(target); }

    @Override protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new Goal() {
            {this.setFlags (java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));}
            @Override public boolean canUse() {
                LivingEntity t = desiredTarget();
                return t != null && canAttack(t);
            }
            @Override public boolean requiresUpdateEveryTick() {return true;}
            // Closes to within 8 blocks (64 squared) with line of sight, repathing every 6 ticks,
            // then stops and tries to lash. While the tongue is out it only turns to face the
            // target.
            @Override public void tick() {
                LivingEntity t = desiredTarget();
                if(t==null)return;
                getLookControl().setLookAt(t,35.0F,35.0F);
                if(tongueTicks()>0){ getNavigation().stop(); return; }
                if(distanceToSqr(t)>64||!getSensing().hasLineOfSight(t)){if(tickCount%6==0)getNavigation().moveTo(t,1.1);}
                else{
                    getNavigation().stop();
                    beginTongue(t);
                }
            }
        });
        goalSelector.addGoal(3, new FollowOwnerGoal(this, 1.1D, 7.0F, 2.0F));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.6D));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this));
        targetSelector.addGoal(2, new OwnerHurtTargetGoal(this));
        targetSelector.addGoal(3, new HurtByTargetGoal(this));
    }

    /**
     * Server only. Returns false on any failed precondition, including cooldown, range over 8
     * blocks, no line of sight or an impaired toad.
     */
    public boolean beginTongue(LivingEntity target) {
        if (level().isClientSide() || !TenShadows.owned(this) || tongueTicks() > 0 || tickCount < tongueReady
                || !canAttack(target) || distanceToSqr(target) > 64 || !getSensing().hasLineOfSight(target)
                || impaired()) return false;

        ShadowToadEntity pair = holdingPartner();
        // When a partner already holds, this toad can only join as its striker, and only for the
        // same victim.
        if (pair != null) return pair.victim == target && assist(pair);

        // New victims consume toad binding; a striker intentionally assists one already held.
        if(!ToadBinding.available(target))return false;
        this.victim = target;
        entityData.set(STRIKING,false);
        entityData.set(TARGET, target.getId());
        // Tick 1 of the lash; the server tick increments it and binds the victim at EXTEND.
        entityData.set(TONGUE, 1);
        getNavigation().stop();
        recruitHelper();
        playSound(SoundEvents.FROG_TONGUE, 1.0F, 0.8F);
        return true;
    }

    private boolean assist(ShadowToadEntity source){
        // Join the source's hold as its striker.
        if(source==this||source.striking()||source.impaired()||source.victim==null||source.helper!=null||tongueTicks()>0||tickCount<tongueReady||impaired()||!TenShadows.owned(this)||!canAttack(source.victim)||level()!=source.level()||distanceToSqr(source.victim)>64||!getSensing().hasLineOfSight(source.victim))return false;
        // Copying the holder's counter keeps both toads' tongues in step for the client animation.
        this.holder=source;source.helper=this;this.victim=source.victim;entityData.set(STRIKING,true);entityData.set(TARGET,victim.getId());entityData.set(TONGUE,source.tongueTicks());getNavigation().stop();return true;
    }
    /**
     * Links the first other toad of the owner that accepts, and stops after one helper.
     */
    private void recruitHelper(){if(helper==null&&getOwner() instanceof ServerPlayer owner) for(TamableAnimal sa:TenShadows.current(owner,Shikigami.TOAD)) if(sa instanceof ShadowToadEntity toad&&toad!=this&&toad.assist(this)) break;}
    /** Retracts the tongue, detaches any partner, releases the binding and starts the cooldown. */
    public void releaseTongue() {
        if(!level().isClientSide() && tongueTicks()>0 && isAlive()) playSound(SoundEvents.FROG_TONGUE, 0.35F, 1.5F);
        // Clearing helper before recursing means the helper's own release finds holder.helper
        // already null, so the calls end after one level.
        ShadowToadEntity exHelper=helper;
        helper=null;
        // A holder also retracts its helper; a helper only detaches from its holder.
        if(exHelper!=null&&exHelper.holder==this)exHelper.releaseTongue();
        if(holder!=null&&holder.helper==this)holder.helper=null;
        holder=null;
        ToadBinding.release(this);
        // Cooldown applies only if a tongue was actually out, so repeated releases do not push it
        // further.
        if(tongueTicks()>0)tongueReady=tickCount+RECOVERY;
        victim=null;entityData.set(TONGUE,0);entityData.set(TARGET,-1);entityData.set(STRIKING,false);
    }

    @Override public void tick() {
        super.tick();
        if (level().isClientSide()) {
            tickTongueVisual();
            return;
        }
        // A toad with no valid owner lets go of any hold and is removed.
        if (!TenShadows.owned(this)){releaseTongue();discard();return;}
        int t = tongueTicks();
        if (t == 0) return;
        // Once out, the tongue holds up to 12 blocks (144 squared), wider than the 8-block start
        // range.
        if (victim == null || !canAttack(victim) || victim.level() != level()
                || distanceToSqr(victim) > 144 || !getSensing().hasLineOfSight(victim) || impaired()) {
            releaseTongue();
            return;
        }
        // Hold still while the tongue is out.
        getNavigation().stop();
        setDeltaMovement(new Vec3(0.0, getDeltaMovement().y, 0.0));

        // A striker only mirrors the holder's counter, and releases itself when the holder stops
        // holding this victim.
        if(striking()){if(holder==null||holder.impaired()||holder.victim!=victim||holder.tongueTicks()==0||!TenShadows.owned(holder))releaseTongue();else entityData.set(TONGUE,holder.tongueTicks());return;}
        // At tick 6 the victim must be bound; if ToadBinding refuses, the lash ends.
        if(t==EXTEND&&!ToadBinding.bind(this,victim)){releaseTongue();return;}
        if(t==EXTEND)playSound(SoundEvents.SLIME_SQUISH_SMALL,0.65F,0.75F);
        if(t>=EXTEND+HOLD){releaseTongue();return;} // cooldown starts from the complete lash
        // Retried every tick, so a toad that becomes free mid-hold can still join.
        recruitHelper();
        if(t>=EXTEND&&(t-EXTEND)%STRIKE_INTERVAL==0&&helper!=null&&!helper.impaired())helper.playSound(SoundEvents.PLAYER_ATTACK_SWEEP,0.45F,1.2F);
        if(t>=EXTEND&&(t-EXTEND)%STRIKE_INTERVAL==STRIKE_IMPACT&&ToadBinding.heldBy(this,victim)&&helper!=null){
            ShadowToadEntity striker=helper;
            // Damage is credited to the striker, starting from STRIKE_DAMAGE 4 passed through
            // ShikigamiUpgrades.damage. A striker that can no longer reach or see the victim
            // releases instead.
            if(!striker.impaired()&&striker.canAttack(victim)&&striker.distanceToSqr(victim)<=64&&striker.getSensing().hasLineOfSight(victim)){if(level() instanceof ServerLevel sl){boolean hit=victim.hurtServer(sl,damageSources().mobAttack(striker),ShikigamiUpgrades.damage(striker,STRIKE_DAMAGE));striker.playSound(SoundEvents.FROG_TONGUE,.65F,1.15F);if(hit)striker.playSound(SoundEvents.SLIME_ATTACK,.5F,1.1F);}}
            else striker.releaseTongue();
        }
        entityData.set(TONGUE, t + 1);
    }

    /**
     * Releasing first clears the partner links and the binding before the entity dies.
     */
    @Override public void die(DamageSource source) { releaseTongue(); super.die(source); TenShadows.died(this);}
}
