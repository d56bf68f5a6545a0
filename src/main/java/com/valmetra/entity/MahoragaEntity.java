/*
 * Runs a player-bound companion mob that follows its owner, picks targets from the owner's fights,
 * and attacks with timed melee swings, a straight-line rush, a launched air dash, a guard and
 * periodic slashes. Combat bookkeeping lives in plain fields on the server. Anything the renderer
 * needs is held in synced entity data, mostly as start stamps measured on the AGE counter: attack
 * countdown, wounds, guard pose, rush and dash. tick() runs an ordered server pipeline, while
 * three custom goals steer movement toward Blue entities, the owner or the target. bind or
 * bindShadow must be called so owner() resolves; without an owner none of the three custom goals
 * can start and tick() stops right after the attack countdown.
 */
package com.valmetra.entity;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.Knockout;
import com.valmetra.ability.MahoragaAdaptation;
import com.valmetra.ability.MahoragaRecoveryRules;
import com.valmetra.ability.WheelMemory;
import com.valmetra.domain.DomainBarriers;
import com.valmetra.domain.DomainClash;
import com.valmetra.domain.DomainManager;
import com.valmetra.megumi.ShadowMahoraga;
import com.valmetra.sound.ModSounds;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Most timers here are absolute tickCount deadlines ("ready" fields), while visual stamps are
 * summonAge values, because summonAge is synced and tickCount is not.
 */
public final class MahoragaEntity extends PathfinderMob {
    /**
     * Network id of the owning player, -1 until bound; it is kept for client lookups, and the
     * server side uses ownerUuid instead.
     */
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.INT);
    /**
     * Summon age, incremented once per server tick; every synced stamp below is an AGE value so
     * clients can derive elapsed time from it.
     */
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.INT);
    /**
     * AGE at which vanishing began, or -1 while the mob is not vanishing.
     */
    private static final EntityDataAccessor<Integer> VANISH = SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.INT);
    /**
     * Attack countdown from 14 down to 0; the hit resolves when it reaches 8, and 0 means idle.
     */
    private static final EntityDataAccessor<Integer> ATTACK = SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TURNS = SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> GUARD_POSE = SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ADAPT_START = SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.INT);
    /**
     * AGE when the last air dash launched.
     */
    private static final EntityDataAccessor<Integer> AIR_DASH = SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.INT);
    /**
     * AGE when the current rush began, or -1 when no rush is running.
     */
    private static final EntityDataAccessor<Integer> RUSH = SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.INT);
    /**
     * Signed kick stamp: (age + 1) for leg 3, its negation for leg 2, 0 for none; the +1 keeps a
     * kick at age 0 from reading as "none".
     */
    private static final EntityDataAccessor<Integer> RUSH_KICK = SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DAMAGE_START = SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.INT);
    /**
     * Five wound slots holding the AGE each part was severed, or -1; lastVisualLimb only scans the
     * first four.
     */
    private static final List<EntityDataAccessor<Integer>> WOUNDS = List.of(
            SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.INT),
            SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.INT),
            SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.INT),
            SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.INT),
            SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.INT));
    /**
     * Which arm swings; beginAttack, beginBlueAttack and domain breaking each flip nextLeft after
     * copying it here.
     */
    private static final EntityDataAccessor<Boolean> LEFT = SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.BOOLEAN);
    private UUID ownerUuid;
    private String wheelId = "";
    /**
     * wheelSynced suppresses the click sound on the first turn sync; shadowSummon lowers
     * regeneration to 80%.
     */
    private boolean wheelSynced, shadowSummon;
    /**
     * Tick deadlines for queued wheel click sounds, at most 8 pending.
     */
    private final ArrayDeque<Integer> wheelClicks = new ArrayDeque<>();
    /**
     * pending is the melee victim captured at swing start and struck at the impact tick; rushLeg
     * is 2 or 3 for a planned kick, else -1.
     */
    private LivingEntity pending; private int attackReady, jumpReady, airDashReady, rushReady; private boolean nextLeft; private LivingEntity rushTarget; private Vec3 rushOrigin, rushDirection; private int rushLeg = -1;
    /**
     * A rush lasts at most 14 ticks and aims for 14 × 0.55 = 7.7 blocks of travel.
     */
    private static final int RUSH_TICKS = 14; public static final int RUSH_COOLDOWN = 240; public static final float RUSH_KICK_CHANCE = 0.3F;
    /**
     * blueTarget is the Blue chosen by the breaking goal; pendingBlue is the one struck at the
     * impact tick of a swing.
     */
    private BlueEntity blueTarget, pendingBlue;
    /**
     * Client-side swing animation counter: reset to 0 when a new attack is seen, it climbs by 1
     * per tick back to the idle value of 14.
     */
    private float previousAttackVisual = 14, attackVisual = 14; private int lastAttackReport;
    /**
     * guardHits counts blocked hits, up to 3, which break the guard; ownerAttackStamp remembers
     * the owner's last-hurt-mob timestamp so each owner attack is handled once.
     */
    private int guardHits, guardReady, guardUntil, nextGuard, catchUpReady, ownerAttackStamp = -1;
    private boolean guarding;
    private int previousGuardPose;
    /**
     * Non-null while standing at a void domain's wall; combat retargeting and guard raising pause
     * during that time.
     */
    private UnlimitedVoidEntity breakingDomain;
    public static final int AIR_DASH_COOLDOWN = 160;
    public static final double AIR_DASH_HEIGHT = 6.0;

    public boolean shadowSummon() { return shadowSummon; }
    /**
     * The timestamp is captured at binding so an attack the owner made before summoning is not
     * read as a fresh command by selectOwnerTarget.
     */
    public void bindShadow(ServerPlayer p) { shadowSummon = true; ownerUuid = p.getUUID(); entityData.set(OWNER, p.getId());
        wheelId = WheelMemory.id(ShadowMahoraga.wheel(p)); ownerAttackStamp = p.getLastHurtMobTimestamp(); ShadowMahoraga.apply(p, this, true); syncWheel(); }
    /**
     * Persistence keeps the companion from despawning naturally; removal goes through vanish() and
     * discard().
     */
    public MahoragaEntity(EntityType<? extends MahoragaEntity> type, Level level) { super(type, level); setPersistenceRequired(); }
    public static AttributeSupplier.Builder createAttributes() { return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 85.56000518798828
            ).add(Attributes.ATTACK_DAMAGE, 17.25).add(Attributes.MOVEMENT_SPEED,
            0.2359500229358673).add(Attributes.ARMOR, 0.0).add(Attributes.ARMOR_TOUGHNESS, 0.0).add(Attributes.FOLLOW_RANGE, 32.0).add(Attributes.JUMP_STRENGTH, 0.908104561574).add(Attributes.STEP_HEIGHT, 1.05
            ); }

    /**
     * The stamps default to -1000, so derived ages start near 1000 plus the summon age and read as
     * long finished; for example, airDashing() is false because airDashAge(0) is already at least
     * 1000, far past 24.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder b) { super.defineSynchedData(b); b.define(OWNER, -1); b.define(AGE, 0); b.define(VANISH, -1); b.define(ATTACK, 0); b.define(TURNS, 0); b.define(GUARD_POSE, 0); b.define(LEFT, false); b.define(ADAPT_START, -1000); b.define(DAMAGE_START, -1000); b.define(AIR_DASH, -1000); b.define(RUSH, -1); b.define(RUSH_KICK, 0); for (EntityDataAccessor<Integer> part : WOUNDS) b.define(part, -1); }
    public void bind(ServerPlayer player) { ownerUuid = player.getUUID(); entityData.set(OWNER, player.getId());
        // The wheel id comes from whatever the owner wears in the head slot at bind time.
        wheelId = WheelMemory.id(player.getItemBySlot(EquipmentSlot.HEAD)); ownerAttackStamp = player.getLastHurtMobTimestamp(); syncWheel(); }
    /**
     * Resolves the owner through the server player list by UUID; it is null on the client, before
     * binding, or while that player is not online.
     */
    public ServerPlayer owner() { return level() instanceof ServerLevel level && ownerUuid != null ? level.getServer().getPlayerList().getPlayer(ownerUuid) : null; }
    public UUID ownerUuid() { return ownerUuid; } public String wheelId() { return wheelId; } public int ownerId() { return entityData.get(OWNER); }
    /**
     * The first 54 ticks after spawning are the emergence phase, during which tick() freezes the
     * mob and skips all AI.
     */
    public int summonAge() { return entityData.get(AGE); } public boolean emerging() { return summonAge() < 54 && !vanishing(); }
    public boolean vanishing() { return entityData.get(VANISH) >= 0; }
    /**
     * Fades over 36 ticks; for example, vanishing at age 100 and sampled at age 118 gives 18/36 =
     * 0.5.
     */
    public float vanishProgress(float pt) { return vanishing() ? Math.clamp((summonAge() + pt - entityData.get(VANISH)) / 36F, 0, 1) : 0; }
    /**
     * Interpolates the client counter, so it is 0 at swing start and 1 once the counter is back at
     * 14.
     */
    public float visualAttackProgress(float partial) { return Math.clamp((previousAttackVisual + (attackVisual - previousAttackVisual) * partial) / 14F, 0, 1); }
    public boolean visuallyAttacking() { return previousAttackVisual < 14; }
    /**
     * The server only ever counts ATTACK down, so a rise, or any positive value after idle, can
     * only mean a new swing; that is what restarts the local animation.
     */
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) { super.onSyncedDataUpdated(key); if (level().isClientSide() && key.equals(ATTACK)) {
        int value = entityData.get(ATTACK); if (value > 0 && (lastAttackReport == 0 || value > lastAttackReport)) attackVisual = previousAttackVisual = 0; lastAttackReport = value; } }
    public float airDashAge(float pt) { return summonAge() + pt - entityData.get(AIR_DASH); }
    public boolean airDashing() { return airDashAge(0) >= 0 && airDashAge(0) < 24 && !onGround(); }
    /**
     * Only fires at an airborne enemy between 1.1 and 6 blocks above and within 16 blocks in line
     * of sight, and only once its cooldown has passed.
     */
    private boolean tryAirDash(LivingEntity target) { double dy = target == null ? 0 : target.getY() - getY();
        if (!enemy(target) || target.onGround() || dy < 1.1 || dy > AIR_DASH_HEIGHT || tickCount < airDashReady || emerging() || vanishing()
            || guarding() || Knockout.active(this) || DomainManager.stunned(this) || distanceToSqr(target) > 16 * 16
            || !getSensing().hasLineOfSight(target)) return false;
        // The jump timer shares the AIR_DASH_COOLDOWN lock, so a ground jump cannot fire right after a
        // dash.
        airDashReady = tickCount + AIR_DASH_COOLDOWN; jumpReady = airDashReady; entityData.set(AIR_DASH, summonAge()); getNavigation().stop();
        // bisect the launch speed whose simulated apex reaches the dash height
        double lo = 0, hi = 2;
        // Bisects the launch speed over [0, 2] for 30 rounds, leaving an interval under about 2e-9
        // wide; lo ends as the fastest speed whose simulated apex does not pass AIR_DASH_HEIGHT.
        for (int k = 0; k < 30; k++) { double mid = (lo + hi) / 2, y = 0, apex = 0, v = mid;
            // Mirrors per-tick entity physics: position advances by velocity, then 0.08 gravity is
            // subtracted and 2% drag applied, until the rise stops or 100 steps pass.
            for (int i = 0; i < 100 && v > 0; i++) { y += v; apex = Math.max(apex, y); v = (v - 0.08) * 0.98; }
            if (apex > AIR_DASH_HEIGHT) hi = mid; else lo = mid; }
        Vec3 direction = target.position().subtract(position()).multiply(1, 0, 1).normalize();
        // Horizontal push of 0.72 toward the target plus the solved vertical speed; hurtMarked
        // flags the velocity change so it is sent to clients.
        setDeltaMovement(direction.scale(0.72).add(0, lo, 0)); hurtMarked = true;
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.7F, 0.72F);
        ((ServerLevel) level()).sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.15, getZ(), 7, 0.4, 0.08, 0.4, 0.04); return true; }
    /**
     * Returns 1000 while no rush is active so every "rushAge < n" check reads as finished.
     */
    public float rushAge(float pt) { int started = entityData.get(RUSH); return started < 0 ? 1000 : summonAge() + pt - started; }
    /**
     * Undoes the signed encoding: a stamp of -41 means a left kick at age 40.
     */
    public float rushKickAge(float pt) { int stamp = entityData.get(RUSH_KICK); return stamp == 0 ? 1000 : summonAge() + pt - (Math.abs(stamp) - 1); }
    public boolean leftRushKick() { return entityData.get(RUSH_KICK) < 0; }
    /**
     * Requires a grounded, idle mob and a target 3.5 to 10 blocks away (12.25 and 100 are squared
     * distances) that is no more than 1.3 blocks higher, with no domain barrier on the straight
     * path.
     */
    public boolean tryRush(LivingEntity target, float kickRoll) { if (!enemy(target) || emerging() || vanishing() || guarding()
        || attackTicks() > 0 || tickCount < rushReady || Knockout.active(this) || DomainManager.stunned(this) || airDashing()
        || rushTarget != null || !onGround() || !getSensing().hasLineOfSight(target) || distanceToSqr(target) < 12.25 || distanceToSqr(target) > 100 || target.getY() - getY() > 1.3 || !rushPath(target)) return false;
        // A horizontal gap under one block gives no usable direction, so the rush is refused.
        Vec3 horizontal = target.position().subtract(position()).multiply(1, 0, 1); if (horizontal.lengthSqr() < 1) return false; rushTarget = target; rushOrigin = position();
        // Raising jumpReady to at least the rush length stops the ground-jump logic in tick() from
        // overriding the dash.
        rushDirection = horizontal.normalize(); rushReady = tickCount + RUSH_COOLDOWN; jumpReady = Math.max(jumpReady, tickCount + RUSH_TICKS); entityData.set(RUSH, summonAge());
        entityData.set(RUSH_KICK, 0); rushLeg = -1;
        // A negative roll never kicks; a roll under 0.3 plans a kick with leg 3, falling back to
        // leg 2, and a leg is only used if its recovery growth is past 0.9.
        if (kickRoll >= 0 && kickRoll < RUSH_KICK_CHANCE) {
            boolean right = MahoragaRecoveryRules.growth(woundAge(3, 0)) > 0.9F;
            boolean left = MahoragaRecoveryRules.growth(woundAge(2, 0)) > 0.9F;
            rushLeg = right ? 3 : left ? 2 : -1;
        } getNavigation().stop();
        // An initial hop of 0.82 horizontal and 0.31 upward; tickRush then sets the horizontal
        // speed each tick.
        getLookControl().setLookAt(target, 40, 40); setDeltaMovement(rushDirection.scale(0.82).add(0, 0.31, 0)); hurtMarked = true;
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.78F, 0.67F); return true; }
    /**
     * The path counts as open only if DomainBarriers.clip returns it unshortened, within 1e-6
     * squared.
     */
    private boolean rushPath(LivingEntity target) { Vec3 path = target.position().subtract(position());
        return DomainBarriers.clip(this, path).distanceToSqr(path) < 1.0E-6; }
    /**
     * Braking keeps 24% of the horizontal speed and leaves vertical speed alone.
     */
    private void stopRush(boolean brake) { rushTarget = null; rushLeg = -1; entityData.set(RUSH, -1);
        if (brake) { Vec3 v = getDeltaMovement(); setDeltaMovement(v.x * 0.24, v.y, v.z * 0.24); hurtMarked = true; } }
    /**
     * Returns true while the rush owns this tick's movement; a false return lets tick() carry on
     * with normal targeting.
     */
    private boolean tickRush() { LivingEntity target = rushTarget; if (target == null) return false;
        // The rush is dropped if the target stops being an enemy, is no longer the current target,
        // the path becomes blocked, or 14 ticks pass.
        if (!enemy(target) || getTarget() != target || Knockout.active(this) || guarding() || DomainManager.stunned(this)
            || !rushPath(target) || rushAge(0) >= RUSH_TICKS) { stopRush(true); return false; } getNavigation().stop();
        // Progress is measured as distance along the fixed rush direction from the start point, so
        // sideways drift does not count.
        getLookControl().setLookAt(target, 40, 40); double traveled = position().subtract(rushOrigin).dot(rushDirection), goal = RUSH_TICKS * 0.55;
        double remaining = goal - traveled;
        if (remaining <= 0.03) { stopRush(true); return false; }
        // The step eases off near the goal: 7.7 blocks left gives 0.875, 0.8 left gives 0.4 +
        // 0.2375 = 0.6375, and 0.3 left is clamped to the 0.3 remaining.
        Vec3 step = rushDirection.scale(Math.min(remaining, 0.4 + 0.475 * Math.min(1, remaining / 1.6)));
        // The deflated box lets the mob step flush against walls without a false collision.
        boolean canStep = level().noCollision(this, getBoundingBox().move(step).deflate(0.02)); AABB victim = target.getBoundingBox();
        // Sweeps from the current box to the next one, padded by 0.12, so a fast step cannot pass
        // through the victim between ticks.
        AABB swept = getBoundingBox().minmax(getBoundingBox().move(canStep ? step : Vec3.ZERO)).inflate(0.12);
        // Contact always ends the rush; a kick only lands if the mob is airborne and the planned
        // leg is recovered past 0.9.
        if (swept.intersects(victim) && getSensing().hasLineOfSight(target)) {
            if (!onGround() && rushLeg >= 0 && MahoragaRecoveryRules.growth(woundAge(rushLeg, 0)) > 0.9F) {
                entityData.set(RUSH_KICK, (summonAge() + 1) * (rushLeg == 2 ? -1 : 1));
                // The kick shares the 16-tick melee cooldown.
                attackReady = tickCount + 16; doHurtTarget((ServerLevel) level(), target); Vec3 hit = victim.getCenter();
                ((ServerLevel) level()).sendParticles(ParticleTypes.CRIT, hit.x, hit.y, hit.z, 11, 0.19, 0.27, 0.19, 0.12);
                playSound(SoundEvents.PLAYER_ATTACK_STRONG, 0.82F, 0.74F); }
            stopRush(true); return false; }
        // A blocked step ends the rush; otherwise horizontal velocity is replaced by the step
        // while gravity keeps acting on y.
        if (!canStep) { stopRush(true); return false; } Vec3 motion = getDeltaMovement(); setDeltaMovement(step.x, motion.y, step.z);
        hurtMarked = true; if (tickCount % 2 == 0) ((ServerLevel) level()).sendParticles(ParticleTypes.CLOUD, getX() - rushDirection.x * 0.56, getY() + 0.27,
            getZ() - rushDirection.z * 0.56, 4, 0.26, 0.11, 0.26, 0.025); return true; }
    public int attackTicks() { return entityData.get(ATTACK); } public boolean leftAttack() { return entityData.get(LEFT); }
    public int wheelTurns() { return entityData.get(TURNS); }
    public int woundStart(int part) { return entityData.get(WOUNDS.get(part)); }
    /**
     * Returns -1 for a part never severed, otherwise ticks since the cut.
     */
    public float woundAge(int part, float pt) { int start = woundStart(part); return start < 0 ? -1 : summonAge() + pt - start; }
    /**
     * Any cut younger than 88 ticks counts as still recovering.
     */
    public boolean recoveringVisualPart() { for (int part = 0; part < WOUNDS.size(); part++) {
        float age = woundAge(part, 0); if (age >= 0 && age < 88) return true; } return false; }
    /**
     * Picks the most recently cut of the first four parts; on equal stamps the strict comparison
     * keeps the lower index, and -1 means none.
     */
    public int lastVisualLimb() { int last = -1, start = -1; for (int part = 0; part < 4; part++) if (woundStart(part) > start) { start = woundStart(part); last = part; } return last; }
    /**
     * Server-only, and only one part can be mid-recovery at a time, so a cut during another part's
     * 88 ticks is refused.
     */
    public boolean severVisualPart(int part) {
        if (level().isClientSide() || !isAlive() || emerging() || vanishing() || part < 0 || part >= WOUNDS.size()) return false;
        if (recoveringVisualPart()) return false;
        entityData.set(WOUNDS.get(part), summonAge()); return true; }
    public void markVisualDamage() { entityData.set(DAMAGE_START, summonAge()); }
    public float visualDamageAge(float pt) { return summonAge() + pt - entityData.get(DAMAGE_START); }
    public void adaptationFlash() { entityData.set(ADAPT_START, summonAge()); }
    public float adaptationGlow(float pt) { return MahoragaRecoveryRules.flame(summonAge() + pt - entityData.get(ADAPT_START)); }
    public float adaptationAge(float pt) { return summonAge() + pt - entityData.get(ADAPT_START); }
    /**
     * Only a rise in turn count after the first sync queues a click, played 8 ticks later.
     */
    public void syncWheel() { ServerPlayer p = owner(); if (p != null) { int turns = WheelMemory.turns(MahoragaAdaptation.wheel(this));
        if (wheelSynced && turns > entityData.get(TURNS) && wheelClicks.size() < 8) wheelClicks.add(tickCount + 8);
        entityData.set(TURNS, turns); wheelSynced = true; } }

    /**
     * Calling it again is a no-op; AI is disabled here and tick() discards the mob once the
     * 36-tick fade completes.
     */
    public void vanish() { if (vanishing()) return; entityData.set(VANISH, summonAge()); blueTarget = null;
        pendingBlue = null; setTarget(null); setNoAi(true); getNavigation().stop(); setDeltaMovement(Vec3.ZERO); }

    @Override protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Blue-breaking goal; it runs alongside FloatGoal at the top priority and claims movement
        // and look, so it wins over following or fighting.
        goalSelector.addGoal(0, new Goal() {
            { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
            // Only scans while the owner is within 28 blocks; picks the nearest breakable Blue
            // within a box grown by 12 blocks.
            @Override public boolean canUse() { if (!canBreakBlue() || owner() == null || distanceToSqr(owner()) > 28 * 28) return false;
                blueTarget = level().getEntitiesOfClass(BlueEntity.class, getBoundingBox().inflate(12), MahoragaEntity.this::breakableBlue)
                        .stream().min(Comparator.comparingDouble(MahoragaEntity.this::distanceToSqr)).orElse(null);
                return blueTarget != null; }
            // Gives up when the Blue drifts past 16 blocks (256 squared) or the owner goes beyond
            // 28.
            @Override public boolean canContinueToUse() { return canBreakBlue() && breakableBlue(blueTarget)
                    && distanceToSqr(blueTarget) < 256 && owner() != null && distanceToSqr(owner()) <= 28 * 28; }
            @Override public boolean requiresUpdateEveryTick() { return true; }
            @Override public void tick() { if (blueTarget == null) return; Vec3 point = blueTarget.getCenter();
                getLookControl().setLookAt(point.x, point.y, point.z, 40, 40); if (blueAttackReach(blueTarget) && getSensing().hasLineOfSight(blueTarget)) {
                    getNavigation().stop(); beginBlueAttack(blueTarget); } else pursue(blueTarget.position(), 2.1); }
            @Override public void stop() { blueTarget = null; getNavigation().stop(); }
        });
        goalSelector.addGoal(1, new Goal() {
            { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
            // Starts when the owner is over 28 blocks away, or over 3 blocks away with no enemy
            // near the owner; it keeps following until within 2.5 blocks (6.25 squared), which
            // gives the distance a hysteresis.
            @Override public boolean canUse() { ServerPlayer p = owner(); return p != null && !emerging() && !vanishing()
                    && breakingDomain == null && (distanceToSqr(p) > 28 * 28 || (!nearbyEnemy(getTarget(), p) && distanceToSqr(p) > 9)); }
            @Override public boolean canContinueToUse() { ServerPlayer p = owner(); return p != null && !emerging()
                    && !vanishing() && breakingDomain == null && !nearbyEnemy(getTarget(), p) && distanceToSqr(p) > 6.25; }
            // Following drops the target and any swing in progress so the mob does not keep
            // fighting while it trails behind.
            @Override public void start() { setTarget(null); pending = null; entityData.set(ATTACK, 0); guarding = false; }
            @Override public void tick() { ServerPlayer p = owner(); if (p == null) return;
                // Beyond 24 blocks walking is not trusted to keep up, so catchUp may teleport the
                // mob, at most once per 20 ticks.
                getNavigation().moveTo(p, 1.6); getLookControl().setLookAt(p, 30, 30); if (distanceToSqr(p) > 24 * 24) catchUp(p); }
            @Override public void stop() { getNavigation().stop(); }
        });
        goalSelector.addGoal(2, new Goal() {
            { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
            // Combat goal, active only while the current target counts as an enemy within 24
            // blocks of the owner.
            @Override public boolean canUse() { return !emerging() && !vanishing() && breakingDomain == null && nearbyEnemy(getTarget(), owner()); }
            @Override public boolean canContinueToUse() { return canUse(); }
            @Override public boolean requiresUpdateEveryTick() { return true; }
            @Override public void tick() {
                LivingEntity target = getTarget(); if (target == null || guarding() || DomainManager.stunned(MahoragaEntity.this)) return;
                getLookControl().setLookAt(target, 40, 40);
                // During a rush, tick() drives the motion, so pathing is halted to avoid fighting
                // it.
                if (rushTarget != null) { getNavigation().stop(); return; }
                if (attackReach(target) && getSensing().hasLineOfSight(target)) { getNavigation().stop();
                    // Pursuit is skipped mid-dash because tick() steers the dash velocity
                    // directly.
                    beginAttack(target); } else if (!airDashing()) pursue(target.position(), 2.1);
            }
            @Override public void stop() { getNavigation().stop(); }
        });
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    /**
     * Excludes the owner, creative players, players the owner cannot harm, the owner's tamed
     * animals, and Rika or Mahoraga entities sharing this owner UUID, which covers two Mahoragas
     * that both have a null owner.
     */
    public boolean enemy(LivingEntity e) { ServerPlayer owner = owner();
        return e != null && e.isAlive() && e != this && e != owner && !e.isSpectator() && !isAlliedTo(e)
                && (!(e instanceof Player p) || (!p.isCreative() && (owner == null || owner.canHarmPlayer(p))))
                && (!(e instanceof TamableAnimal t) || owner == null || !t.isOwnedBy(owner))
                && (!(e instanceof RikaEntity r) || !Objects.equals(r.ownerUuid(), ownerUuid))
                && (!(e instanceof MahoragaEntity m) || !Objects.equals(m.ownerUuid(), ownerUuid)); }
    /**
     * Against a player with Infinity, reach extends to 1.47 blocks, or 2.5 if amplified, plus half
     * this mob's width plus 0.6, measured between positions.
     */
    private boolean attackReach(LivingEntity target) { return isWithinMeleeAttackRange(target)
        || (target instanceof Player player && (AbilityManager.hasInfinity(player)
        && distanceToSqr(target) <= Math.pow((AbilityManager.hasAmplifiedInfinity(player) ? 2.5 : 1.47) + getBbWidth() * 0.5 + 0.6, 2))); }
    private boolean canBreakBlue() { return isAlive() && !emerging() && !vanishing() && !guarding() && !Knockout.active(this)
        && breakingDomain == null && !DomainManager.stunned(this) && MahoragaAdaptation.fullBluePull(this); }
    /**
     * Only plain Blue or amplified Blue entities that are neither casting nor collapsing, and
     * whose owning player is an enemy, can be broken.
     */
    private boolean breakableBlue(BlueEntity blue) { return blue != null && blue.level() == level() && !blue.isRemoved() && !blue.isCollapsing() && !blue.isCasting()
            && (blue.getClass() == BlueEntity.class || blue instanceof AmplifiedBlueEntity) && enemy(blue.getOwnerPlayer()); }
    /**
     * Center-to-center reach of both half-widths plus 1.1 blocks.
     */
    private boolean blueAttackReach(BlueEntity blue) { return getBoundingBox().getCenter().distanceToSqr(blue.getCenter())
        <= Math.pow(getBbWidth() * 0.5 + blue.getBbWidth() * 0.5 + 1.1, 2); }
    /**
     * Uses the same 14-tick swing and 16-tick cooldown as melee, but stores the Blue instead of a
     * living victim.
     */
    public boolean beginBlueAttack(BlueEntity blue) { if (!canBreakBlue() || !breakableBlue(blue) || attackTicks() > 0
        || tickCount < attackReady || !blueAttackReach(blue) || !getSensing().hasLineOfSight(blue)) return false;
        attackReady = tickCount + 16; entityData.set(LEFT, nextLeft); nextLeft = !nextLeft; entityData.set(ATTACK, 14);
        pending = null; pendingBlue = blue; playSound(SoundEvents.PLAYER_ATTACK_STRONG, 0.7F, 0.65F); return true; }
    /**
     * Conditions are checked again at impact because the Blue may have moved or started collapsing
     * during the 6 ticks since the swing began.
     */
    private void hitBlue() { if (!canBreakBlue() || !breakableBlue(pendingBlue) || !blueAttackReach(pendingBlue)
        || !getSensing().hasLineOfSight(pendingBlue)) return; Vec3 point = pendingBlue.getCenter(); pendingBlue.beginCollapse();
        level().playSound(null, point.x, point.y, point.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.9F, 0.8F);
        ((ServerLevel) level()).sendParticles(ParticleTypes.CRIT, point.x, point.y, point.z, 16, 0.35, 0.35, 0.35, 0.14);
        ((ServerLevel) level()).sendParticles(ParticleTypes.END_ROD, point.x, point.y, point.z, 10, 0.3, 0.3, 0.3, 0.06); }
    /**
     * On success the 14-tick countdown starts; the hit lands 6 ticks later when tick() sees 8
     * remaining.
     */
    public boolean beginAttack(LivingEntity target) { if (emerging() || vanishing() || guarding() || DomainManager.stunned(this)
        || !enemy(target) || attackTicks() > 0 || tickCount < attackReady || !attackReach(target)
        || !getSensing().hasLineOfSight(target)) return false; attackReady = tickCount + 16; entityData.set(LEFT, nextLeft); nextLeft = !nextLeft;
        entityData.set(ATTACK, 14); pending = target; pendingBlue = null; playSound(SoundEvents.PLAYER_ATTACK_STRONG, 0.7F, 0.65F); return true; }

    /**
     * Zero means unscheduled; the first check schedules a slash 700 to 1000 ticks later.
     */
    private int adaptedSlashReady;
    private void tickAdaptedSlash() {
        if (adaptedSlashReady == 0) adaptedSlashReady = tickCount + 700
                + random.nextInt(301);
        // Fires only at a targeted player with Gojo power, within 24 blocks and in sight, once
        // Infinity is fully adapted.
        if (tickCount < adaptedSlashReady
                || guarding() || attackTicks() > 0 || breakingDomain != null || Knockout.active(this)
                || DomainManager.stunned(this) || !MahoragaAdaptation.fullInfinity(this)
                || !(getTarget() instanceof ServerPlayer gojo) || !AbilityManager.hasGojoPower(gojo)
                || !enemy(gojo) || gojo.isCreative()
                || distanceToSqr(gojo) > 24 * 24
                || !getSensing().hasLineOfSight(gojo)) return;
        // The timer restarts as soon as every condition passes, even if spawning the slash fails.
        adaptedSlashReady = tickCount + 700
            + random.nextInt(301);
        SlashEntity slash = new SlashEntity(ModEntities.SLASH.get(), level());
        slash.launchAdapted(this, gojo);
        if (level().addFreshEntity(slash)) { swing(InteractionHand.MAIN_HAND); playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.95F, 0.68F); }
    }

    /**
     * previousGuardPose and previousAttackVisual are copied before this tick's update so the
     * partial-tick interpolation has both endpoints.
     */
    @Override public void tick() { previousGuardPose = entityData.get(GUARD_POSE);
        previousAttackVisual = attackVisual; if (level().isClientSide()) attackVisual = Math.min(14, attackVisual + 1);
        // AGE is only advanced on the server; clients see it through data sync.
        super.tick(); if (level().isClientSide()) return; entityData.set(AGE, summonAge() + 1);
        // All due clicks are dropped together but only one sound plays, so clicks queued for the
        // same tick merge.
        if (!wheelClicks.isEmpty() && tickCount >= wheelClicks.peekFirst()) {
            while (!wheelClicks.isEmpty() && tickCount >= wheelClicks.peekFirst()) wheelClicks.removeFirst();
            if (isAlive() && !vanishing()) level().playSound(null, getX(), getY() + getBbHeight() + 0.3, getZ(), ModSounds.MAHORAGA_WHEEL_CLICK.get(), SoundSource.NEUTRAL, 0.85F, 1);
        }
        // A vanishing mob does nothing else and is discarded once the fade reaches 1.
        if (vanishing()) { if (rushTarget != null) stopRush(false); if (vanishProgress(0) >= 1) discard(); return; }
        // A dying mob clears its swing, guard and Blue targets so none resolve during the death
        // animation.
        if (!isAlive()) { if (rushTarget != null) stopRush(false); pending = null; blueTarget = null; pendingBlue = null; entityData.set(ATTACK, 0);
            guarding = false; entityData.set(GUARD_POSE, 0); return; }
        // During emergence the mob is frozen with AI off and puffs smoke every 5 ticks.
        if (emerging()) { setNoAi(true); setDeltaMovement(Vec3.ZERO);
            if (summonAge() % 5 == 0) ((ServerLevel) level()).sendParticles(ParticleTypes.SMOKE, getX(), getY() + 0.2, getZ(), 12, 0.8, 0.1, 0.8, 0.015); return; }
        // AI is switched back on once emergence ends; knockout cancels any pending swing or guard.
        if (isNoAi()) setNoAi(false); if (Knockout.active(this)) { pending = null; pendingBlue = null; entityData.set(ATTACK, 0); guarding = false; }
        tickVoidBreaking(); tickAdaptedSlash(); tickGuard();
        // Regenerates about 0.244 health per tick, or 0.195 for a shadow summon.
        if (isAlive() && getHealth() < getMaxHealth()) heal(0.244139F * (shadowSummon ? 0.8F : 1.0F));
        if (attackTicks() > 0) { int left = attackTicks() - 1; entityData.set(ATTACK, left);
            // The impact tick is 6 ticks into the 14-tick swing; the melee victim is checked again
            // for enemy status, reach and sight first.
            if (left == 8) {
                if (pendingBlue != null) hitBlue();
                else if (pending != null && enemy(pending) && attackReach(pending) && getSensing().hasLineOfSight(pending)) doHurtTarget((ServerLevel) level(), pending);
            }
            if (left == 0) { pending = null; pendingBlue = null; } }
        ServerPlayer owner = owner(); if (owner == null) return;
        // A Blue target takes priority over all targeting and movement below, and any rush in
        // progress is cancelled.
        if (blueTarget != null) { if (rushTarget != null) stopRush(true); return; }
        // Retargeting runs every 4 ticks and pauses while breaking a domain.
        if (tickCount % 4 == 0 && breakingDomain == null) selectOwnerTarget(owner); LivingEntity target = getTarget();
        if (tickRush()) return;
        // Every 10 ticks there is a 1-in-5 roll; a rush is tried first and the air dash only if
        // the rush is refused.
        if (target != null && tickCount % 10 == 0 && random.nextInt(5) == 0) {
            if (tryRush(target, random.nextFloat())) return;
            tryAirDash(target); }
        if (airDashing() && enemy(target)) { getNavigation().stop();
            Vec3 delta = target.position().subtract(position()).multiply(1, 0, 1);
            // The desired speed is 0.18 per block of gap, capped at 0.75, so 2 blocks gives 0.36;
            // it drops to 0.05 mid-swing so the mob hangs near the target.
            Vec3 desired = delta.normalize().scale(attackTicks() > 0 ? 0.05 : Math.min(0.75, delta.length() * 0.18));
            // Blends 30% of the way toward the desired horizontal velocity each tick, keeping
            // vertical speed from the launch.
            Vec3 v = getDeltaMovement(); setDeltaMovement(v.x + (desired.x - v.x) * 0.3, v.y, v.z + (desired.z - v.z) * 0.3);
            if (attackReach(target)) beginAttack(target); }
        // A manual hop when the target is more than 1.1 blocks higher or the mob is pressed
        // against a wall, with a 40-tick cooldown; the vertical speed matches the JUMP_STRENGTH
        // attribute.
        if (target != null && onGround() && tickCount >= jumpReady
            && (target.getY() - getY() > 1.1 || horizontalCollision)) { Vec3 direction = target.position().subtract(position()).multiply(1, 0, 1).normalize();
            setDeltaMovement(direction.scale(0.28).add(0, 0.908104561574, 0)); jumpReady = tickCount + 40; }
    }

    /**
     * Requires the same level and a distance from the owner, not from this mob, of at most 24
     * blocks.
     */
    private boolean nearbyEnemy(LivingEntity e, ServerPlayer owner) { return owner != null && enemy(e) && e.level() == level() && owner.distanceToSqr(e) <= 24 * 24; }
    /**
     * Re-commanding the same target is a no-op, so an ongoing swing is not cancelled.
     */
    private void commandTarget(LivingEntity target) { if (getTarget() == target) return; setTarget(target); pending = null; entityData.set(ATTACK, 0); guarding = false; }
    /**
     * Updating the stamp keeps selectOwnerTarget from treating the same owner attack as a new
     * command.
     */
    public void defendOwner(LivingEntity attacker) { ServerPlayer p = owner(); if (!nearbyEnemy(attacker, p) || getTarget() == attacker) return;
        ownerAttackStamp = p.getLastHurtMobTimestamp(); commandTarget(attacker); }
    /**
     * Priority order: clear if the owner is over 28 blocks away; a newly hurt mob from the owner;
     * keep a valid current target; the wheel's remembered threat; the owner's last victim if hit
     * within 200 of the owner's ticks; the owner's attacker; this mob's attacker; and finally the
     * nearest Monster within 8 blocks of the owner.
     */
    private void selectOwnerTarget(ServerPlayer owner) {
        if (distanceToSqr(owner) > 28 * 28) { commandTarget(null); return; }
        LivingEntity commanded = owner.getLastHurtMob(); int stamp = owner.getLastHurtMobTimestamp();
        // Only a changed timestamp counts as a fresh command, and it overrides the current target.
        if (stamp != ownerAttackStamp) { ownerAttackStamp = stamp;
            if (nearbyEnemy(commanded, owner)) { commandTarget(commanded); return; } }
        LivingEntity target = getTarget(); if (nearbyEnemy(target, owner)) return; target = null;
        UUID remembered = WheelMemory.threat(MahoragaAdaptation.wheel(this), owner.getUUID());
        if (remembered != null && ((ServerLevel) level()).getEntity(remembered) instanceof LivingEntity threat && nearbyEnemy(threat, owner)) target = threat;
        if (target == null && owner.tickCount - stamp < 200 && nearbyEnemy(commanded, owner)) target = commanded;
        if (target == null && nearbyEnemy(owner.getLastHurtByMob(), owner)) target = owner.getLastHurtByMob();
        if (target == null && nearbyEnemy(getLastHurtByMob(), owner)) target = getLastHurtByMob();
        if (target == null) target = level().getEntitiesOfClass(Monster.class, owner.getBoundingBox().inflate(8), e -> nearbyEnemy(e, owner))
            .stream().min(Comparator.comparingDouble(owner::distanceToSqr)).orElse(null);
        commandTarget(target);
    }
    /**
     * Repaths every 8 ticks or when navigation has finished; if it is still done, for example
     * because no path was found, the move control is pointed at the goal directly, but only where
     * DomainBarriers allows it.
     */
    private void pursue(Vec3 point, double speed) {
        if (tickCount % 8 == 0 || getNavigation().isDone()) getNavigation().moveTo(point.x, point.y, point.z, speed);
        if (getNavigation().isDone() && DomainBarriers.supportsCompanion(level(), position(), getBbWidth())) getMoveControl().setWantedPosition(point.x, point.y, point.z, speed);
    }

    /**
     * Takes the first fully open void domain in the list that is not neutralized, not owned by
     * this owner, and contains the mob's center.
     */
    private void tickVoidBreaking() { UnlimitedVoidEntity domain = null;
        if (MahoragaAdaptation.fullVoid(this) && !Knockout.active(this)) for (UnlimitedVoidEntity candidate : DomainManager.domains())
            if (candidate.voidType() && candidate.level() == level() && candidate.fullyOpen() && !candidate.isRemoved()
                && !DomainClash.neutralized(candidate) && !Objects.equals(candidate.ownerUuid(), ownerUuid)
                && candidate.contains(getBoundingBox().getCenter())) { domain = candidate; break; }
        if (domain == null) { breakingDomain = null; return; }
        // Entering a new domain cancels any swing in progress so the wall strikes start cleanly.
        if (breakingDomain != domain) { pending = null; pendingBlue = null; entityData.set(ATTACK, 0); getNavigation().stop(); breakingDomain = domain; }
        guarding = false; setTarget(null); Vec3 radial = position().subtract(domain.position()).multiply(1, 0, 1);
        // Stands just inside the wall, at the domain radius minus the mob's width minus 1.6, along
        // the line from the domain center through the mob; a mob at the exact center uses +z.
        if (radial.lengthSqr() < 0.01) radial = new Vec3(0, 0, 1); Vec3 wall = domain.position().add(radial.normalize().scale(domain.domainRadius()
            - getBbWidth() - 1.6)).add(0, 0.012, 0); getLookControl().setLookAt(wall.x, getEyeY(), wall.z, 40, 40);
        // Beyond 1.5 blocks horizontally from that spot the mob walks there first, and no breaking
        // happens this tick.
        if (position().multiply(1, 0, 1).distanceToSqr(wall.multiply(1, 0, 1)) > 1.5 * 1.5) { pursue(wall, 2.1); return; }
        // Movement is zeroed and yaw set so the mob faces outward along the radial line, using the
        // yaw convention of atan2(-x, z).
        getNavigation().stop(); setZza(0); setXxa(0); setJumping(false); getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0); float facing = (float) Math.toDegrees(Math.atan2(-radial.x, radial.z)); setYRot(facing);
        setYBodyRot(facing); setYHeadRot(facing);
        // The strikes are only visual; they reuse the 16-tick attack cooldown and arm alternation.
        if (attackTicks() == 0 && tickCount >= attackReady) { attackReady = tickCount + 16; entityData.set(LEFT, nextLeft); nextLeft = !nextLeft; entityData.set(ATTACK, 14);
            level().playSound(null, getX(), getEyeY(), getZ(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.8F, 1.1F);
            ((ServerLevel) level()).sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GLASS.defaultBlockState()), wall.x, getEyeY(), wall.z, 14, 0.4, 0.65, 0.4, 0.08);
            ((ServerLevel) level()).sendParticles(ParticleTypes.END_ROD, wall.x, getEyeY(), wall.z, 2, 0.25, 0.4, 0.25, 0.025); }
        // Every tick spent at the wall calls breakBy, whether or not a strike played.
        domain.breakBy(this); }
    /**
     * Tries 12 horizontal offsets 2 to 3 blocks from the owner, each at the same height, one above
     * and one below; it teleports to the first spot with a loaded chunk, inside the world border,
     * with a sturdy floor, no fluid and room for the bounding box.
     */
    private void catchUp(ServerPlayer owner) { if (tickCount < catchUpReady) return; catchUpReady = tickCount + 20;
        for (int dx : new int[]{-3, 3, -2, 2}) for (int dz : new int[]{-3, 3, 0}) for (int dy : new int[]{0, 1, -1}) {
            BlockPos pos = owner.blockPosition().offset(dx, dy, dz); if (!level().hasChunkAt(pos) || !level().getWorldBorder().isWithinBounds(pos) || !level().getBlockState(pos.below()).isFaceSturdy(level(), pos.below(),
                Direction.UP) || !level().getFluidState(pos).isEmpty()) continue; Vec3 point = Vec3.atBottomCenterOf(pos);
            if (!level().noCollision(this, getBoundingBox().move(point.subtract(position())))) continue; setPos(point); setDeltaMovement(Vec3.ZERO);
            getNavigation().stop(); return; } }
    /**
     * The raw flag can stay set while stunned or knocked out; this gives the effective state.
     */
    public boolean guarding() { return guarding && isAlive() && !emerging() && !vanishing() && !DomainManager.stunned(this) && !Knockout.active(this); }
    public int guardHitsLeft() { recoverGuard(); return 3 - guardHits; }
    /**
     * The cooldown only applies once the guard has broken at 3 hits.
     */
    public int guardCooldown() { recoverGuard(); return guardHits < 3 ? 0 : Math.max(0, guardReady - tickCount); }
    /**
     * Pose runs from 0 to 6 in synced data and is mapped to 0 to 1 with partial-tick
     * interpolation.
     */
    public float guardPose(float partial) { return (previousGuardPose + (entityData.get(GUARD_POSE) - previousGuardPose) * partial) / 6F; }
    /**
     * A raised guard lasts 32 ticks, and automatic raising waits 72 ticks.
     */
    public boolean raiseGuard() { if (!isAlive() || emerging() || vanishing() || attackTicks() > 0 || guardCooldown() > 0
        || DomainManager.stunned(this) || Knockout.active(this)) return false; guarding = true; guardUntil = tickCount + 32; nextGuard = tickCount + 72;
        getNavigation().stop(); return true; }
    /**
     * One hit is restored at guardReady and one per 200 ticks after it; with 3 hits, guardReady
     * 1000 and tick 1250, 2 are restored, leaving 1 hit and guardReady 1400.
     */
    private void recoverGuard() { if (guardHits > 0 && tickCount >= guardReady) { int restored = Math.min(guardHits, 1 + (tickCount - guardReady) / 200);
        guardHits -= restored; guardReady = guardHits == 0 ? 0 : guardReady + restored * 200; } }
    /**
     * Auto-raises when hurt within the last 40 ticks with an enemy target within 5 blocks, but not
     * while breaking a domain or rushing.
     */
    private void tickGuard() { recoverGuard(); if (guarding && (!guarding() || tickCount >= guardUntil)) guarding = false;
        if (breakingDomain == null && !guarding && rushTarget == null && tickCount >= nextGuard && getLastHurtByMob() != null
            && tickCount - getLastHurtByMobTimestamp() < 40 && nearbyEnemy(getTarget(), owner()) && distanceToSqr(getTarget()) < 25) raiseGuard();
        // The pose moves by one step per tick, so raising or lowering fully takes 6 ticks.
        int pose = entityData.get(GUARD_POSE); entityData.set(GUARD_POSE, Math.clamp(pose + (guarding() ? 1 : -1), 0, 6));
        if (guarding()) getNavigation().stop(); }
    /**
     * A guarded hit deals 60% damage, the breaking third hit included; sources that bypass
     * invulnerability are not reduced and do not count.
     */
    public float guardedDamage(DamageSource source, float damage) { if (level().isClientSide() || damage <= 0 || !guarding() || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return damage;
        // The first blocked hit starts the 200-tick recovery clock.
        if (guardHits == 0) guardReady = tickCount + 200; boolean broken = ++guardHits >= 3;
        // Breaking drops the guard, blocks auto-raise until recovery starts, and delays attacks by
        // at least 8 ticks.
        if (broken) { guarding = false; nextGuard = guardReady; attackReady = Math.max(attackReady, tickCount + 8); }
        level().playSound(null, getX(), getEyeY(), getZ(), broken ? SoundEvents.SHIELD_BREAK : SoundEvents.SHIELD_BLOCK, SoundSource.NEUTRAL, 0.5F, broken ? 0.8F : 1); return damage * 0.6F; }
    @Override protected void playStepSound(BlockPos pos, BlockState state) { playSound(SoundEvents.IRON_GOLEM_STEP, 0.48F, 0.78F); }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.IRON_GOLEM_HURT; }
    /**
     * With Infinity fully adapted, a hit on a living target is routed through adaptedStrike, which
     * is handed the normal hit as a callback.
     */
    @Override public boolean doHurtTarget(ServerLevel level, Entity target) { return target instanceof LivingEntity living && MahoragaAdaptation.fullInfinity(this)
        ? MahoragaAdaptation.adaptedStrike(living, () -> super.doHurtTarget(level, target)) : super.doHurtTarget(level, target); }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.IRON_GOLEM_DEATH; } }
