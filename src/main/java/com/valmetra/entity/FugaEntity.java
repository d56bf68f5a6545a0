/*
 * Runs a cast bolt as a four-phase state machine that advances one step per server tick. setup()
 * takes the caster's eye position, look direction and flags. CAST follows the caster until
 * castTicks, then moves a short way forward. FLIGHT steps the bolt along the synced direction
 * until a block, a target or the range stops it, which starts BEAM. BEAM waits 12 ticks, then
 * BURST grows a radius by age, damaging and erasing until age 86, when it scatters fire and
 * discards itself. Every phase change resets the synced age and refreshes the owner's cast
 * slowdown, and nothing is written to or read from saves.
 */
package com.valmetra.entity;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.CombatBlock;
import com.valmetra.ability.FugaAbility;
import com.valmetra.ability.FugaStats;
import com.valmetra.ability.SukunaTrueForm;
import com.valmetra.ability.TechniqueBlockBreaking;
import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.ability.TechniqueHits;
import com.valmetra.domain.DomainManager;
import com.valmetra.domain.ShrineManager;
import com.valmetra.network.TechniqueLaunchPayload;
import com.valmetra.sound.ModSounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Fuga: the cast, the bolt in flight, the held beam at the impact point and the expanding burst
 * that damages, erases blocks and finally scatters fire. Server-driven; the phase, its age and the
 * aim direction are synced for the renderer.
 */
public class FugaEntity extends Entity {
    /** Synced phase: the cast, the bolt in flight, the held beam, the burst. */
    public static final int CAST = 0, FLIGHT = 1, BEAM = 2, BURST = 3;

    /**
     * Network id of the owner, -1 until setup; range() resolves the owner through it because
     * ownerId is not synced.
     */
    private static final EntityDataAccessor<Integer> OWNER =
            SynchedEntityData.defineId(FugaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> AMPLIFIED =
            SynchedEntityData.defineId(FugaEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(FugaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AGE =
            SynchedEntityData.defineId(FugaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3fc> DIRECTION =
            SynchedEntityData.defineId(FugaEntity.class, EntityDataSerializers.VECTOR3);

    /**
     * Server-only owner UUID, null until setup and never saved, so a reloaded entity has no owner
     * and discards itself on its first server tick.
     */
    private UUID ownerId;
    /**
     * Distance covered in FLIGHT so far; each step is capped by range minus this value, so the
     * total never passes the range.
     */
    private double traveled;
    /**
     * Radius up to which blocks have already been queued for breaking, so each tick's erase only
     * scans the new shell.
     */
    private double erased;
    /**
     * UUIDs already struck by the burst; a failed add means the entity was hit on an earlier tick
     * and is skipped.
     */
    private final Set<UUID> hit = new HashSet<>();
    /**
     * Advanced only on the client, in tick, to smooth the synced position.
     */
    private final InterpolationHandler interpolation = new InterpolationHandler(this, 2);

    /** True when an amplified cast was started inside the owner's own fully open shrine. */
    public boolean shrineEmpowered() {
        return entityData.get(SHRINE_EMPOWERED);
    }

    private static final EntityDataAccessor<Boolean> SHRINE_EMPOWERED =
            SynchedEntityData.defineId(FugaEntity.class, EntityDataSerializers.BOOLEAN);

    public FugaEntity(EntityType<? extends FugaEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    /**
     * Must run before the first tick, since ownerId is null until then and tick would discard the
     * entity.
     */
    public void setup(ServerPlayer p, boolean amplified) {
        ownerId = p.getUUID();
        entityData.set(OWNER, p.getId());
        entityData.set(AMPLIFIED, amplified);
        // Empowered only if amplified and the caster stands inside their own fully open shrine.
        boolean empowered = amplified && ShrineManager.shrines().stream()
                .anyMatch(d -> d.openType() && p.getUUID().equals(d.ownerUuid())
                        && d.fullyOpen() && d.contains(p.position()));
        entityData.set(SHRINE_EMPOWERED, empowered);
        entityData.set(DIRECTION, p.getLookAngle().toVector3f());
        setPos(p.getEyePosition());
    }

    public int ownerEntityId() {
        return entityData.get(OWNER);
    }

    public boolean amplified() {
        return entityData.get(AMPLIFIED);
    }

    public FugaStats stats() {
        // Rebuilt from the synced flags on every call, so client and server derive the same stats.
        return shrineEmpowered() ? FugaStats.of(amplified()).shrineEmpowered() : FugaStats.of(amplified());
    }

    /** Base range scaled by the owner's true-form range multiplier. */
    public double range() {
        // If the synced id does not resolve to a Player, for example before setup, null is passed
        // as the owner.
        return stats().range() * SukunaTrueForm.range(level().getEntity(ownerEntityId()) instanceof Player sp ? sp : null);
    }

    public int phase() {
        return entityData.get(PHASE);
    }

    public float phaseAge(float partial) {
        return entityData.get(AGE) + partial;
    }

    public Vector3fc direction() {
        return entityData.get(DIRECTION);
    }

    /** Offset from the eye to the bow grip: forward, to the side and below eye level, with the
     *  forward reach and drop depending on the true-form factor (0 or 1). */
    public static Vec3 bowGrip(Vec3 forward, float trueForm) {
        // For forward (0,0,1), forward × up is (-1,0,0), which scale(-0.24) turns into +0.24 on X.
        // When looking almost straight up or down the cross product nearly vanishes, so X is used
        // instead.
        Vec3 side = forward.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 1.0e-4) {
            side = new Vec3(1, 0, 0);
        }

        // With trueForm 0 the grip is 0.85 ahead and 0.15 down. With trueForm 1 it is 0.76 ahead
        // and 0.47 down.
        return forward.scale(0.85 - 0.09 * trueForm)
                .add(side.normalize().scale(-0.24))
                .add(0, -0.15 - 0.32 * trueForm, 0);
    }

    public boolean isCasting() {
        return phase() == CAST;
    }

    public @Nullable ServerPlayer owner() {
        // Returns null on the client, before setup, or when no online player has this UUID.
        if (!(level() instanceof ServerLevel server) || ownerId == null) {
            return null;
        }
        return server.getServer().getPlayerList().getPlayer(ownerId);
    }

    @Override
    public InterpolationHandler getInterpolation() {
        return interpolation;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Visible out to 160 blocks.
        return distance < 160.0 * 160.0;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Returning false means no damage source can harm or remove this entity.
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The direction defaults to +Z until setup overwrites it with the caster's look.
        builder.define(SHRINE_EMPOWERED, false);
        builder.define(OWNER, -1);
        builder.define(AMPLIFIED, false);
        builder.define(PHASE, CAST);
        builder.define(AGE, 0);
        builder.define(DIRECTION, new Vector3f(0, 0, 1));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {}

    /**
     * Resetting AGE makes the 12-tick beam and the 86-tick burst count from the start of their own
     * phase.
     */
    private void phase(int phase) {
        entityData.set(PHASE, phase);
        entityData.set(AGE, 0);
        // Refresh the owner's cast slowdown on every phase change.
        ServerPlayer p = owner();
        if (p != null) {
            FugaAbility.updateCastSlow(p);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // The slowdown refresh runs only after the superclass has removed the entity.
        super.remove(reason);
        // Refresh the owner's cast slowdown once the entity is gone.
        ServerPlayer p = owner();
        if (p != null) {
            FugaAbility.updateCastSlow(p);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Clients only interpolate; all phase logic runs on the server.
        if (!(level() instanceof ServerLevel server)) {
            interpolation.interpolate();
            return;
        }
        ServerPlayer p = owner();
        // This check runs before any phase, so the owner dying, leaving or losing Sukuna ends the
        // technique at any stage.
        if (p == null || !p.isAlive() || !AbilityManager.isSukuna(p)) {
            discard();
            return;
        }
        // Age is incremented before the switch, so a phase sees age 1 on its first tick.
        int age = entityData.get(AGE) + 1;
        entityData.set(AGE, age);

        switch (phase()) {
            case CAST -> {
                // Spectating, being stunned or casting a domain cancels the cast.
                if (p.isSpectator() || DomainManager.stunned(p) || DomainManager.casting(p)) {
                    discard();
                    return;
                }
                Vec3 look = p.getLookAngle();
                entityData.set(DIRECTION, look.toVector3f());
                setPos(p.getEyePosition());
                // The voice line plays 48 ticks before the release.
                if (age == stats().castTicks() - 48) {
                    server.playSound(null, p.getX(), p.getEyeY(), p.getZ(), ModSounds.FUGA_VOICE.get(),
                            SoundSource.PLAYERS, 1.8f, 1.0f);
                }
                if (age >= stats().castTicks()) {
                    server.playSound(null, p.getX(), p.getEyeY(), p.getZ(), ModSounds.FUGA_LAUNCH.get(),
                            SoundSource.PLAYERS, 1.3f, 1.0f);
                    // Sent to the owner and to trackers, using the bow grip at the current look,
                    // with a true-form factor of 1 or 0.
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, new TechniqueLaunchPayload(
                            p.getEyePosition().add(
                                    FugaEntity.bowGrip(look, SukunaTrueForm.active(p) ? 1f : 0f)),
                            look, true, amplified()));
                    // The clip from the eye to the spawn point 0.8 ahead catches a wall the bolt
                    // would otherwise start inside.
                    Vec3 spawn = p.getEyePosition().add(look.scale(0.8));
                    BlockHitResult block = server.clip(new ClipContext(p.getEyePosition(), spawn,
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                    if (block.getType() != HitResult.Type.MISS) {
                        // A block right in front of the bow: detonate at its face.
                        impact(server, block.getLocation());
                        return;
                    }
                    setPos(spawn);
                    phase(FLIGHT);
                }
            }
            case FLIGHT -> {
                Vec3 from = position();
                // The step is min(speed, range - traveled), floored at 0. For example, with speed
                // 4, range 30 and traveled 28 the step is 2.
                Vec3 travel = new Vec3(direction()).scale(Math.max(0.0, Math.min(stats().speed(), range() - traveled)));
                Vec3 to = from.add(travel);
                // Fluids don't stop the bolt.
                BlockHitResult block = server.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this));
                if (block.getType() != HitResult.Type.MISS) {
                    to = block.getLocation();
                }
                // A target along this tick's segment stops the bolt first.
                EntityHitResult mob = TechniqueHits.first(this, from, to, 0.22,
                        e -> e.isAlive() && TechniqueHits.target(e, p));
                if (mob != null) {
                    impact(server, mob.getLocation());
                    return;
                }
                // Adds the real distance, which is shorter than the step when a block clipped the
                // segment.
                traveled += from.distanceTo(to);
                setPos(to);
                // The 0.001 slack stops floating-point error from leaving the bolt just short of
                // range and taking a near-zero extra step.
                if (block.getType() != HitResult.Type.MISS || traveled >= range() - 0.001) {
                    impact(server, to);
                }
            }
            case BEAM -> {
                // Hold the beam for 12 ticks, then burst.
                if (age >= 12) {
                    phase(BURST);
                    server.playSound(null, getX(), getY(), getZ(), ModSounds.FUGA_BLAST.get(),
                            SoundSource.PLAYERS, 5.0f, amplified() ? 0.9f : 1.0f);
                }
            }
            case BURST -> {
                // Strike runs before erase each tick, using the same age-based radius.
                double radius = stats().burstRadius(age);
                strike(server, p, radius);
                erase(server, p, radius);
                // The burst ends at age 86, counted from the start of BURST.
                if (age >= 86) {
                    scatterFire(server, p);
                    discard();
                }
            }
            default -> {
            }
        }
    }

    /** Stops the bolt at the point and starts the beam phase. */
    private void impact(ServerLevel server, Vec3 point) {
        // Lifts the point 0.08 above the hit location, so a point on a floor sits just above it.
        setPos(point.x, point.y + 0.08, point.z);
        phase(BEAM);
        server.playSound(null, getX(), getY(), getZ(), ModSounds.FUGA_BEAM.get(),
                SoundSource.PLAYERS, 2.0f, 1.0f);
    }

    /** Damages, ignites and knocks back each target once, as soon as the burst reaches its box. */
    private void strike(ServerLevel server, ServerPlayer p, double radius) {
        // The box is only a coarse filter; the exact sphere test uses the nearest point of each
        // bounding box.
        AABB box = new AABB(position(), position()).inflate(radius);
        for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && TechniqueHits.target(e, p))) {
            AABB eb = e.getBoundingBox();
            // Clamping the centre into the box gives its closest point. For example, with the
            // centre at x=0 and a box spanning x 2 to 3, near.x is 2.
            Vec3 near = new Vec3(clamp(getX(), eb.minX, eb.maxX), clamp(getY(), eb.minY, eb.maxY),
                    clamp(getZ(), eb.minZ, eb.maxZ));
            // The distance test runs first, so only entities actually inside the sphere are
            // recorded in hit.
            if (near.distanceToSqr(position()) > radius * radius || !hit.add(e.getUUID())) {
                continue;
            }
            e.hurtServer(server, TechniqueDamageSources.technique(this, p), stats().damage());
            e.igniteForSeconds(6.0f);
            // Pushes away from the centre with strength 0.8 plus 0.25 upward, scaled by the
            // target's knockback multiplier. No push is applied when the target sits on the
            // centre, where normalizing would fail.
            Vec3 push = e.position().subtract(position());
            if (push.lengthSqr() > 1.0e-4) {
                e.push(push.normalize().scale(0.8).add(0, 0.25, 0)
                        .scale(CombatBlock.knockbackMultiplier(e)));
            }
        }
    }

    /** Queues breaking for the blocks in the shell between the last erased radius and the current
     *  one, sparing blocks within 3 blocks of the owner, unloaded chunks and unbreakable blocks. */
    private void erase(ServerLevel server, ServerPlayer p, double radius) {
        // Skips the scan unless the radius grew by more than 0.005 since the last erase.
        if (radius <= erased + 0.005) {
            return;
        }
        // For radius 2.3, r is 3, so a 7×7×7 cube is scanned and blocks whose centres lie between
        // erased and 2.3 are kept.
        int r = (int) Math.ceil(radius);
        BlockPos center = blockPosition();
        double r2 = radius * radius;
        double inner2 = erased * erased;
        for (BlockPos at : BlockPos.betweenClosed(center.offset(-r, -r, -r), center.offset(r, r, r))) {
            double d2 = Vec3.atCenterOf(at).distanceToSqr(position());
            if (d2 > r2 || d2 < inner2) {
                continue;
            }
            // The 9 is 3 squared, measured from the owner's feet position.
            if (Vec3.atCenterOf(at).distanceToSqr(p.position()) < 9) {
                continue;
            }
            if (!server.hasChunkAt(at)) {
                continue;
            }
            BlockState state = server.getBlockState(at);
            // A negative destroy speed marks an unbreakable block, and very high explosion
            // resistance also exempts a block.
            if (state.isAir() || state.getDestroySpeed(server, at) < 0 || state.getBlock().getExplosionResistance() >= 3_600_000f) {
                continue;
            }
            TechniqueBlockBreaking.queue(server, at);
        }
        // Stored only after the scan, so the next tick starts its shell at this radius.
        erased = radius;
    }

    /** Places fire on up to a capped number of randomly chosen spots within the radius, where
     *  block breaking is enabled and the owner may build. */
    private void scatterFire(ServerLevel server, ServerPlayer p) {
        if (!TechniqueBlockBreaking.enabled(server)) {
            return;
        }
        // Uses the stats' fixed radius, not the age-based burst radius.
        double radius = stats().radius();
        int r = (int) Math.ceil(radius);
        int placed = 0;
        // The cap is 46 fires when amplified and 30 otherwise.
        int limit = amplified() ? 46 : 30;
        ArrayList<BlockPos> candidates = new ArrayList<>();
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                // Restricts the columns to a disc in X and Z.
                if (x * x + z * z > radius * radius) {
                    continue;
                }
                // Scan the column top-down for the first air block fire can sit in.
                for (int y = r; y >= -r - 1; y--) {
                    BlockPos at = blockPosition().offset(x, y, z);
                    if (!server.hasChunkAt(at) || !server.getWorldBorder().isWithinBounds(at)) {
                        break;
                    }
                    if (!server.getBlockState(at).isAir()) {
                        continue;
                    }
                    // Adds 0.5 slack to the sphere test because block centres are measured.
                    if (Vec3.atCenterOf(at).distanceToSqr(position()) > (radius + 0.5) * (radius + 0.5)) {
                        continue;
                    }
                    BlockState fire = Blocks.FIRE.defaultBlockState();
                    if (fire.canSurvive(server, at) && server.mayInteract(p, at)) {
                        candidates.add(at.immutable());
                        break;
                    }
                }
            }
        }
        // The shuffle is seeded from the entity's UUID bits, so the chosen spots depend only on
        // this entity.
        Collections.shuffle(candidates, new Random(getUUID().getLeastSignificantBits()));
        for (BlockPos at : candidates) {
            // Post-increment lets exactly the first limit shuffled candidates through.
            if (placed++ >= limit) {
                break;
            }
            // UPDATE_ALL notifies neighbours and clients of the new fire.
            server.setBlock(at, Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Limits value to the range min to max; it expects min not above max.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
