/*
 * Flying hostile spirit that circles its target and then makes a timed straight-line charge,
 * driven by the synced coil counter. The targeting goal picks orbit points and calls beginAttack
 * once the target is within 8 blocks and visible. After that, aiStep advances the counter each
 * server step: it turns toward the prey during windup, locks a direction at WINDUP, steps along it
 * with wall, barrier and hit tests, then damps motion through recovery. The Flight control stands
 * down while the counter is positive, so the strike alone sets velocity, and travel applies that
 * velocity without gravity. breakAhead queues soil blocks in the path, gated by game time.
 */
package com.valmetra.entity;

import com.valmetra.ability.Knockout;
import com.valmetra.ability.TechniqueBlockBreaking;
import com.valmetra.ability.TechniqueHits;
import com.valmetra.domain.DomainBarriers;
import com.valmetra.domain.DomainManager;
import com.valmetra.geto.CursedSpiritManipulation;
import com.valmetra.item.BlackRopeItem;
import com.valmetra.mob.CursedSpiritTier;
import com.valmetra.sound.ModSounds;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Flying serpent spirit. It winds up a coil while facing its prey, then
 * charges in a straight line at the prey's position, burrowing through soil.
 */
public class FlyingCursedSerpentEntity extends CursedSpiritEntity {
    public static final double FLIGHT_SPEED = 0.1984;
    /**
     * Counter value at which the charge direction is locked; the strike then runs through
     * STRIKE_END, and the counter returns to 0 after STRIKE_END + 8.
     */
    public static final int WINDUP = 16;
    public static final int STRIKE_END = 28;
    /**
     * Ticks between attack starts, counted from the start of the attack, so it covers the whole
     * 36-tick cycle with 34 ticks to spare.
     */
    public static final int ATTACK_COOLDOWN = 70;

    /**
     * Phase counter: 0 is idle, 1 to 15 is windup, 16 to 28 is the strike, and 29 to 36 is
     * recovery. It is synced so clients see the same phase.
     */
    private static final EntityDataAccessor<Integer> COIL =
        SynchedEntityData.defineId(FlyingCursedSerpentEntity.class, EntityDataSerializers.INT);

    /**
     * Set lazily to the position at the first idle wander and never reset, so idle hovering stays
     * around that spot.
     */
    private Vec3 hoverAnchor;
    /**
     * Prey centre captured at WINDUP; later prey movement does not steer the charge.
     */
    private Vec3 chargePoint = Vec3.ZERO;
    /**
     * Game time before which breakAhead does nothing.
     */
    private long soilReadyAt;
    /**
     * tickCount value before which beginAttack refuses.
     */
    private int nextCoil;
    /**
     * Held only for the current strike; cleared on cancel and on load.
     */
    private LivingEntity prey;
    /**
     * Unit direction of the charge, zero outside a strike.
     */
    private Vec3 charge = Vec3.ZERO;
    private boolean struck;

    public FlyingCursedSerpentEntity(EntityType<? extends FlyingCursedSerpentEntity> t, Level l) {
        super(t, l);
        this.xpReward = 14;
        this.setNoGravity(true);
        this.moveControl = new Flight(this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return CursedSpiritEntity.attributesFor(CursedSpiritTier.TIER_1)
            .add(Attributes.MAX_HEALTH, 43.940000000000005)
            .add(Attributes.ATTACK_DAMAGE, 8.700120000000004)
            .add(Attributes.ARMOR, 3.3800000000000003)
            .add(Attributes.MOVEMENT_SPEED, FLIGHT_SPEED)
            .add(Attributes.FLYING_SPEED, FLIGHT_SPEED)
            .add(Attributes.FOLLOW_RANGE, 35.0);
    }

    @Override
    public CursedSpiritTier tier() {
        return CursedSpiritTier.TIER_1;
    }

    @Override
    public int healthLevels() {
        return 8;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(COIL, 0);
    }

    public int coilTicks() {
        return this.entityData.get(COIL);
    }

    @Override
    protected PathNavigation createNavigation(Level l) {
        // Any block with an empty collision shape counts as a stable destination, so open air
        // cells are accepted as path targets.
        return new FlyingPathNavigation(this, l) {
            @Override
            public boolean isStableDestination(BlockPos p) {
                return l.getBlockState(p).getCollisionShape(l, p).isEmpty();
            }
        };
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.Goal() {
            {
                this.setFlags(EnumSet.of(net.minecraft.world.entity.ai.goal.Goal.Flag.MOVE,
                    net.minecraft.world.entity.ai.goal.Goal.Flag.LOOK));
            }

            @Override public boolean canUse() {
                // Runs whenever AI is on and there is a target, or when CursedSpiritManipulation
                // does not report this spirit as transformed.
                return !isNoAi() && (getTarget() != null || !CursedSpiritManipulation.transformed(FlyingCursedSerpentEntity.this));
            }
            @Override public boolean requiresUpdateEveryTick() {
                return true;
            }

            @Override public void tick() {
                LivingEntity t = FlyingCursedSerpentEntity.this.getTarget();
                if (t != null && t.isAlive()) {
                    FlyingCursedSerpentEntity.this.getLookControl().setLookAt(t, 20.0F, 20.0F);
                    // While coiling, the goal only aims the head; aiStep owns movement.
                    if (coilTicks() > 0) return;
                    // Safe to call every tick, since beginAttack rechecks cooldown, range and
                    // phase itself.
                    if (distanceToSqr(t) < 64.0 && hasLineOfSight(t)) beginAttack(t);
                    // The orbit angle advances 0.018 rad per tick, so a full circle takes about
                    // 349 ticks; adding the entity id spreads serpents to different angles on the
                    // 2-block circle.
                    double a = tickCount * 0.018 + getId();
                    FlyingCursedSerpentEntity.this.getMoveControl().setWantedPosition(
                        t.getX() + Math.cos(a) * 2.0,
                        t.getY() + 2.2,
                        t.getZ() + Math.sin(a) * 2.0,
                        1.0);
                } else if (FlyingCursedSerpentEntity.this.tickCount % 40 == 0) {
                    if (hoverAnchor == null) hoverAnchor = FlyingCursedSerpentEntity.this.position();
                    double a = FlyingCursedSerpentEntity.this.random.nextDouble() * Math.PI * 2.0;
                    FlyingCursedSerpentEntity.this.getMoveControl().setWantedPosition(
                        hoverAnchor.x + Math.cos(a) * 3.0,
                        hoverAnchor.y + 2.0 + Math.sin(tickCount * 0.025) * 0.5,
                        hoverAnchor.z + Math.sin(a) * 3.0,
                        0.6);
                }
            }
        });
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, net.minecraft.world.entity.npc.villager.Villager.class, true));
    }

    @Override
    public boolean beginAttack(LivingEntity t) {
        // Refuses on the client, for a null or dead target, while already coiling, during
        // cooldown, beyond 8 blocks (64 squared) or without line of sight.
        if (BlackRopeItem.disrupted(this) || level().isClientSide() || t == null || !t.isAlive()
                || coilTicks() > 0 || tickCount < nextCoil || distanceToSqr(t) > 64.0
                || !hasLineOfSight(t)) return false;
        if (DomainManager.stunned(this) || Knockout.active(this)) return false;
        this.prey = t;
        this.struck = false;
        this.charge = Vec3.ZERO;
        // Setting the counter to 1 starts windup; aiStep advances it from here.
        this.entityData.set(COIL, 1);
        this.nextCoil = tickCount + ATTACK_COOLDOWN;
        playSound(ModSounds.SERPENT_SPIRIT_GROWL.get(), 0.35f, 0.9f);
        return true;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Gravity is re-disabled on every step, not just in the constructor.
        this.setNoGravity(true);
        if (!(level() instanceof ServerLevel l)) return;
        int c = coilTicks();
        if (c > 0) {
            // Any of these cancels straight to idle without a recovery phase; the cooldown set by
            // beginAttack still applies.
            if (BlackRopeItem.disrupted(this) || isNoAi() || !isAlive()
                    || prey == null || !prey.isAlive()
                    || DomainManager.stunned(this) || Knockout.active(this)) {
                this.entityData.set(COIL, 0);
                this.prey = null;
                return;
            }
            // Windup damps velocity by 30% per tick and turns up to 22 degrees per tick toward the
            // prey.
            if (c < WINDUP) {
                setDeltaMovement(getDeltaMovement().scale(0.7));
                face(prey.getBoundingBox().getCenter()
                        .subtract(getBoundingBox().getCenter()), 22.0f);
            } else if (c == WINDUP) {
                this.chargePoint = prey.getBoundingBox().getCenter();
                this.charge = chargePoint.subtract(strikeOrigin()).normalize();
                face(charge, 35.0f);
                playSound(ModSounds.SERPENT_SPIRIT_ATTACK.get(), 0.45f, 0.95f);
            }
            // The strike window includes the WINDUP tick itself, so the first step happens on the
            // tick the direction is locked.
            if (c >= WINDUP && c <= STRIKE_END) {
                Vec3 from = strikeOrigin();
                // Remaining distance is the projection onto the charge direction and drops to zero
                // or below once the locked point is passed. The window allows 13 steps of at most
                // 0.48, about 6.24 blocks, so a farther point ends when the counter passes
                // STRIKE_END.
                double remaining = chargePoint.subtract(from).dot(charge);
                if (struck || remaining <= 0.12) {
                    recoverStrike();
                    return;
                }
                face(charge, 35.0f);
                // Each step is capped at the remaining distance so the charge does not overshoot.
                Vec3 delta = charge.scale(Math.min(chargeSpeed(), remaining));
                breakAhead(l, delta);
                // The step is cut short at the first colliding block, and the cut motion is what
                // gets applied.
                BlockHitResult wall = l.clip(new ClipContext(from, from.add(delta),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                Vec3 motion = wall.getLocation().subtract(from);
                motion = DomainBarriers.clip(this, motion);
                // The filter accepts only the prey, so other entities along the path are never
                // hit.
                EntityHitResult hit = TechniqueHits.first(this, from, from.add(motion),
                    0.65, e -> e == this.prey);
                if (hit != null) {
                    this.struck = true;
                    super.doHurtTarget(l, this.prey);
                    l.sendParticles(net.minecraft.core.particles.ParticleTypes.ENCHANTED_HIT,
                        prey.getX(), prey.getEyeY(), prey.getZ(), 12, 0.3, 0.4, 0.3, 0.1);
                    recoverStrike();
                    return;
                }
                setDeltaMovement(motion);
                // The strike ends on any block contact, or when the step has stalled below 1e-5
                // squared.
                if (wall.getType() != HitResult.Type.MISS || motion.lengthSqr() < 1.0e-5) {
                    recoverStrike();
                    return;
                }
            } else if (c > STRIKE_END) {
                // Recovery damps velocity by 45% per tick.
                setDeltaMovement(getDeltaMovement().scale(0.55));
            }
            // At 36 the counter returns to idle; otherwise it advances by one.
            this.entityData.set(COIL, c >= STRIKE_END + 8 ? 0 : c + 1);
        } else if (horizontalCollision && getTarget() != null && tickCount % 5 == 0) {
            Vec3 d = getTarget().position().subtract(position()).normalize().scale(0.7);
            breakAhead(l, d);
        }
    }

    /**
     * Jumps to 29 so the following ticks run the recovery phase. Because callers return before the
     * counter advances, this value is kept for that tick.
     */
    private void recoverStrike() {
        this.entityData.set(COIL, STRIKE_END + 1);
        setDeltaMovement(Vec3.ZERO);
        getNavigation().stop();
    }

    /**
     * The yaw uses the atan2(-x, z) convention: (0,0,1) gives 0 degrees and (1,0,0) gives -90.
     * Vertical-only directions are ignored. approachDegrees limits each turn to step degrees.
     */
    private void face(Vec3 direction, float step) {
        if (direction.horizontalDistanceSqr() < 1.0e-6) return;
        float wanted = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        float yaw = Mth.approachDegrees(getYRot(), wanted, step);
        setYRot(yaw); setYHeadRot(yaw); this.yBodyRot = yaw;
    }

    @Override
    public void tick() {
        super.tick();
        // Adds a server-side turn of up to 25 degrees on top of the one in aiStep: toward the prey
        // during windup, along the charge after it.
        if (level().isClientSide() || coilTicks() <= 0 || prey == null || !prey.isAlive()) return;
        face(coilTicks() < WINDUP ? prey.getBoundingBox().getCenter().subtract(getBoundingBox().getCenter()) : charge, 25.0f);
    }

    /**
     * Only these seven soil blocks can be burrowed through.
     */
    public static boolean burrowable(BlockState state) {
        return state.is(Blocks.DIRT) || state.is(Blocks.GRASS_BLOCK)
            || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.ROOTED_DIRT)
            || state.is(Blocks.PODZOL) || state.is(Blocks.MYCELIUM)
            || state.is(Blocks.MUD);
    }

    protected double flightSpeed() {
        return FLIGHT_SPEED;
    }

    protected double chargeSpeed() {
        return 0.48;
    }

    /**
     * Start point for both the charge direction and the swept hit segment.
     */
    protected Vec3 strikeOrigin() {
        return getBoundingBox().getCenter();
    }

    protected void breakAhead(ServerLevel l, Vec3 delta) {
        // Skips while the gate is closed, for near-zero movement, or when mob griefing is denied.
        if (l.getGameTime() < soilReadyAt || delta.lengthSqr() < 1.0e-6
                || !EventHooks.canEntityGrief(l, this)) return;
        Vec3 from = getBoundingBox().getCenter();
        // Probes 0.95 blocks along the movement direction, whatever the length of delta.
        BlockHitResult hit = l.clip(new ClipContext(from, from.add(delta.normalize().scale(0.95)),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.BLOCK) return;
        BlockPos at = hit.getBlockPos();
        // Skips unloaded chunks, blocks outside the world border, blocks with block entities,
        // non-soil blocks, and blocks the destroy hook forbids.
        if (!l.hasChunkAt(at) || !l.getWorldBorder().isWithinBounds(at)
                || l.getBlockEntity(at) != null || !burrowable(l.getBlockState(at))
                || !CommonHooks.canEntityDestroy(l, at, this)) return;
        // The 4-tick gate is set only when the queue accepts the block.
        if (TechniqueBlockBreaking.queue(l, at)) this.soilReadyAt = l.getGameTime() + 4L;
    }

    @Override
    public void travel(Vec3 input) {
        setNoGravity(true);
        move(MoverType.SELF, getDeltaMovement());
        resetFallDistance();
    }

    @Override
    public boolean causeFallDamage(double d, float m, DamageSource s) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput o) {
        super.addAdditionalSaveData(o);
        // Stored as ticks remaining, not as a tickCount value; for example, nextCoil 150 at
        // tickCount 100 saves 50.
        o.putInt("SerpentRecovery", Math.max(0, nextCoil - tickCount));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput i) {
        super.readAdditionalSaveData(i);
        // Clamped to 0 to 70 and rebased on the current tickCount. Any saved strike is dropped, so
        // the serpent loads idle.
        this.nextCoil = tickCount + Math.clamp(i.getIntOr("SerpentRecovery", 0), 0, ATTACK_COOLDOWN);
        this.entityData.set(COIL, 0);
        this.prey = null;
    }

    public static boolean checkSerpentSpawnRules(EntityType<FlyingCursedSerpentEntity> t,
            ServerLevelAccessor l, EntitySpawnReason reason, BlockPos p, RandomSource r) {
        return checkSpiritSpawnRules(t, l, reason, p, r);
    }

    @Override
    public int getMaxSpawnClusterSize() {
        return 1;
    }

    /**
     * Move control that eases velocity toward the wanted point instead of using walking inputs.
     */
    private static final class Flight extends MoveControl {
        Flight(FlyingCursedSerpentEntity e) {
            super(e);
        }

        @Override
        public void tick() {
            // Gives up control while coiling, so it cannot fight the strike's velocity.
            if (((FlyingCursedSerpentEntity) mob).coilTicks() > 0) return;
            Vec3 wanted = Vec3.ZERO;
            if (operation == Operation.MOVE_TO) {
                Vec3 d = new Vec3(wantedX - ((FlyingCursedSerpentEntity) mob).getX(),
                    wantedY - ((FlyingCursedSerpentEntity) mob).getY(),
                    wantedZ - ((FlyingCursedSerpentEntity) mob).getZ());
                double n = d.length();
                if (n > 0.15) {
                    // Speed is the lesser of flightSpeed times the modifier and 12% of the
                    // distance. At 1 block away that is 0.12 against 0.1984, so it slows near the
                    // goal.
                    wanted = d.scale(Math.min(((FlyingCursedSerpentEntity) mob).flightSpeed() * speedModifier, n * 0.12) / n);
                    if (d.horizontalDistanceSqr() > 0.01) {
                        ((FlyingCursedSerpentEntity) mob).setYRot(rotlerp(((FlyingCursedSerpentEntity) mob).getYRot(),
                            (float) Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0f, 5.0f));
                    }
                }
                // Under 0.2 blocks it stops; with wanted left at zero, the lerp below lets its
                // drift decay.
                if (n < 0.2) operation = Operation.WAIT;
            }
            ((FlyingCursedSerpentEntity) mob).setDeltaMovement(((FlyingCursedSerpentEntity) mob)
                .getDeltaMovement().lerp(wanted, 0.12));
            ((FlyingCursedSerpentEntity) mob).setYya(0.0f);
            ((FlyingCursedSerpentEntity) mob).setZza(0.0f);
        }
    }
}
