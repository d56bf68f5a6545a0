/*
 * A summoned companion mob that, once a target is visible within RANGE, stands still and sprays a
 * water stream at it. The attack goal or an outside caller starts a cast through beginTorrent,
 * which records the start tick, initial aim and victim. Each server tick then turns the body
 * toward the victim and eases the synced direction toward it. It also clips the stream and, during
 * the firing window, damages enemies on the segment every INTERVAL ticks. finishTorrent ends a
 * cast and sets the cooldown, while clients only read the synced start, direction and length and
 * smooth them for rendering.
 */
package com.valmetra.entity;

import com.valmetra.ability.Knockout;
import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.domain.DomainBarriers;
import com.valmetra.domain.DomainManager;
import com.valmetra.item.BlackRopeItem;
import com.valmetra.megumi.Shikigami;
import com.valmetra.megumi.ShikigamiUpgrades;
import com.valmetra.megumi.TenShadows;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Max Elephant: fires a water torrent from the trunk. The stream is clipped against terrain and
 * domain barriers every tick, and damage is dealt along that clipped segment at a fixed interval.
 */
public final class MaxElephantEntity extends ShadowCompanionEntity {
    public static final float DAMAGE = 1.2f;
    /**
     * Cast timeline in ticks: WINDUP ticks before water, then WATER_TICKS of firing, so a cast
     * ends at age 108; RECOVERY is the cooldown after it ends, and INTERVAL spaces damage pulses.
     */
    public static final int WINDUP = 8, WATER_TICKS = 100, RECOVERY = 100, INTERVAL = 6;
    public static final double RANGE = 17.6, TRUNK_REACH = 2.3, TRUNK_HEIGHT = 2.06;
    /**
     * Game tick at which the current cast began, or -1 while idle; synced so clients can derive
     * castAge and casting.
     */
    private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(MaxElephantEntity.class, EntityDataSerializers.LONG);
    /**
     * Unit aim of the stream, and below it the clipped stream length, which is 0 while idle.
     */
    private static final EntityDataAccessor<Vector3fc> DIRECTION = SynchedEntityData.defineId(MaxElephantEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> LENGTH = SynchedEntityData.defineId(MaxElephantEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Server-side game tick before which beginTorrent refuses; starts at 0, so the first cast is
     * never blocked.
     */
    private long ready;
    /**
     * Server-side only; set by beginTorrent and cleared by finishTorrent.
     */
    private net.minecraft.world.entity.LivingEntity victim;
    /**
     * Client-only render state; each previous value holds last tick's value so the renderer can
     * interpolate by partial tick.
     */
    private Vec3 visualDirection = new Vec3(0, 0, 1), previousDirection = visualDirection;
    private float visualLength, previousLength, raise, previousRaise;

    /** Interpolated trunk raise: rises while casting, then lowers. */
    public float visualRaise(float partial) {
        return Mth.lerp(partial, previousRaise, raise);
    }

    public Vec3 visualDirection(float partial) {
        // Normalized after blending because a linear blend of two unit vectors is shorter than 1.
        return previousDirection.lerp(visualDirection, partial).normalize();
    }

    public float visualLength(float partial) {
        return Mth.lerp(partial, previousLength, visualLength);
    }

    public MaxElephantEntity(EntityType<? extends MaxElephantEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 62.400000000000006).add(Attributes.MOVEMENT_SPEED, .18)
                .add(Attributes.FOLLOW_RANGE, 24).add(Attributes.KNOCKBACK_RESISTANCE, .60);
    }

    @Override
    public Shikigami kind() {
        return Shikigami.MAX_ELEPHANT;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(START, -1L);
        b.define(DIRECTION, new Vector3f(0, 0, 1));
        b.define(LENGTH, 0f);
    }

    /**
     * Returns -1 while idle, else ticks since start plus partial; a cast started at tick 1000 read
     * at tick 1010 with partial .5 gives 10.5.
     */
    public float castAge(float partial) {
        long start = entityData.get(START);
        return start < 0 ? -1 : level().getGameTime() - start + partial;
    }

    public boolean casting() {
        return entityData.get(START) >= 0;
    }

    /**
     * True for ages 8 up to, but not including, 108, using whole-tick age.
     */
    public boolean firing() {
        float age = castAge(0);
        return age >= WINDUP && age < WINDUP + WATER_TICKS;
    }

    public int remainingCooldown() {
        // Clamped at 0, so it reads 0 before any cast and once the cooldown has passed.
        return (int) Math.max(0, ready - level().getGameTime());
    }

    public Vec3 streamDirection() {
        return new Vec3(entityData.get(DIRECTION));
    }

    public float streamLength() {
        return entityData.get(LENGTH);
    }

    /**
     * Point TRUNK_REACH ahead along the interpolated body yaw and TRUNK_HEIGHT up; at yaw 0,
     * facing +z, the offset is (0, 2.06, 2.3).
     */
    public Vec3 trunkOrigin(float partial) {
        double a = Math.toRadians(Mth.rotLerp(partial, this.yBodyRotO, this.yBodyRot));
        return getPosition(partial).add(-Math.sin(a) * TRUNK_REACH, TRUNK_HEIGHT, Math.cos(a) * TRUNK_REACH);
    }

    private boolean impaired() {
        // Any of these cancels a running cast in tick and blocks beginTorrent.
        return BlackRopeItem.disrupted(this) || Knockout.active(this) || DomainManager.stunned(this)
                || recallTicks() > 0 || arriving();
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new Goal() {
            {
                // Claims MOVE and LOOK so lower-priority follow and wander goals cannot steer
                // while this goal runs.
                setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
            }

            public boolean canUse() {
                // Stays usable during a cast even if the target is lost, keeping navigation
                // stopped until the server tick ends the cast.
                return casting() || canAttack(getTarget());
            }

            public boolean requiresUpdateEveryTick() {
                return true;
            }

            public void tick() {
                LivingEntity t = getTarget();
                if (impaired()) return;
                if (casting()) {
                    getNavigation().stop();
                    return;
                }
                if (!canAttack(t)) return;
                getLookControl().setLookAt(t, 15, 15);
                // In range and visible starts a cast; otherwise it re-paths only every 8 ticks
                // rather than every tick.
                if (distanceToSqr(t) <= RANGE * RANGE && hasLineOfSight(t)) {
                    getNavigation().stop();
                    beginTorrent(t);
                } else if (tickCount % 8 == 0) getNavigation().moveTo(t, 1);
            }
        });
        goalSelector.addGoal(4, new FollowOwnerGoal(this, 1, 8, 3));
        goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, .6));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    /**
     * Returns false without changing state if any guard fails; on success it aims from the trunk
     * tip at the target's box centre.
     */
    public boolean beginTorrent(LivingEntity target) {
        if (casting() || impaired() || !canAttack(target) || distanceToSqr(target) > RANGE * RANGE
                || level().getGameTime() < ready || !hasLineOfSight(target)) return false;
        victim = target;
        entityData.set(START, level().getGameTime());
        entityData.set(DIRECTION, target.getBoundingBox().getCenter().subtract(trunkOrigin(1)).normalize().toVector3f());
        getNavigation().stop();
        return true;
    }

    private void finishTorrent() {
        // The cooldown is set only if a cast was running, so calling this while idle, as happens
        // on every impaired tick, does not push it back.
        if (casting()) ready = level().getGameTime() + RECOVERY;
        entityData.set(START, -1L);
        entityData.set(LENGTH, 0f);
        victim = null;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            // Smooth the rendered stream direction and length toward the synced values.
            previousDirection = visualDirection;
            previousLength = visualLength;
            previousRaise = raise;
            // Raise the trunk while casting, lower it otherwise.
            raise += Mth.clamp((casting() ? 1 : 0) - raise, -.125f, .18f);
            visualDirection = visualDirection.lerp(streamDirection(), .45).normalize();
            visualLength += (streamLength() - visualLength) * .5f;
            return;
        }
        if (!(level() instanceof ServerLevel server) || !isAlive()) return;
        if (impaired()) {
            finishTorrent();
            return;
        }
        // Looks up a new threat once every 10 ticks, offset by entity id so several companions
        // spread the lookup across ticks.
        if (!casting() && getOwner() instanceof ServerPlayer p && tickCount % 10 == getId() % 10)
            setTarget(TenShadows.threat(p));
        if (!casting()) return;
        // The 20.6-block leash is wider than the 17.6 needed to start, so a victim stepping
        // slightly away keeps the cast alive.
        if (!canAttack(victim) || distanceToSqr(victim) > 20.6 * 20.6 || castAge(0) >= WINDUP + WATER_TICKS) {
            finishTorrent();
            return;
        }
        Vec3 offset = victim.getBoundingBox().getCenter().subtract(position());
        // atan2(-x, z) yields Minecraft yaw, where 0 faces +z; the body turns at most 10 degrees
        // per tick toward it.
        float yaw = (float) Math.toDegrees(Math.atan2(-offset.x, offset.z));
        setYRot(Mth.approachDegrees(getYRot(), yaw, 10));
        this.yBodyRot = this.yHeadRot = getYRot();
        getNavigation().stop();
        // Horizontal motion drops to 20% each tick while vertical motion is kept, so the mob still
        // falls.
        setDeltaMovement(getDeltaMovement().multiply(.2, 1, .2));
        Vec3 from = trunkOrigin(1);
        Vec3 desired = victim.getBoundingBox().getCenter().subtract(from).normalize();
        // Eases 22% toward the victim each tick, so the stream trails a moving target instead of
        // snapping onto it.
        Vec3 direction = streamDirection().lerp(desired, .22).normalize();
        entityData.set(DIRECTION, direction.toVector3f());
        // Ray from body centre at trunk height to the trunk tip; if it is blocked, the tip is
        // inside terrain and the stream collapses to zero length.
        BlockHitResult launch = server.clip(new ClipContext(position().add(0, TRUNK_HEIGHT, 0), from,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        BlockHitResult hit = server.clip(new ClipContext(from, from.add(direction.scale(RANGE)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // The terrain hit is turned into an offset from the entity, limited by
        // DomainBarriers.clip, then made absolute again.
        Vec3 to = position().add(DomainBarriers.clip(this, hit.getLocation().subtract(position())));
        if (launch.getType() != HitResult.Type.MISS) to = from;
        entityData.set(LENGTH, (float) Math.min(RANGE, from.distanceTo(to)));
        // No damage or sound during windup or while the stream is shorter than 0.1 blocks.
        if (!firing() || from.distanceToSqr(to) < .01) return;
        // Age counted from the start of firing; ages 0 to 99 give damage pulses at 0, 6 to 96,
        // which is 17 pulses.
        int age = (int) castAge(0) - WINDUP;
        if (age % 12 == 0) playSound(SoundEvents.BUCKET_EMPTY, .65f, .75f);
        if (age % INTERVAL != 0) return;
        for (LivingEntity target : server.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(.65), t -> TenShadows.enemy(this, t))) {
            // The finite box is an optimization; the terrain-clipped segment is the damage shape.
            AABB box = target.getBoundingBox().inflate(.4);
            // Kept only if the trunk tip is inside its inflated box or the segment crosses it.
            if (!box.contains(from) && box.clip(from, to).isEmpty()) continue;
            // Skips targets with terrain between the trunk tip and their centre, even if the
            // stream segment touches them.
            if (server.clip(new ClipContext(from, target.getBoundingBox().getCenter(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS) continue;
            // Slowness, extinguishing and splash happen only when hurtServer reports the hit
            // landed.
            if (target.hurtServer(server, TechniqueDamageSources.maxElephant(this, getOwner()),
                    ShikigamiUpgrades.damage(this, DAMAGE))) {
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0, false, true));
                target.clearFire();
                server.sendParticles(ParticleTypes.SPLASH, target.getX(),
                        target.getY() + target.getBbHeight() * .5, target.getZ(), 10, .35, .45, .35, .12);
            }
        }
        // Impact splash only when the terrain ray struck a block.
        if (hit.getType() == HitResult.Type.BLOCK)
            server.sendParticles(ParticleTypes.SPLASH, to.x, to.y, to.z, 10, .25, .25, .25, .15);
    }
}
