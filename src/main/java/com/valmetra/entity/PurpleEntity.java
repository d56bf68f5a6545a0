package com.valmetra.entity;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.ArmInjury;
import com.valmetra.ability.BlackFlash;
import com.valmetra.ability.CombatBlock;
import com.valmetra.ability.InvertedSpearCombat;
import com.valmetra.ability.PurpleStats;
import com.valmetra.ability.TechniqueBlockBreaking;
import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.ability.TechniqueHits;
import com.valmetra.ability.TechniqueWounds;
import com.valmetra.client.PurpleClient;
import com.valmetra.domain.ShrineCollision;
import com.valmetra.particle.ModParticles;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.sound.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Purple — the fused technique. It charges at the owner's hold point while casting, fires once along the owner's look
 * direction, erases blocks and damages entities along its swept path up to its range, then dissipates and is discarded.
 *
 * <p>Variants: 0 = normal, 1 = amplified, 2 = the 200 variant (longer fade via {@link #fadeScale}, burns what it
 * damages and may sever a guarding player's arm via {@link ArmInjury}).
 */
public class PurpleEntity extends Entity {
    /** Charge time before a cast fires — matches {@link PurpleStats#NORMAL}. */
    public static final int CAST_TICKS = PurpleStats.NORMAL.castTicks();
    /** Cast sound stage ticks, scaled by the variant's cast length. */
    public static final int BLUE_TICKS = 20;
    public static final int RED_TICKS = 40;
    public static final int MERGE_TICKS = 64;
    public static final double SPEED = PurpleStats.NORMAL.speed();
    public static final double RANGE = PurpleStats.NORMAL.range();
    public static final double ERASE_RADIUS = PurpleStats.NORMAL.eraseRadius();
    public static final double DAMAGE_RADIUS = PurpleStats.NORMAL.damageRadius();
    public static final float DAMAGE = PurpleStats.NORMAL.damage();
    public static final float DISSIPATE_TICKS = 19.2F;
    /** How long the trail keeps lingering past the dissolve for non-amplified variants ({@link #trailLinger}). */
    public static final float TRAIL_LINGER = 31.2F;

    public static final byte STATE_CASTING = 0;
    public static final byte STATE_FIRED = 1;
    public static final byte STATE_DISSIPATING = 2;

    private static final int ERASE_FLAGS = 306;

    private static final EntityDataAccessor<Byte> DATA_STATE = SynchedEntityData.defineId(PurpleEntity.class, EntityDataSerializers.BYTE);
    /** 0 = normal, 1 = amplified, 2 = the 200 variant. */
    private static final EntityDataAccessor<Byte> DATA_VARIANT = SynchedEntityData.defineId(PurpleEntity.class, EntityDataSerializers.BYTE);
    /** Set when a plain purple is cast at technique tier 3 or higher — its flight uses {@link PurpleStats#MAX_NORMAL}. */
    private static final EntityDataAccessor<Boolean> DATA_MAX_RANGE = SynchedEntityData.defineId(PurpleEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID = SynchedEntityData.defineId(PurpleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3fc> DATA_FIRE_POS = SynchedEntityData.defineId(PurpleEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> DATA_FIRE_VEL = SynchedEntityData.defineId(PurpleEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> DATA_STOP_POS = SynchedEntityData.defineId(PurpleEntity.class, EntityDataSerializers.VECTOR3);

    /** Client cache: live purple per owner entity id. */
    public static final Map<Integer, PurpleEntity> CLIENT_BY_OWNER = new HashMap<>();

    // --- server state ---
    private @Nullable UUID ownerId;
    /** Entity tick of fire — {@code -1} while casting. */
    private int fireTickServer = -1;
    private int dissipateTickServer = -1;
    private double traveled;
    /** Center at fire time; blocks behind it along the fire direction are not erased. */
    private @Nullable Vec3 launchPos;
    /** Caster's eye at fire time; only targets in front of it are hit. */
    private Vec3 launchEye;
    private @Nullable AABB casterBox;
    private final Set<java.util.UUID> hit = new HashSet<>();

    // --- client render cache ---
    private int fireTickClient = -1;
    /** Game time at fire — drives {@link #sinceFired}. */
    private long fireGameTimeClient = -1;
    private int dissipateTickClient = -1;
    /** Recent flight centers, newest last, appended client-side during flight. */
    private final List<Vec3> trail = new ArrayList<>();

    public PurpleEntity(EntityType<? extends PurpleEntity> type, Level level) {
        super(type, level);
        // No collision or gravity. Movement and hits come only from the explicit sweep in flyTick.
        this.noPhysics = true;
        setNoGravity(true);
    }

    /** Server setup at spawn with the normal variant. */
    public void setup(Player owner) {
        setup(owner, false);
    }

    public int variant() {
        return entityData.get(DATA_VARIANT);
    }

    public boolean isAmplified() {
        return variant() > 0;
    }

    public boolean is200() {
        return variant() == 2;
    }

    /** The variant's fade multiplier — only the 200 variant's dissolve/trail run long. */
    public float fadeScale() {
        return is200() ? 1.5f : 1.0f;
    }

    public PurpleStats stats() {
        // Max range only applies to the plain variant. Amplified variants always use their own
        // stats.
        if (variant() == 0 && Boolean.TRUE.equals(entityData.get(DATA_MAX_RANGE))) return PurpleStats.MAX_NORMAL;
        return PurpleStats.of(variant());
    }

    /** The variant's base-radius multiplier for the render path. */
    public float visualScale() {
        return stats().visualScale();
    }

    /** Dissolve length in ticks. */
    public float dissipateDuration() {
        // Dissolve runs 19.2 ticks for normal, 36 for amplified and 54 for the 200 variant.
        return isAmplified() ? 36.0f * fadeScale() : DISSIPATE_TICKS;
    }

    /** How long the trail lingers after the dissolve — the window {@link #trailLinger} folds over. */
    public float trailDuration() {
        // The trail lingers 31.2 ticks for normal, 48 for amplified and 72 for the 200 variant.
        return isAmplified() ? 48.0f * fadeScale() : TRAIL_LINGER;
    }

    /** Client animation clock past the dissolve's start ({@link #dissipateTickClient}); 0 before dissipation. */
    public float dissipateAge(float partialTick) {
        return isDissipating() && dissipateTickClient >= 0
                ? Math.max(0, this.tickCount - dissipateTickClient + partialTick)
                : 0f;
    }

    /** Screen-shake multiplier: 3.0 for the 200 variant, 1.5 for amplified, 1.0 otherwise. */
    public float shakeScale() {
        return is200() ? 3.0f : isAmplified() ? 1.5f : 1.0f;
    }

    /** Server setup at spawn: amplified or normal. */
    public void setup(Player owner, boolean amplified) {
        setup(owner, amplified ? 1 : 0);
    }

    /** Server setup at spawn: variant 0/1/2; a plain purple at technique tier 3 or higher gets max range. */
    public void setup(Player owner, int variant) {
        if (variant < 0 || variant > 2) throw new IllegalArgumentException("Purple variant");
        entityData.set(DATA_VARIANT, (byte) variant);
        // The tier is read once at setup. A later tier change does not affect this purple.
        entityData.set(DATA_MAX_RANGE, variant == 0 && Progression.techniqueTier(owner, Technique.PURPLE) >= 3);
        ownerId = owner.getUUID();
        entityData.set(DATA_OWNER_ID, owner.getId());
        Vec3 hold = holdPoint(owner, 1f);
        // Position is the box's bottom, so half the height is subtracted to put the centre on the
        // hold point.
        this.setPos(hold.x, hold.y - getBbHeight() * 0.5, hold.z);
    }

    public byte getState() {
        return entityData.get(DATA_STATE);
    }

    public boolean isCasting() {
        return getState() == STATE_CASTING;
    }

    public boolean isFired() {
        return getState() == STATE_FIRED;
    }

    public boolean isDissipating() {
        return getState() == STATE_DISSIPATING;
    }

    public int getOwnerEntityId() {
        return entityData.get(DATA_OWNER_ID);
    }

    public @Nullable UUID getOwnerId() {
        return ownerId;
    }

    public @Nullable Player getOwnerPlayer() {
        if (level().isClientSide()) {
            // The client resolves the owner by the synced entity id, because ownerId is only set
            // on the server. The server resolves by UUID.
            return level().getEntity(getOwnerEntityId()) instanceof Player p ? p : null;
        }
        return ownerId == null ? null : level().getPlayerByUUID(ownerId);
    }

    /** World-space midpoint of the bounding box — the orb's visual core. */
    public Vec3 getCenter() {
        return position().add(0, getBbHeight() * 0.5, 0);
    }

    /** One-shot fire velocity (cast-locked direction × speed); zero while casting. */
    public Vector3fc getFireVelocity() {
        return entityData.get(DATA_FIRE_VEL);
    }

    /** Recent center positions, newest last. */
    public List<Vec3> getTrail() {
        return trail;
    }

    /** Cast clock while casting; {@link #CAST_TICKS} after firing. */
    public float castAge(float partialTick) {
        return isCasting() ? stats().visualCastAge(this.tickCount + partialTick) : CAST_TICKS;
    }

    /** Flight clock — -1 before firing; monotonic afterwards. */
    public float sinceFired(float partialTick) {
        if (fireGameTimeClient < 0) return -1f;
        // Measured in game time rather than tickCount, so it keeps counting from the fire moment.
        return (level().getGameTime() - fireGameTimeClient) + partialTick;
    }

    /** Client-animation clock 0→1 across the dissolve window. */
    public float dissipateProgress(float partialTick) {
        if (dissipateTickClient < 0) return 0f;
        return Mth.clamp(dissipateAge(partialTick) / dissipateDuration(), 0, 1);
    }

    /** Client-animation clock 0→1 across dissolve + the lingering trail tail (0 before dissipation). */
    public float trailLinger(float partialTick) {
        if (dissipateTickClient < 0) return 0f;
        // The clock reaches 1 only after both windows. For normal, that is at 50.4 ticks past the
        // dissolve start.
        return Mth.clamp(dissipateAge(partialTick) / (dissipateDuration() + trailDuration()), 0, 1);
    }

    /** The hold point in front of the owner's view, slightly below eye level. */
    public static Vec3 holdPoint(Player owner, float partialTick) {
        Vec3 eye = owner.getEyePosition(partialTick);
        Vec3 look = owner.getViewVector(partialTick);
        Vec3 up = owner.getUpVector(partialTick);
        // 1.2 blocks along the look vector and 0.2 blocks down along the view's up vector.
        return eye.add(look.scale(HOLD_FORWARD)).subtract(up.scale(HOLD_DOWN));
    }

    public static final double HOLD_FORWARD = 1.2;
    public static final double HOLD_DOWN = 0.2;

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            clientTick();
            return;
        }
        ServerLevel sl = (ServerLevel) level();
        switch (getState()) {
            case STATE_CASTING -> castTick(sl);
            case STATE_FIRED -> flyTick(sl);
            default -> {
                // dissolve + visible trail tail
                if (this.tickCount - dissipateTickServer >= dissipateDuration() + trailDuration()) this.discard();
            }
        }
    }

    private void castTick(ServerLevel sl) {
        Player owner = getOwnerPlayer();
        // The cast is cancelled, with no fire, if the owner is gone, dead, in another level,
        // spectating or without power.
        if (owner == null || !owner.isAlive() || owner.level() != sl || owner.isSpectator() || !AbilityManager.hasPower(owner)) {
            this.discard();
            return;
        }
        Vec3 hold = holdPoint(owner, 1f);
        this.setPos(hold.x, hold.y - getBbHeight() * 0.5, hold.z);

        // Stage sounds at the source ticks, scaled by the variant's cast length.
        int t = this.tickCount;
        int duration = stats().castTicks();
        // Integer division: a cast length of twice CAST_TICKS gives factor 2, so the stages sound
        // at 40, 80 and 128. A cast shorter than CAST_TICKS gives factor 0, so only the tick-1
        // sounds play, because tickCount is at least 1 here.
        int factor = duration / CAST_TICKS;
        if (t == 1) {                           sound(sl, SoundEvents.BEACON_ACTIVATE, 0.9f, 1.7f); // 青's charge
                                                sound(sl, SoundEvents.WARDEN_SONIC_CHARGE, 0.5f, 1.8f); }
        else if (t == BLUE_TICKS * factor) {    sound(sl, SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.1f, 1.4f); // 赫's charge
                                                sound(sl, SoundEvents.FIRECHARGE_USE, 0.6f, 0.7f); }
        else if (t == RED_TICKS * factor) {     sound(sl, SoundEvents.WARDEN_SONIC_CHARGE, 1.2f, 0.9f); // merge tone toward purple
                                                sound(sl, SoundEvents.BEACON_POWER_SELECT, 1.2f, 0.6f); }
        else if (t == MERGE_TICKS * factor) {   sound(sl, SoundEvents.BEACON_ACTIVATE, 1.6f, 0.6f); // merged
                                                sound(sl, SoundEvents.ENDER_DRAGON_GROWL, 0.5f, 1.6f); }

        if (t >= duration) fire(owner, sl);
    }

    private void sound(ServerLevel sl, SoundEvent event, float volume, float pitch) {
        Vec3 c = getCenter();
        sl.playSound(null, c.x, c.y, c.z, event, SoundSource.PLAYERS, volume, pitch);
    }

    private void fire(Player owner, ServerLevel sl) {
        Vec3 dir = owner.getLookAngle().normalize();
        Vec3 start = getCenter();
        Vec3 velocity = dir.scale(stats().speed());
        fireTickServer = this.tickCount;
        traveled = 0;
        launchPos = start;
        // Eye and box are snapshots taken at fire time. Later movement by the caster does not
        // change what is spared.
        launchEye = owner.getEyePosition();
        casterBox = owner.getBoundingBox();
        // Velocity is kept as delta movement; flyTick advances the position itself (noPhysics, no gravity).
        setDeltaMovement(velocity);

        entityData.set(DATA_FIRE_POS, start.toVector3f());
        entityData.set(DATA_FIRE_VEL, velocity.toVector3f());
        entityData.set(DATA_STATE, STATE_FIRED); // synced → client markClientState anchors the transition.

        if (ownerId != null) AbilityManager.onPurpleFired(ownerId, sl.getGameTime(), owner, variant());

        // Launch report: the dedicated launch sound layered with vanilla booms and thunder.
        sound(sl, ModSounds.PURPLE_LAUNCH.get(), isAmplified() ? 5f : 3.5f, isAmplified() ? 0.85f : 1f);
        sound(sl, SoundEvents.WARDEN_SONIC_BOOM, 3f, 0.55f);
        sound(sl, SoundEvents.ENDER_DRAGON_SHOOT, 2f, 0.50f);
        sound(sl, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.4f, 1.3f);
        // The fire tick sweeps a zero-length segment, so blocks and entities around the launch
        // point are hit at once.
        erase(sl, start, start);
        strike(sl, start, start);
    }

    private void flyTick(ServerLevel sl) {
        // Sweep the segment covered this tick, capped at the remaining range: noPhysics means no vanilla collision trace.
        Vec3 velocity = getDeltaMovement();
        Vec3 start = getCenter();
        // The step is the per-tick speed, cut to the range still left. With range 64, 62 travelled
        // and speed 4, the step is 2, so the last tick lands exactly on the range.
        double step = Math.min(velocity.length(), stats().range() * BlackFlash.multiplier(getOwnerPlayer()) - traveled);
        // Clamped at zero so that a range that shrinks mid-flight, through a lower BlackFlash
        // multiplier, never moves the orb backwards.
        Vec3 end = start.add(velocity.normalize().scale(Math.max(0, step)));
        erase(sl, start, end);
        strike(sl, start, end);
        traveled += step;

        // Moved after the sweep, so next tick's start is this tick's end and the segments join
        // without gaps.
        this.setPos(end.x, end.y - getBbHeight() * 0.5, end.z);
        // Periodic low wind-charge burst while in flight.
        if (this.tickCount % 3 == 0) {
            sl.playSound(null, end.x, end.y, end.z, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 1.4f, 0.50f);
        }

        // The purple stops when it is within 0.001 of its range, which absorbs floating-point
        // drift. As a fallback it also stops a few ticks after the flight should have ended. For
        // example, range 64 at speed 4 gives ceil(16) + 4, so it stops 20 ticks after firing.
        if (traveled >= stats().range() * BlackFlash.multiplier(getOwnerPlayer()) - 0.001
                || this.tickCount - fireTickServer > Math.ceil(stats().range() * BlackFlash.multiplier(getOwnerPlayer()) / stats().speed()) + 4) {
            dissipateTickServer = this.tickCount;
            setDeltaMovement(Vec3.ZERO);
            // Synced so that clients hold the dissolve at the same point.
            entityData.set(DATA_STOP_POS, end.toVector3f());
            entityData.set(DATA_STATE, STATE_DISSIPATING);
            sl.playSound(null, end.x, end.y, end.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 2.5f, 0.5f);
            sl.playSound(null, end.x, end.y, end.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.5f, 1.2f);
        }
    }

    /** Maximum number of points kept in the client trail. */
    public static final int TRAIL_POINTS = 16;

    /** Erases breakable, non-air blocks within the erase radius of the swept segment, skipping blocks behind the
     *  launch point and the blocks supporting the caster. */
    private void erase(ServerLevel sl, Vec3 start, Vec3 end) {
        if (!TechniqueBlockBreaking.enabled(sl)) return;
        double radius = stats().eraseRadius() * BlackFlash.multiplier(getOwnerPlayer());
        int minX = Mth.floor(Math.min(start.x, end.x) - radius);
        // Only Y is clamped, to the world's build height. X and Z are not.
        int minY = Math.max(sl.getMinY(), Mth.floor(Math.min(start.y, end.y) - radius));
        int minZ = Mth.floor(Math.min(start.z, end.z) - radius);
        int maxX = Mth.floor(Math.max(start.x, end.x) + radius);
        int maxY = Math.min(sl.getMaxY(), Mth.floor(Math.max(start.y, end.y) + radius));
        int maxZ = Mth.floor(Math.max(start.z, end.z) + radius);
        Vec3 seg = end.subtract(start);
        double segLen2 = seg.lengthSqr();
        int removed = 0;
        // 200 variant: particle spots sampled reservoir-fashion from the blocks removed in this call.
        BlockPos[] dust = is200() ? new BlockPos[4] : null;
        Vec3 dir = getFireDirection();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    double bx = x + 0.5, by = y + 0.5, bz = z + 0.5;
                    // Distance to the swept segment, not the nearest endpoint: a fast purple steps several blocks per tick.
                    double s = segLen2 < 1.0E-6 ? 0 : Mth.clamp(
                            ((bx - start.x) * seg.x + (by - start.y) * seg.y + (bz - start.z) * seg.z) / segLen2, 0, 1);
                    double ex = bx - (start.x + seg.x * s);
                    double ey = by - (start.y + seg.y * s);
                    double ez = bz - (start.z + seg.z * s);
                    if (ex * ex + ey * ey + ez * ez > radius * radius) continue;
                    // Blocks more than half a block behind the launch point, along the fire
                    // direction, are kept.
                    if (launchPos != null && dir != null
                            && (bx - launchPos.x) * dir.x + (by - launchPos.y) * dir.y + (bz - launchPos.z) * dir.z < -0.5) continue;
                    if (CasterSupport.isSupport(casterBox, x, y, z)) continue;
                    pos.set(x, y, z);
                    BlockState state = sl.getBlockState(pos);
                    // A negative destroy speed marks an unbreakable block, so it is left in place.
                    if (state.isAir() || state.getDestroySpeed(sl, pos) < 0.0f) continue;
                    // setBlock always runs. removed is only counted when dust sampling is on, so
                    // it stays 0 for the other variants, and only blocks actually changed get
                    // sampled.
                    if (sl.setBlock(pos, Blocks.AIR.defaultBlockState(), ERASE_FLAGS) && dust != null) {
                        // Reservoir sample: fill with the first four, then each later block survives with
                        // probability k/count — so the sampled blocks are uniform over all removed blocks.
                        int slot = removed < dust.length ? removed : getRandom().nextInt(removed + 1);
                        if (slot < dust.length) dust[slot] = pos.immutable();
                        removed++;
                    }
                }
            }
        }
        if (dust == null) return;
        // 200 variant: trail and dust particles at the sampled blocks, counts growing with blocks removed.
        for (BlockPos at : dust) {
            // Slots fill in order, so the first null means every later slot is null too.
            if (at == null) break; // no more sampled blocks
            sl.sendParticles(ModParticles.PURPLE_TRAIL.get(),
                    at.getX() + 0.5, at.getY() + 0.6, at.getZ() + 0.5, Math.min(8, 1 + removed / 4),
                    0.7, 0.42, 0.7, 0.055);
            sl.sendParticles(ModParticles.PURPLE_DUST.get(),
                    at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, Math.min(13, 2 + removed / 3),
                    0.85, 0.5, 0.85, 0.12);
        }
    }

    /** Direction of the current motion; null when not moving. */
    private @Nullable Vec3 getFireDirection() {
        Vec3 v = getDeltaMovement();
        // Below this squared speed there is no direction. This is the case while casting and
        // dissipating.
        return v.lengthSqr() < 1.0E-8 ? null : v.normalize();
    }

    /** Damages living entities within the damage radius of the swept segment, once each per flight, skipping the
     *  owner, the owner's vehicle and pets and anything not in front of the caster's launch eye. Items, experience
     *  orbs, projectiles, falling blocks and primed TNT within the erase radius are discarded instead. */
    private void strike(ServerLevel sl, Vec3 start, Vec3 end) {
        Player owner = getOwnerPlayer();
        DamageSource source = TechniqueDamageSources.purple(this, owner);
        float flight = BlackFlash.multiplier(owner);
        double radius = stats().damageRadius() * flight;
        double clearRadius = stats().eraseRadius() * flight;
        AABB sweep = new AABB(start, end).inflate(radius);
        Vec3 dir = getFireDirection();
        for (Entity target : sl.getEntities(this, sweep, e -> e.isAlive() && !e.isSpectator() && !BlueEntity.isStatic(e)
                && !(e instanceof BlueEntity) && !(e instanceof PurpleEntity))) {
            Vec3 c = target.getBoundingBox().getCenter();
            // Targets behind the caster's fire-time eye are skipped before any distance test.
            if (launchEye != null && dir != null && !TechniqueHits.inFront(target, launchEye, dir)) continue;
            double d2 = TechniqueHits.distanceSquared(c, start, end);
            // && binds tighter than ||, so each clause is a separate spare rule. With no owner,
            // nothing is spared.
            if (owner != null && (target == owner || target == owner.getVehicle())
                    || target instanceof TamableAnimal pet && owner != null && pet.isOwnedBy(owner)) {
                // the owner, its mount and its pets are spared
            } else if (target instanceof ItemEntity || target instanceof ExperienceOrb || target instanceof Projectile
                    || target instanceof FallingBlockEntity || target instanceof PrimedTnt) {
                // Cleared entities use the erase radius, not the damage radius. They still have to
                // fall inside the sweep box, which is inflated by the damage radius.
                if (d2 <= clearRadius * clearRadius) target.discard();
            } else {
                // Shrines use their own collision shape.
                boolean hitByShape = target instanceof ShrineEntity shrine
                        ? ShrineCollision.withinSweep(shrine, start, end, radius)
                        : d2 <= radius * radius;
                // hit.add comes last, so a target is only recorded once it is actually in range. A
                // target missed on one tick can still be hit on a later one, but never twice in a
                // flight.
                if (target instanceof LivingEntity living && hitByShape && hit.add(target.getUUID())) {
                    // Guard state is read before the hit lands.
                    boolean parried = living instanceof ServerPlayer blocker
                            && (CombatBlock.active(blocker) || blocker.isBlocking() || InvertedSpearCombat.guarding(blocker));
                    // Health plus absorption, so a hit soaked entirely by absorption still counts
                    // as damage dealt.
                    float before = living.getHealth() + living.getAbsorptionAmount();
                    boolean landed = living.hurtServer(sl, source,
                            Progression.damage(owner, isAmplified() ? Technique.AMPLIFIED_PURPLE : Technique.PURPLE, stats().damage()));
                    // 200 variant: a damaging hit burns; a guarded one may also sever an arm.
                    if (is200() && landed && living.isAlive()
                            && living.getHealth() + living.getAbsorptionAmount() < before
                            && living instanceof ServerPlayer hurtPlayer) {
                        TechniqueWounds.burn(hurtPlayer);
                        if (parried) ArmInjury.trySever(hurtPlayer, hurtPlayer.getRandom().nextFloat(),
                                hurtPlayer.getRandom().nextBoolean(), 0.5f);
                    }
                }
            }
        }
    }

    // --- client presentation ---

    protected boolean isLocalClientAuthoritative() {
        return level().isClientSide();
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // Only state changes drive the client transition clocks.
        if (!DATA_STATE.equals(accessor)) return;
        if (level().isClientSide()) markClientState();
    }

    private void markClientState() {
        // !isCasting also covers a client that first sees the entity already dissipating, so the
        // flight clocks still get set.
        if (!isCasting() && fireTickClient < 0) {
            // Backdated one tick so that the clientTick in the same tick gets t = 1. That places
            // the orb one velocity step past the fire position.
            fireTickClient = this.tickCount - 1;
            fireGameTimeClient = level().getGameTime() - 1L;
            trail.clear(); // flight starts
            PurpleClient.onLaunch(this);
        }
        if (isDissipating() && dissipateTickClient < 0) {
            dissipateTickClient = this.tickCount;
            PurpleClient.onDissipate(this);
        }
    }

    private void clientTick() {
        // Register as the owner's live purple.
        if (getOwnerEntityId() >= 0) CLIENT_BY_OWNER.put(getOwnerEntityId(), this);
        markClientState();
        Player owner = getOwnerPlayer();
        if (isCasting()) {
            if (owner != null) {
                Vec3 hold = holdPoint(owner, 1f);
                this.setPos(hold.x, hold.y - getBbHeight() * 0.5, hold.z);
            }
            PurpleClient.castTick(this, owner);
            return;
        }
        // In flight the position is derived from the synced fire position and velocity and the ticks since firing,
        // capped at the range, so it moves smoothly instead of snapping to server updates.
        Vector3fc fp = entityData.get(DATA_FIRE_POS);
        Vector3fc fv = entityData.get(DATA_FIRE_VEL);
        // The floor keeps the division finite while the fire velocity is still the zero default.
        double speed = Math.max(1e-4, Math.sqrt(fv.lengthSquared()));
        // Time is capped at range / speed, so the extrapolated orb stops at the end of the range.
        // For example, range 64 at speed 4 caps t at 16 ticks.
        double t = Math.min(this.tickCount - fireTickClient, stats().range() * BlackFlash.multiplier(owner) / speed);
        Vec3 center = new Vec3(fp.x() + fv.x() * t, fp.y() + fv.y() * t, fp.z() + fv.z() * t);
        // While dissipating, the orb holds at the server's synced stop point rather than the
        // extrapolated point.
        if (isDissipating()) center = new Vec3(entityData.get(DATA_STOP_POS)); // hold at the synced stop point
        this.setPos(center.x, center.y - getBbHeight() * 0.5, center.z);
        if (!isDissipating()) {
            // The trail only grows while flying.
            trail.add(center);
            // Keeps the newest TRAIL_POINTS centres by dropping the oldest.
            if (trail.size() > TRAIL_POINTS) trail.removeFirst();
        }
        PurpleClient.flightTick(this, center, new Vec3(fv.x(), fv.y(), fv.z()));
    }

    /** Random unit vector for particle sprays. */
    public Vec3 randomUnit() {
        double x, y, z, l2;
        do {
            x = random.nextDouble() * 2 - 1;
            y = random.nextDouble() * 2 - 1;
            z = random.nextDouble() * 2 - 1;
            l2 = x * x + y * y + z * z;
        } while (l2 < 1e-4 || l2 > 1);
        double l = Math.sqrt(l2);
        return new Vec3(x / l, y / l, z / l);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_STATE, STATE_CASTING);
        builder.define(DATA_VARIANT, (byte) 0);
        builder.define(DATA_MAX_RANGE, false);
        builder.define(DATA_OWNER_ID, -1);
        builder.define(DATA_FIRE_POS, new Vector3f());
        builder.define(DATA_FIRE_VEL, new Vector3f());
        builder.define(DATA_STOP_POS, new Vector3f());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource damageSource, float amount) {
        // The purple itself cannot be damaged.
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Rendered out to 200 blocks, compared squared.
        return distance < 200 * 200;
    }

}
