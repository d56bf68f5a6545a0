/*
 * Runs a beam entity that fires from a Rika companion along its owner's aim. Each server tick
 * advances a synced age and pins the companion to its anchor, turning it and the beam toward the
 * aim. After a 140-tick charge it marches along that aim to find the beam length, erases blocks
 * around the segment and, every other tick, damages living targets in it. Clients only read the
 * synced owner id, companion id, age, close tick, length and direction, and interpolate them per
 * frame for rendering. close() records the close tick, and the server discards the entity once the
 * 16-tick fade reaches zero.
 */
package com.valmetra.entity;

import com.valmetra.ability.InfinityFlow;
import com.valmetra.ability.Knockout;
import com.valmetra.ability.TechniqueBlockBreaking;
import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.ability.TechniqueHits;
import com.valmetra.ability.WorldSlash;
import com.valmetra.domain.DomainManager;
import com.valmetra.item.BlackRopeItem;
import com.valmetra.network.PureLoveImpactPayload;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.sound.ModSounds;
import com.valmetra.yuta.PureLove;
import com.valmetra.yuta.PureLovePose;
import com.valmetra.yuta.YutaData;
import com.valmetra.yuta.YutaRika;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Rika's Pure Love beam: charges for 140 ticks, then fires, erasing terrain and damaging targets until closed. */
public final class RikaLoveBeamEntity extends Entity {

    /**
     * Entity id of the owner, set in setup; -1 until then.
     */
    private static final EntityDataAccessor<Integer> OWNER =
            SynchedEntityData.defineId(RikaLoveBeamEntity.class, EntityDataSerializers.INT);
    /**
     * Entity id of the companion the beam fires from, resolved per call through rika().
     */
    private static final EntityDataAccessor<Integer> RIKA =
            SynchedEntityData.defineId(RikaLoveBeamEntity.class, EntityDataSerializers.INT);
    /**
     * Server tick counter. It keeps rising after close() so that fade() can reach zero.
     */
    private static final EntityDataAccessor<Integer> AGE =
            SynchedEntityData.defineId(RikaLoveBeamEntity.class, EntityDataSerializers.INT);
    /**
     * Age at which close() ran; -1 means the beam is still open.
     */
    private static final EntityDataAccessor<Integer> CLOSE =
            SynchedEntityData.defineId(RikaLoveBeamEntity.class, EntityDataSerializers.INT);
    /**
     * Current reach in blocks; it stays 0 through the charge phase.
     */
    private static final EntityDataAccessor<Float> LENGTH =
            SynchedEntityData.defineId(RikaLoveBeamEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Unit aim vector written by follow() every server tick.
     */
    private static final EntityDataAccessor<Vector3fc> DIRECTION =
            SynchedEntityData.defineId(RikaLoveBeamEntity.class, EntityDataSerializers.VECTOR3);

    /**
     * Client-only interpolation state: each value keeps its current and previous tick copies,
     * which the visual* accessors lerp by partial tick.
     */
    private float visualAge;
    private float previousVisualAge;
    private float visualLength;
    private float previousVisualLength;
    private Vec3 visualDirection = new Vec3(0.0, 0.0, 1.0);
    private Vec3 previousVisualDirection = visualDirection;
    /**
     * False until the first client tick seeds the visual fields, so the first frame does not lerp
     * from zero.
     */
    private boolean visualStarted;
    /**
     * Age before which impact sounds are suppressed.
     */
    private int nextImpactSound;
    /**
     * The erasedLength, erasedDirection and erasedOrigin fields record the beam pose of the last
     * erase pass, so erase() reruns only when the beam grows, turns or moves.
     */
    private double erasedLength;
    private Vec3 erasedDirection = Vec3.ZERO;
    private Vec3 erasedOrigin = Vec3.ZERO;

    /**
     * Once seeded on the client, this lerps the last two visual ages. Otherwise it returns the
     * synced age plus the partial tick, for example age 150 at partial tick 0.5 gives 150.5.
     */
    public float visualAge(float partialTick) {
        return level().isClientSide() && visualStarted
                ? Mth.lerp(partialTick, previousVisualAge, visualAge)
                : age() + partialTick;
    }

    public float visualLength(float partialTick) {
        return level().isClientSide()
                ? Mth.lerp(partialTick, previousVisualLength, visualLength) : beamLength();
    }

    /**
     * On the client, while the beam is open and both companion and owner are loaded, the aim is
     * recomputed each frame from the player's own view, so the beam tracks the camera without
     * waiting for the synced direction. Otherwise it lerps the synced directions and renormalizes,
     * falling back to the synced direction if the lerp collapses.
     */
    public Vec3 visualDirection(float partialTick) {
        RikaEntity riding = rika();
        Entity rider = level().getEntity(ownerId());
        if (level().isClientSide() && !closing() && riding != null && rider instanceof Player player) {
            Vec3 look = player.isLocalPlayer()
                    ? player.getLookAngle() : player.getViewVector(partialTick);
            return aimedDirection(player, riding.getPosition(partialTick), visualAge(partialTick),
                    player.getEyePosition(partialTick), look);
        }
        return level().isClientSide() && visualStarted
                ? safeDirection(previousVisualDirection.lerp(visualDirection, partialTick), direction())
                : direction();
    }

    /**
     * While open, the origin follows the companion's interpolated pose. Once closing, it uses the
     * entity's own position, so a fading beam stays where it last was.
     */
    public Vec3 visualOrigin(float partialTick) {
        RikaEntity riding = rika();
        return riding != null && !closing()
                ? PureLovePose.origin(riding.getPosition(partialTick), visualDirection(partialTick), visualAge(partialTick))
                : getPosition(partialTick);
    }

    /**
     * The first call copies the synced values into both current and previous. After that,
     * visualAge advances at least one per tick even if the synced age stalls, and it jumps forward
     * if the server age is ahead. Each tick also registers this beam on the companion for
     * rendering.
     */
    private void visualTick() {
        if (!visualStarted) {
            visualStarted = true;
            visualAge = age();
            visualDirection = direction();
            visualLength = beamLength();
        }
        previousVisualAge = visualAge;
        visualAge = Math.max(visualAge + 1, age());
        previousVisualDirection = visualDirection;
        visualDirection = direction();
        previousVisualLength = visualLength;
        visualLength = beamLength();
        RikaEntity riding = rika();
        if (riding != null) riding.visualLoveBeam = this;
    }

    /**
     * Server-only state. The anchor is the companion position at setup and is reapplied every
     * tick. visited collects every block erase() has considered, so a block is never re-queued
     * during this beam's life. The impact counters limit effects per tick.
     */
    private UUID ownerUuid;
    private Vec3 anchor;
    private final Set<BlockPos> visited = new HashSet<>();
    private int terrainImpacts, mobImpacts;

    /**
     * Position is set directly by follow(), so physics and gravity are turned off.
     */
    public RikaLoveBeamEntity(EntityType<? extends RikaLoveBeamEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Must run before the first tick; without ownerUuid, owner() returns null and the first tick
     * closes the beam. The final follow() places the entity at the pose origin for age 0.
     */
    public void setup(ServerPlayer owner, RikaEntity riding) {
        this.ownerUuid = owner.getUUID();
        this.entityData.set(OWNER, owner.getId()); this.entityData.set(RIKA, riding.getId());
        this.anchor = riding.position();
        this.entityData.set(DIRECTION, owner.getLookAngle().toVector3f());
        follow(owner, riding, true);
    }

    public int age() { return this.entityData.get(AGE); }
    public int ownerId() { return this.entityData.get(OWNER); }
    public boolean closing() { return this.entityData.get(CLOSE) >= 0; }
    /**
     * Returns 1 while open, then falls linearly to 0 over 16 ticks. For example, closed at age 160
     * and read at visual age 168, it gives 1 - 8/16 = 0.5.
     */
    public float fade(float pt) { return !closing() ? 1f : 1f - Mth.clamp((visualAge(pt)
            - this.entityData.get(CLOSE)) / 16f, 0f, 1f); }
    public Vec3 direction() { return new Vec3(this.entityData.get(DIRECTION)); }
    public float beamLength() { return this.entityData.get(LENGTH); }
    /**
     * Resolves only on the server and only while the owner is online; it returns null otherwise.
     */
    public ServerPlayer owner() { return level() instanceof ServerLevel level && ownerUuid != null
            ? level.getServer().getPlayerList().getPlayer(ownerUuid) : null; }
    public RikaEntity rika() {
        return level().getEntity(this.entityData.get(RIKA)) instanceof RikaEntity riding ? riding : null;
    }

    /**
     * Normalizes unless the squared length is at most 1e-8. In that case it returns the fallback
     * as given, without normalizing it.
     */
    private static Vec3 safeDirection(Vec3 wanted, Vec3 fallback) {
        return wanted.lengthSqr() > 1.0E-8 ? wanted.normalize() : fallback;
    }

    /** Aims the beam from Rika's pose at the first block or target along the owner's view. */
    public static Vec3 aimedDirection(Player owner, Vec3 anchor, float age,
                                      Vec3 eye, Vec3 look) {
        // 28.08 blocks is the maximum reach, the same cap tick() applies. The clip uses block
        // colliders and ignores fluids, so the endpoint is the first solid hit or the far point.
        Vec3 farTarget = eye.add(look.scale(28.080000000000002));
        BlockHitResult terrain = owner.level().clip(new ClipContext(eye, farTarget, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
        Vec3 endpoint = terrain.getType() == HitResult.Type.MISS ? farTarget : terrain.getLocation();
        // Takes the first entity within 0.15 of the segment. Dead entities, non-targets and any
        // RikaEntity belonging to this owner (matched by entity id or UUID) are excluded.
        EntityHitResult mob = TechniqueHits.first(owner, eye, endpoint, 0.15,
                target -> target.isAlive() && TechniqueHits.target(target, owner)
                        && !(target instanceof RikaEntity pet && (pet.ownerId() == owner.getId()
                        || owner.getUUID().equals(pet.ownerUuid()))));
        Vec3 aim = mob == null ? endpoint : mob.getLocation();
        // The beam origin depends on the direction, so refine both a few times.
        Vec3 direction = safeDirection(look, new Vec3(0, 0, 1));
        // Fixed-point refinement that starts from the look vector. If the aim point lands on the
        // origin, safeDirection keeps the previous estimate.
        for (int i = 0; i < 3; i++) {
            direction = safeDirection(aim.subtract(PureLovePose.origin(anchor, direction, age)), direction);
        }
        return direction;
    }

    /**
     * The `start` flag does not change anything here.
     */
    private void follow(ServerPlayer owner, RikaEntity riding, boolean start) {
        Vec3 wanted = aimedDirection(owner, riding.position(), age(), owner.getEyePosition(),
                owner.getLookAngle());
        this.entityData.set(DIRECTION, wanted.toVector3f());
        // Yaw is atan2(z, x) in degrees minus 90, so direction (0, 0, 1) gives atan2(1, 0) = 90
        // and yaw 0. Pitch is -asin(y), so straight up (y = 1) gives -90. Body and head are set to
        // match the yaw.
        riding.setYRot((float) (Math.atan2(wanted.z, wanted.x) * 180 / Math.PI) - 90);
        riding.yBodyRot = riding.getYRot(); riding.yHeadRot = riding.getYRot();
        riding.setXRot((float) (-Math.asin(wanted.y) * 180 / Math.PI));
        setPos(PureLovePose.origin(riding.position(), wanted, age()));
    }

    /**
     * Repeated calls do nothing. The owner's BEAM_READY is set 220 units past YutaRika.clock.
     */
    public void close() {
        if (closing()) return;
        this.entityData.set(CLOSE, age());
        RikaEntity riding = rika(); if (riding != null) riding.endBeam(this);
        ServerPlayer owner = owner();
        if (owner != null) owner.setData(YutaData.BEAM_READY, YutaRika.clock(owner) + 220L);
    }

    @Override public void tick() {
        super.tick();
        // The client only updates interpolation; all game effects run on the server.
        if (level().isClientSide()) { visualTick(); return; }
        this.entityData.set(AGE, age() + 1);
        // While closing, the server only ages the beam. fade(0) on the server equals 1 - (age -
        // closeAge) / 16, so the entity is discarded 16 ticks after close.
        if (closing()) { if (fade(0) <= 0) discard(); return; }
        ServerPlayer owner = owner(); RikaEntity riding = rika();
        // Any lost owner or companion, disabling effect, or age past 220 closes the beam. That
        // caps firing at ticks 141 through 220.
        if (owner == null || riding == null || YutaRika.current(owner) != riding || owner.level() != level()
                || !owner.isAlive() || riding.vanishing() || !riding.isAlive()
                || BlackRopeItem.disrupted(riding) || PrisonManager.suppressed(owner)
                || DomainManager.stunned(owner) || DomainManager.stunned(riding)
                || Knockout.active(owner) || Knockout.active(riding)
                || WorldSlash.bisected(owner) || age() > 220) { close(); return; }
        // The companion is frozen at its anchor and told the beam age before the aim is updated.
        riding.getNavigation().stop(); riding.setDeltaMovement(Vec3.ZERO);
        riding.setPos(anchor); riding.beamAge(age()); follow(owner, riding, false);
        // Ticks 1 to 140 are charge only; the release sound plays once, on tick 141.
        if (age() <= 140) return; if (age() == 141) level().playSound(null, blockPosition(),
                ModSounds.PURE_LOVE_RELEASE.get(), SoundSource.PLAYERS, 0.85f, 1);
        // Counters reset each tick, and impact() lets the first three of each kind through.
        terrainImpacts = 0; mobImpacts = 0;
        // Reach grows 4 blocks per tick after release: age 145 gives 20, and age 148 would give 32
        // but is capped to 28.08.
        double desiredRange = Math.min(28.080000000000002, (age() - 140) * 4.0);
        Vec3 dir = direction(); Vec3 start = position();
        boolean blocked = false; double range = desiredRange;
        // Steps every 0.5 blocks. An unloaded chunk, a block outside the world border, an
        // unbreakable block or a position the owner may not interact with stops the beam one step
        // short, never below 0, and marks it blocked.
        march:
        for (double distance = 0; distance < desiredRange; distance += 0.5) {
            Vec3 point = start.add(dir.scale(distance));
            BlockPos pos = BlockPos.containing(point);
            if (!level().hasChunkAt(pos) || !level().getWorldBorder().isWithinBounds(pos)
                    || level().getBlockState(pos).getDestroySpeed(level(), pos) < 0
                    || !level().mayInteract(owner, pos)) { range = Math.max(0, distance - 0.5); blocked = true; break; }
            // Crossing a fully open domain's edge stops the beam at that point without marking it
            // blocked, so no terrain impact is drawn there.
            for (UnlimitedVoidEntity domain : DomainManager.domains()) {
                if (domain.level() == level() && domain.fullyOpen() && !domain.closing()
                        && domain.contains(start) != domain.contains(point)) {
                    // Stop at an open domain's boundary.
                    range = distance; break march;
                }
            }
        }
        Vec3 rawEnd = start.add(dir.scale(range));
        // An InfinityFlow hit within 0.34 shortens the beam to the hit point and clears blocked.
        // The hit point then takes the place of the terrain impact.
        InfinityFlow.Hit block = InfinityFlow.first(this, owner, start, rawEnd, 0.34);
        if (block != null) { range = start.distanceTo(block.end(start, rawEnd)); blocked = false; }
        this.entityData.set(LENGTH, (float) range);
        // Damage ticks are the even ticks after release: 142, 144 and so on.
        Vec3 end = start.add(dir.scale(range)); boolean damageTick = (age() - 140) % 2 == 0;
        // The hit emits on every damage tick and on every fourth age in between.
        if (block != null && (damageTick || age() % 4 == 0)) block.emit(2, damageTick);
        // A blocked end shows a terrain impact every fourth tick.
        if (blocked && age() % 4 == 0) impact(end, 0);
        // Erasing reruns when reach grows by more than 0.01, the direction turns by more than
        // about 0.26 degrees (dot below 0.99999), or the origin moves more than 0.01 blocks.
        if (range > erasedLength + 0.01 || erasedDirection.dot(dir) < 0.99999
                || start.distanceToSqr(erasedOrigin) > 0.0001) {
            erase((ServerLevel) level(), owner, start, end, block != null); erasedLength = range;
            erasedDirection = dir; erasedOrigin = start;
        }
        // Damage is applied only on damage ticks.
        if (!damageTick) return;
        // The broad box spans the whole segment inflated by 0.8 and excludes the companion. Each
        // candidate is then tested exactly: its inflated box must contain the start or intersect
        // the segment. Players the owner cannot harm are skipped. Damage is 2.736 scaled by
        // Progression, and the mob impact plays only if hurtServer succeeds.
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, new AABB(start, end)
                .inflate(0.8), candidate -> candidate != riding && candidate.isAlive()
                && TechniqueHits.target(candidate, owner))) {
            if (target instanceof Player player && !owner.canHarmPlayer(player)) continue;
            AABB box = target.getBoundingBox().inflate(0.8);
            if ((box.contains(start) || box.clip(start, end).isPresent()) && target.hurtServer((ServerLevel) level(),
                    TechniqueDamageSources.pureLove(this, owner),
                    Progression.damage(owner, Technique.PURE_LOVE, 2.736F))) impact(target.getBoundingBox()
                    .getCenter(), 1);
        }
    }

    /**
     * Does nothing while block breaking is disabled. Otherwise it walks the segment in 1-block
     * steps, end included, and scans a cube of ERASE_RADIUS around each step. Only blocks whose
     * centres lie within the radius of the segment are kept.
     */
    private void erase(ServerLevel level, ServerPlayer owner, Vec3 start, Vec3 end, boolean deflected) {
        if (!TechniqueBlockBreaking.enabled(level)) return;
        double radius = PureLove.ERASE_RADIUS; Vec3 dir = direction();
        for (double d = 0; d <= start.distanceTo(end); d++) { Vec3 center = start.add(dir.scale(d));
            BlockPos min = BlockPos.containing(center.subtract(radius, radius, radius));
            BlockPos max = BlockPos.containing(center.add(radius, radius, radius));
            for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
                Vec3 target = Vec3.atCenterOf(pos);
                // When a hit cut the beam short, blocks past the end along the beam are left
                // alone. These skipped blocks are not added to visited.
                if (deflected && target.subtract(end).dot(dir) > 0) continue;
                // visited is added to right after the radius test. A block that then fails a later
                // check (unloaded, outside the border, forbidden, behind the start, or supporting
                // the owner) still stays recorded and is never retried.
                if (TechniqueHits.distanceSquared(target, start, end) > radius * radius
                        || !visited.add(pos.immutable()) || !level.hasChunkAt(pos)
                        || !level.getWorldBorder().isWithinBounds(pos) || !level.mayInteract(owner, pos)
                        || Vec3.atCenterOf(pos).subtract(start).dot(dir) < 0
                        || CasterSupport.isSupport(owner.getBoundingBox(), pos.getX(), pos.getY(), pos.getZ())) continue;
                // Air, unbreakable blocks and blocks vetoed by CommonHooks.canEntityDestroy are
                // skipped.
                BlockState state = level.getBlockState(pos); if (state.isAir() || state.getDestroySpeed(level, pos) < 0
                        || !CommonHooks.canEntityDestroy(level, pos, owner)) continue;
                if (TechniqueBlockBreaking.queue(level, pos)) impact(target, 0);
            }
        }
    }

    /**
     * kind 0 is terrain and 1 is a mob. Sound is throttled to once every 6 ticks across both
     * kinds. Volume is 0.48 for terrain and 0.6 for a mob, and pitch falls between 0.92 and 1.06.
     * Every tracking client receives the position, the reversed direction and the terrain flag.
     */
    private void impact(Vec3 position, int kind) {
        if ((kind == 0 ? terrainImpacts++ >= 3 : mobImpacts++ >= 3)) return;
        if (age() >= nextImpactSound) { nextImpactSound = age() + 6;
            level().playSound(null, position.x, position.y, position.z, ModSounds.PURE_LOVE_IMPACT.get(),
                    SoundSource.PLAYERS, kind == 0 ? 0.48f : 0.6f, 0.92f + random.nextFloat() * 0.14f); }
        PacketDistributor.sendToPlayersTrackingEntity(this, new PureLoveImpactPayload(position,
                direction().scale(-1), kind == 0));
    }

    /**
     * Removal on the server runs close() first, so the companion is told and BEAM_READY is set.
     */
    @Override public void remove(RemovalReason reason) { if (!level().isClientSide()) close(); super.remove(reason); }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(OWNER, -1);
        builder.define(RIKA, -1); builder.define(AGE, 0); builder.define(CLOSE, -1); builder.define(LENGTH, 0f);
        builder.define(DIRECTION, new Vector3f(0, 0, 1)); }
    /**
     * Nothing is saved. A reloaded beam therefore has no ownerUuid and closes on its first tick.
     */
    @Override protected void readAdditionalSaveData(ValueInput input) {}
    @Override protected void addAdditionalSaveData(ValueOutput output) {}
    /**
     * The beam cannot be hurt, picked or pushed by explosions.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean ignoreExplosion(Explosion explosion) { return true; }
    /**
     * Renders within 128 blocks, since 128 squared is 16384.
     */
    @Override public boolean shouldRenderAtSqrDistance(double distance) { return distance < 16384.0; }
}
