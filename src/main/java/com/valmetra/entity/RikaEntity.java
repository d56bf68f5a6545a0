/*
 * Implements a flying, persistent companion mob bound to a server player. It fights that player's
 * enemies with alternating claw swings, thrown blocks and a timed guard, and it follows the owner
 * or teleports back to them. The server tick advances the age counter and handles fading out. It
 * checks the owner, heals, refreshes the enemy list, decides when to guard, and counts down swing
 * and throw poses. The priority-1 goal chooses between throwing, melee and moving. Synched fields
 * carry pose state to clients, which interpolate it through vanish(pt) and guardPose(pt). A beam
 * entity freezes the mob through beginBeam and endBeam.
 */
package com.valmetra.entity;

import com.valmetra.ability.Knockout;
import com.valmetra.ability.TechniqueBlockBreaking;
import com.valmetra.domain.DomainManager;
import com.valmetra.progression.Progression;
import com.valmetra.progression.ProgressionRules;
import com.valmetra.progression.Technique;
import com.valmetra.yuta.YutaRika;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.EventHooks;

public final class RikaEntity extends PathfinderMob {
    /**
     * Base values before progression scaling; applyUpgrades multiplies both by factors taken from
     * the owner's Rika technique tier.
     */
    public static final double BASE_HEALTH = 72, BASE_MELEE_DAMAGE = 21;
    /**
     * TRANSITION_TICKS is both the spawn-in period, during which the mob is held still and every
     * action is refused, and the length of the fade-out ramp; THROW_TICKS is how long the throw
     * pose lasts.
     */
    public static final int TRANSITION_TICKS = 32, THROW_TICKS = 32;
    /**
     * THROW counts the throw pose down. OWNER holds the owner's network id (-1 when unbound). AGE
     * is a server-incremented tick counter, VANISH stores the age at which fading began (-1 if not
     * fading), and BEAM_AGE is positive while beaming.
     */
    private static final EntityDataAccessor<Integer> THROW = SynchedEntityData.defineId(RikaEntity.class, EntityDataSerializers.INT),
            OWNER = SynchedEntityData.defineId(RikaEntity.class, EntityDataSerializers.INT),
            AGE = SynchedEntityData.defineId(RikaEntity.class, EntityDataSerializers.INT),
            /**
             * Signed: negative marks a left-claw swing, positive a right one; the magnitude
             * counts down to zero over one swing.
             */
            ATTACK = SynchedEntityData.defineId(RikaEntity.class, EntityDataSerializers.INT),
            /** Guard pose from 0 (lowered) to 6 (guarding), stepped one unit per tick. */
            GUARD = SynchedEntityData.defineId(RikaEntity.class, EntityDataSerializers.INT),
            VANISH = SynchedEntityData.defineId(RikaEntity.class, EntityDataSerializers.INT),
            BEAM_AGE = SynchedEntityData.defineId(RikaEntity.class, EntityDataSerializers.INT);
    /**
     * Earliest tickCount for the next throw; starting at 200 keeps any throw from happening in the
     * first 200 ticks.
     */
    private int throwReady = 200;
    public RikaLoveBeamEntity visualLoveBeam;
    private RikaLoveBeamEntity loveBeam;
    private int previousGuard;
    /**
     * Insertion order lets rememberEnemy trim the earliest-added entry first; re-putting an
     * existing UUID keeps its original position.
     */
    private final LinkedHashMap<UUID, LivingEntity> enemies = new LinkedHashMap<>();
    /**
     * pending is the target captured when a swing starts; the hit lands on it partway through the
     * swing.
     */
    private int ownerHurtStamp = -1; private UUID ownerUuid; private LivingEntity pending;
    /**
     * guardUntil ends the current guard window, guardReady is the earliest tick a new one may
     * open, guardHits counts absorbed hits, and guardRecharge is when the next absorbed hit is
     * restored.
     */
    private int attackReady, guardUntil, guardReady, guardHits, guardRecharge, ownerAttackStamp=-1;
    /**
     * Flipped on every swing so the claws alternate.
     */
    private boolean left;
    public boolean beaming() { return entityData.get(BEAM_AGE) > 0; }

    /**
     * Yields null for a removed or closing beam, so vanish only closes a live one.
     */
    public RikaLoveBeamEntity beam() { return loveBeam != null && !loveBeam.isRemoved() && !loveBeam.closing() ? loveBeam : null; }

    public int beamAge() { return entityData.get(BEAM_AGE); }
    public void beamAge(int v) { entityData.set(BEAM_AGE, v); }

    /**
     * Clears the pending swing, throw, guard and motion so the beam starts from a still pose;
     * beamAge(1) makes beaming() true.
     */
    public void beginBeam(RikaLoveBeamEntity b) {
        loveBeam = b; beamAge(1); pending = null;
        entityData.set(ATTACK, 0); entityData.set(THROW, 0);
        guardUntil = 0; entityData.set(GUARD, 0);
        getNavigation().stop(); setDeltaMovement(Vec3.ZERO);
    }
    /**
     * Only the current beam can end beaming, so a stale beam finishing cannot cancel a newer one.
     */
    public void endBeam(RikaLoveBeamEntity b) {
        if (loveBeam == b) { loveBeam=null; beamAge(0); setXRot(0); }
    }

    // Keeps the 16 most recent enemies; switches target when defending or when the current one is out of reach.
    public void rememberEnemy(LivingEntity target, boolean defending) {
        // A null target fails enemy() and returns here, as do targets in another level.
        if (!enemy(target) || target.level()!=level()) return;
        // The put refreshes the stored entity; the following loop trims the map back to 16
        // entries.
        enemies.put(target.getUUID(), target);
        while (enemies.size() > 16) enemies.remove(enemies.keySet().iterator().next());
        // With defending true the target switches whenever the new one is near the owner; with
        // false only when the current target (possibly null) is not.
        if (nearby(target) && (defending || !nearby(getTarget()))) setTarget(target);
    }

    public RikaEntity(EntityType<? extends RikaEntity> type, Level level) {
        // Gravity is disabled and a custom flight control replaces the default, so all motion
        // comes from RikaFlightControl.
        super(type, level); setPersistenceRequired(); setNoGravity(true); moveControl = new RikaFlightControl(this);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, BASE_HEALTH).add(Attributes.ATTACK_DAMAGE, BASE_MELEE_DAMAGE)
                .add(Attributes.MOVEMENT_SPEED, 0.234F)
                .add(Attributes.FOLLOW_RANGE, 32).add(Attributes.STEP_HEIGHT, 1.05)
                .add(Attributes.FLYING_SPEED, 0.216);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        // VANISH starts at -1 so vanishing() is false, and OWNER at -1 until bind runs.
        super.defineSynchedData(b); b.define(BEAM_AGE, 0); b.define(THROW, 0); b.define(OWNER, -1); b.define(AGE, 0);
        b.define(ATTACK, 0); b.define(GUARD, 0); b.define(VANISH, -1);
    }

    public void bind(ServerPlayer p) {
        // The UUID serves server lookups in owner(); the network id is what clients can read.
        ownerUuid = p.getUUID(); entityData.set(OWNER, p.getId());
        // Recording the current hurt-mob stamp stops the owner's earlier hit from being picked up
        // as a new enemy on the first scan.
        ownerAttackStamp=p.getLastHurtMobTimestamp(); applyUpgrades(p,true);
    }

    public void applyUpgrades(ServerPlayer p, boolean fullHealth) {
        int tier = Progression.techniqueTier(p, Technique.RIKA);
        // The ratio is read before max health changes so health keeps its fraction: 36 of 72 is
        // 0.5, and if max becomes 108 health becomes 54.
        float ratio = getHealth() / getMaxHealth();
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(BASE_HEALTH * ProgressionRules.rikaHealthMultiplier(tier));
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(BASE_MELEE_DAMAGE * ProgressionRules.rikaDamageMultiplier(tier));
        setHealth(fullHealth ? getMaxHealth() : Math.min(getMaxHealth(), ratio * getMaxHealth()));
    }

    /**
     * Null on the client or when the owner is not online.
     */
    public ServerPlayer owner() { return level() instanceof ServerLevel l && ownerUuid != null ? l.getServer().getPlayerList().getPlayer(ownerUuid) : null; }
    public UUID ownerUuid() { return ownerUuid; }
    public int ownerId() { return entityData.get(OWNER); }
    public int age() { return entityData.get(AGE); }
    /**
     * ATTACK's sign only marks the claw; its magnitude is the remaining swing time.
     */
    public int attackTicks() { return Math.abs(entityData.get(ATTACK)); }
    public boolean leftAttack() { return entityData.get(ATTACK) < 0; }
    public int throwTicks() { return entityData.get(THROW); }

    public boolean vanishing() { return entityData.get(VANISH) >= 0; }
    /**
     * Fraction (age + pt − start) / 32, clamped: fading from age 100, at age 116 with pt 0 it is
     * 0.5.
     */
    public float vanish(float pt) { return vanishing() ? Math.clamp((age()+pt-entityData.get(VANISH))/TRANSITION_TICKS,0f,1f) : 0; }
    /**
     * Blends last tick's guard value toward the current one and maps 0..6 to 0..1 for rendering.
     */
    public float guardPose(float pt) { return (previousGuard+(entityData.get(GUARD)-previousGuard)*pt)/6; }
    /**
     * recoverGuard runs first so hits that have recharged are returned before the guardHits < 3
     * check.
     */
    public boolean guarding() { recoverGuard(); return age() >= TRANSITION_TICKS && !vanishing() && tickCount < guardUntil && guardHits < 3 && !Knockout.active(this) && !DomainManager.stunned(this); }
    public void vanish() {
        // An early return makes repeat calls harmless; the VANISH stamp is the age at which fading
        // begins.
        if (vanishing()) return; if (beam()!=null) beam().close(); entityData.set(VANISH, age());
        setTarget(null); pending=null; entityData.set(ATTACK,0); entityData.set(THROW,0);
        // Disabling AI stops the goals, so the mob just fades in place.
        setNoAi(true); getNavigation().stop(); setDeltaMovement(Vec3.ZERO);
    }

    public boolean enemy(LivingEntity e) {
        ServerPlayer p = owner();
        // Excludes self, the owner, allies of either, creative players, players the owner may not
        // harm, the owner's tamed animals, and Rika or Mahoraga entities with the same owner UUID.
        return e!=null && e!=this && e!=p && e.isAlive() && !e.isSpectator() && !isAlliedTo(e)
                && (p==null || !p.isAlliedTo(e))
                && (!(e instanceof Player q) || (!q.isCreative() && (p==null || p.canHarmPlayer(q))))
                && (!(e instanceof TamableAnimal a) || (p==null || !a.isOwnedBy(p)))
                && (!(e instanceof RikaEntity r) || !Objects.equals(r.ownerUuid(),ownerUuid))
                && (!(e instanceof MahoragaEntity m) || !Objects.equals(m.ownerUuid(),ownerUuid));
    }
    /**
     * Distance is measured from the owner, not from this mob; 4096 is 64 blocks squared, and
     * without an owner nothing is nearby.
     */
    private boolean nearby(LivingEntity e) { ServerPlayer p=owner(); return p!=null && enemy(e)&&e.level()==level()&&p.distanceToSqr(e)<4096; }

    @Override protected void registerGoals() {
        // Combat driver: throws, melee or closing in on the target, otherwise following the owner.
        goalSelector.addGoal(1, new Goal() {
            { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
            // Inactive during spawn-in and fade-out.
            @Override public boolean canUse() { return owner()!=null && age() >= TRANSITION_TICKS && !vanishing(); }
            @Override public boolean requiresUpdateEveryTick() { return true; }
            @Override public void tick() {
                // A knocked-out or stunned mob stays put.
                ServerPlayer p=owner(); if (p==null || Knockout.active(RikaEntity.this) || DomainManager.stunned(RikaEntity.this)) return;
                LivingEntity t=getTarget();
                // Hold still while beaming, guarding or throwing.
                if (beaming() || guarding() || throwTicks()>0) { getNavigation().stop(); return; }
                if (nearby(t)) {
                    // A throw is tried only on every 20th tick after throwReady, with a 1-in-4
                    // chance, so about one attempt every 80 ticks once ready.
                    if (tickCount>=throwReady && tickCount%20==0 && getRandom().nextInt(4)==0 && beginThrow(t)) return;
                    getLookControl().setLookAt(t,40,40);
                    // Melee needs both reach and sight; otherwise it re-paths every 6 ticks to a
                    // point slightly above the target.
                    if (isWithinMeleeAttackRange(t) && getSensing().hasLineOfSight(t)) { getNavigation().stop(); beginAttack(t); }
                    else if (tickCount%6==0) getNavigation().moveTo(t.getX(),t.getY()+0.35,t.getZ(),1);
                } else if (distanceToSqr(p.position().add(0,0.8,0))>9) {
                    // Follows when more than 3 blocks (9 squared) from a point 0.8 above the
                    // owner, re-pathing every 8 ticks at 0.85 speed.
                    if (tickCount%8==0) getNavigation().moveTo(p.getX(),p.getY()+0.8,p.getZ(),0.85);
                } else getNavigation().stop();
            }
        });
        goalSelector.addGoal(6, new LookAtPlayerGoal(this,Player.class,8));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    public boolean beginAttack(LivingEntity t) {
        // Refuses if another action is running, the cooldown has not passed, or the mob is still
        // spawning or fading.
        if (beaming() || !enemy(t) || throwTicks()>0 || attackTicks()>0 || tickCount<attackReady || guarding() || age() < TRANSITION_TICKS || vanishing()) return false;
        // The 16-tick cooldown exceeds the 14-tick swing, so swings never overlap.
        attackReady = tickCount + 16;
        left = !left;
        // For example, if left becomes true ATTACK is set to -14, and the magnitude then counts
        // down from 14.
        entityData.set(ATTACK, left ? -14 : 14);
        // Damage is not dealt here; tick applies it to pending when the countdown reaches 8.
        pending = t; playSound(SoundEvents.PLAYER_ATTACK_SWEEP, .6f, .7f); return true;
    }
    /**
     * While guarding, incoming damage is cut to 60%; the third absorbed hit breaks the guard
     * until the recharge time set on the first hit.
     */
    public float guardedDamage(DamageSource source, float amount) {
        // Damage tagged as bypassing invulnerability passes through the guard untouched.
        if (!guarding() || amount<=0 || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return amount;
        // Hits at ticks 1000, 1010 and 1020 set guardRecharge to 1200. The third closes the window
        // and keeps guardReady at least 1200, so no new guard opens before then.
        if (guardHits==0) guardRecharge=tickCount+200; if (++guardHits>=3) { guardUntil=0; guardReady=Math.max(guardReady,guardRecharge); }
        playSound(SoundEvents.SHIELD_BLOCK.value(),.5f,.8f);
        return amount*0.6f;
    }
    // Restores one absorbed guard hit per 200 ticks once the recharge time is reached.
    private void recoverGuard() {
        // Server only; on the client guardHits never changes here.
        if (!level().isClientSide() && guardHits>0 && tickCount>=guardRecharge) {
            // With 3 hits, recharge 1200 and tick 1450: drops = min(3, 1 + 250/200) = 2, leaving 1
            // hit and recharge 1600.
            int drops=Math.min(guardHits,1+(tickCount-guardRecharge)/200); guardHits-=drops;
            guardRecharge=guardHits==0?0:guardRecharge+drops*200;
        }
    }

    @Override public void tick() {
        // previousGuard is captured before GUARD moves this tick, which guardPose needs for its
        // blend.
        recoverGuard(); previousGuard=entityData.get(GUARD);
        // Only the server advances AGE; the client gets it through synched data.
        super.tick(); if (level().isClientSide()) return; entityData.set(AGE,age()+1);
        if (vanishing()) {
            // Discarded once the fade reaches 1, which is 32 ticks after vanish began.
            if (vanish(0)>=1) discard(); return;
        }
        ServerPlayer p=owner();
        // Fades out if the owner is offline, in another level, or no longer claims this mob
        // through YutaRika.
        if (p==null || p.level()!=level() || !YutaRika.owns(p,this)) { vanish(); return; }
        // Held motionless until the spawn-in period ends.
        if (!isAlive()) return; if(age()< TRANSITION_TICKS){getNavigation().stop();setDeltaMovement(Vec3.ZERO);return;}
        if (getHealth()<getMaxHealth()) { heal(0.17715304F)
                ; }
        // Beaming freezes the mob and skips guard, swing, throw and teleport handling.
        if (beaming()) { getNavigation().stop(); setDeltaMovement(Vec3.ZERO); return; }
        // Enemy bookkeeping runs every 4th tick.
        if (tickCount%4==0) {
            // Drops entries that are no longer enemies, removed, or in another level.
            enemies.values().removeIf(e->!enemy(e)||e.isRemoved()||e.level()!=level());
            // The stamps are compared so each new hit is remembered once; the owner's attackers
            // are remembered as defending, which lets them take over the target.
            if (p.getLastHurtMobTimestamp()!=ownerAttackStamp) { ownerAttackStamp=p.getLastHurtMobTimestamp(); rememberEnemy(p.getLastHurtMob(),false); }
            if (p.getLastHurtByMobTimestamp()!=ownerHurtStamp) { ownerHurtStamp=p.getLastHurtByMobTimestamp(); rememberEnemy(p.getLastHurtByMob(),true); }
            rememberEnemy(getLastHurtByMob(),false); if(!nearby(getTarget())){
                // Fallback: the remembered enemy nearest the owner, then the nearest Monster
                // within 12 blocks of the owner's box.
                LivingEntity target=enemies.values().stream().filter(this::nearby).min(Comparator.comparingDouble(p::distanceToSqr)).orElse(null);
                if(target==null) target=level().getEntitiesOfClass(Monster.class,p.getBoundingBox().inflate(12),this::nearby).stream().min(Comparator.comparingDouble(p::distanceToSqr)).orElse(null);
                setTarget(target); if(target!=null) rememberEnemy(target,false); } }
        // Guards only if hurt within the last 40 ticks while the target is within 5 blocks (25
        // squared). The window lasts 28 ticks, with 60 ticks between starts.
        if (guardHits<3 && throwTicks()==0 && tickCount>=guardReady && tickCount>=guardUntil && getLastHurtByMob()!=null && tickCount-getLastHurtByMobTimestamp()<40 && nearby(getTarget()) && distanceToSqr(getTarget())<25) { guardUntil=tickCount+28; guardReady=tickCount+60; }
        // Steps one unit per tick toward 6 or 0, so the pose takes 6 ticks to fully rise or drop.
        int guard=entityData.get(GUARD); entityData.set(GUARD,Math.clamp(guard+(guarding()?1:-1),0,6));
        // Knockout or stun cancels any pending swing and throw.
        if (Knockout.active(this) || DomainManager.stunned(this)) { pending=null; entityData.set(ATTACK,0); entityData.set(THROW,0); return; }
        if (throwTicks()>0) {
            LivingEntity throwTarget=getTarget();
            // The atan2 angle minus 90 converts to the game's yaw; Mth.rotLerp turns 24% of the
            // way each tick.
            if(enemy(throwTarget)){Vec3 d=throwTarget.position().subtract(position());float yaw=(float)(Math.atan2(d.z,d.x)*180/Math.PI)-90;setYRot(Mth.rotLerp(.24f,getYRot(),yaw));yBodyRot=getYRot();getLookControl().setLookAt(throwTarget,40,40);}
            entityData.set(THROW, throwTicks()-1); }
        if (attackTicks()>0) {
            // The stored sign keeps the same claw for the whole swing.
            int remain = attackTicks()-1; entityData.set(ATTACK, left ? -remain : remain);
            // The hit lands at remain 8, six ticks into the swing, only if the target is still in
            // reach and visible; pending clears at 0.
            if (remain==8 && pending!=null && enemy(pending) && isWithinMeleeAttackRange(pending) && getSensing().hasLineOfSight(pending)) doHurtTarget((ServerLevel)level(),pending); if(remain==0) pending=null; }
        // Too far from the owner: teleport to the first free spot on a ring around them.
        if (tickCount%20==0 && distanceToSqr(p)>(nearby(getTarget()) ? 4096D : 576D)) for(int i=0;i<8;i++){double a=i*Math.PI/4;Vec3 at=p.position().add(Math.cos(a)*2.5,.2,Math.sin(a)*2.5);if(level().noCollision(this,getBoundingBox().move(at.subtract(position())))){setPos(at);getNavigation().stop();return;}}
    }

    public boolean beginThrow(LivingEntity target) {
        // Throws need a visible target between 3 and 16 blocks away (9 to 256 squared).
        if (!(level() instanceof ServerLevel level) || beaming() || !enemy(target) || age()<TRANSITION_TICKS || vanishing() || guarding() || throwTicks()>0 || attackTicks()>0 || tickCount<throwReady || Knockout.active(this) || DomainManager.stunned(this) || distanceToSqr(target)<9 || distanceToSqr(target)>256 || !getSensing().hasLineOfSight(target)) return false;
        // throwReady advances before the grief check, so a denied throw still waits 40 ticks
        // before the next try.
        throwReady=tickCount+40; if(!EventHooks.canEntityGrief(level,this)) return false; var options=new ArrayList<BlockPos>(); BlockPos origin=blockPosition();
        // Candidate blocks: breakable, solid, uncovered and visible from Rika's eyes.
        for(BlockPos at:BlockPos.betweenClosed(origin.offset(-4,-4,-4),origin.offset(4,2,4))){
            // Scans a 5-block-radius sphere, limited to 4 below and 2 above, in loaded chunks
            // only.
            if(!level.hasChunkAt(at) || at.distSqr(origin)>25) continue; var state=level.getBlockState(at); float hardness=state.getDestroySpeed(level,at);
            // Keeps breakable blocks of hardness up to 3 that are full, fluid-free, without block
            // entities and with open space above.
            if(state.isAir() || state.hasBlockEntity() || hardness < 0 || hardness > 3 || !state.getFluidState().isEmpty() || !state.isCollisionShapeFullBlock(level,at) || !level.getBlockState(at.above()).getCollisionShape(level,at.above()).isEmpty()) continue;
            // Aims at a point just above the block's top face centre.
            BlockHitResult hit = level.clip(new ClipContext(getEyePosition(), Vec3.atCenterOf(at).add(0, .501, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // Visible if the ray hits nothing or hits this very block first.
            if(hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(at)) options.add(at.immutable());
        }
        while(!options.isEmpty()){
            // Picking at random and removing each candidate makes every block tried at most once.
            BlockPos at=options.remove(getRandom().nextInt(options.size()));
            if(!CommonHooks.canEntityDestroy(level,at,this)) continue;
            var state=level.getBlockState(at);
            // The state is read before removal so the thrown entity copies the original block.
            var block=new RikaBlockEntity(ModEntities.RIKA_BLOCK.get(),level); block.setup(this,target,at,state);
            // If the block cannot be removed, the spawned entity is discarded; with breaking
            // disabled the block stays in the world.
            if(!level.addFreshEntity(block)) return false; if(TechniqueBlockBreaking.enabled(level) && !level.removeBlock(at,false)){block.discard();return false;}
            // The next throw waits 240 to 400 ticks (nextInt(161) gives 0 to 160), and melee waits
            // out the throw pose.
            setTarget(target); entityData.set(THROW,THROW_TICKS); throwReady=tickCount+240+getRandom().nextInt(161);
            attackReady=tickCount+THROW_TICKS; getNavigation().stop(); getLookControl().setLookAt(target,40,40);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,state),at.getX()+.5,at.getY()+.8,at.getZ()+.5,18,.3,.15,.3,.04); playSound(state.getSoundType(level,at,this).getBreakSound(),.8f,.65f); return true;
        }
        // Reached when no candidate passed the checks.
        return false;
    }

    @Override protected PathNavigation createNavigation(Level level) {
        // Any block without a collision shape counts as a destination, so paths may end mid-air.
        return new FlyingPathNavigation(this,level) { @Override public boolean isStableDestination(BlockPos pos) { return this.level.getBlockState(pos).getCollisionShape(this.level,pos).isEmpty(); } };
    }
    /**
     * Player-style input is ignored; only the velocity set by the flight control is applied, and
     * gravity is forced off again on each call.
     */
    @Override public void travel(Vec3 input) { setNoGravity(true); if(beaming()){setDeltaMovement(Vec3.ZERO);return;} move(MoverType.SELF,getDeltaMovement()); }
    @Override protected void checkFallDamage(double y,boolean grounded,BlockState state,BlockPos pos) {}
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.IRON_GOLEM_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.PHANTOM_DEATH; }
    /**
     * YutaRika is told after normal death handling.
     */
    @Override public void die(DamageSource source) { super.die(source); YutaRika.died(this); }

    private static final class RikaFlightControl extends MoveControl<RikaEntity> {
        /**
         * Eases velocity toward a target speed each tick instead of setting it directly.
         */
        RikaFlightControl(RikaEntity r){super(r);} @Override public void tick(){ Vec3 desired=Vec3.ZERO;
            // Speed is min(flying speed × modifier, 30% of distance): at 0.216 and 0.5 blocks away
            // that gives 0.15. Within 0.12 blocks no push is made, and resetting to WAIT means
            // each tick needs a fresh move request.
            if(!mob.beaming()&&operation==Operation.MOVE_TO&&mob.age()>=TRANSITION_TICKS&&!mob.vanishing()&&!mob.guarding()&&mob.throwTicks()==0&& !Knockout.active(mob) && !DomainManager.stunned(mob)) { Vec3 d=new Vec3(wantedX-mob.getX(),wantedY-mob.getY(),wantedZ-mob.getZ()); double length=d.length(); if(length>.12){ desired=d.scale(Math.min(mob.getAttributeValue(Attributes.FLYING_SPEED)*speedModifier,length*.3)/length); if(d.horizontalDistanceSqr()>.02)mob.setYRot(rotlerp(mob.getYRot(),(float)(Math.atan2(d.z,d.x)*180/Math.PI)-90,6));} operation=Operation.WAIT; }
            // Velocity moves 16% toward a push or 28% toward rest; anything below 0.001 per tick
            // snaps to zero.
            Vec3 velocity=mob.getDeltaMovement().lerp(desired,desired.lengthSqr()>0?.16:.28); mob.setDeltaMovement(velocity.lengthSqr()<1.0e-6?Vec3.ZERO:velocity); mob.setYya(0); mob.setZza(0); }
    }
}
