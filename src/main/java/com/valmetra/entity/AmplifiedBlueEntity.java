package com.valmetra.entity;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.BlackFlash;
import com.valmetra.ability.TechniqueBlockBreaking;
import com.valmetra.ability.TechniqueHits;
import com.valmetra.network.BlueDebrisPayload;
import com.valmetra.particle.ModParticles;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Amplified Blue projectile: a compression sphere that follows the owner's aim
 * until released, then stays anchored. Once past its cast phase it eats the
 * blocks inside its radius.
 *
 * Two radii:
 * <ul>
 *   <li>{@link #ERASE_RADIUS} — block demolition, scaled by Black Flash. Sampled as a
 *       Euclidean sphere.</li>
 *   <li>{@link #PULL_RADIUS} — entity attraction, scaled by Black Flash; wider than
 *       the break radius.</li>
 * </ul>
 */
public class AmplifiedBlueEntity extends BlueEntity {
    /** Ticks spent forming before the sphere starts breaking blocks. */
    public static final int CAST_TICKS = 6;
    public static final int ACTIVE_TICKS = 140;
    /**
     * 146 ticks, before extraLifetime is added.
     */
    public static final int MAX_LIFETIME = CAST_TICKS + ACTIVE_TICKS;

    /** Entity-pull reach, scaled by Black Flash. Wider than the break radius. */
    public static final double PULL_RADIUS = 4.8;
    /** Block-demolition reach in blocks, scaled by Black Flash. */
    public static final int ERASE_RADIUS = 4;
    /**
     * Each tick covers half the remaining gap, so an 8-block gap shrinks to 4, 2, then 1 over
     * three ticks.
     */
    public static final double FOLLOW_LERP = 0.50;
    public static final float DAMAGE_PER_SECOND = 2.2f;
    public static final double MAX_FOLLOW_DISTANCE = 8.0;
    /** Closest the compression sphere forms to its owner. */
    public static final double MIN_FOLLOW_DISTANCE = 1.0;
    /** Step by which the follow distance changes. */
    public static final double FOLLOW_STEP = 0.5;
    public static final float TOOL_SPEED = 29.0f;
    /** Max crumbling fragments sent per server tick; keeps the debris packet small. */
    private static final int MAX_DEBRIS_PER_TICK = 16;
    public static final int DEBRIS_LIFETIME = 26;

    /**
     * Synced to clients: false while the sphere follows its owner's aim, true once
     * it has been released and holds its position.
     */
    private static final EntityDataAccessor<Boolean> DATA_ANCHORED =
        SynchedEntityData.defineId(AmplifiedBlueEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Client-side bridge to the controlling player. The controlling client moves its own
     * orb locally instead of waiting on server position updates.
     */
    public static @Nullable ClientControl clientControl;

    public interface ClientControl {
        /** True for the orb this client is actually aiming (that one moves locally). */
        boolean controls(AmplifiedBlueEntity orb);

        /** Where the held orb forms. */
        Vec3 aimPoint();
    }

    /** Guards {@link #notifyEnded} so the owner is told only once. */
    private boolean endNotified;
    private static final int ERASE_FLAGS = 290;

    public AmplifiedBlueEntity(EntityType<? extends AmplifiedBlueEntity> type, Level level) {
        super(type, level);
        // Field initializers have already run here. With -1 as the default, a block with no shown
        // crack reads -1, so stage 0 still counts as a change and is sent. It also lets clearCrack
        // skip blocks that were never cracked.
        crackStage.defaultReturnValue(-1);
    }

    // --- Amplified variant of the seam ---------------------------------
    @Override public boolean isAmplified() { return true; }
    @Override public int getMaxLifetime() { return MAX_LIFETIME + extraLifetime(); }
    @Override public int getCastTicks() { return CAST_TICKS; }
    public boolean isAnchored() { return entityData.get(DATA_ANCHORED); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ANCHORED, false);
    }

    @Override
    protected boolean isLocalClientAuthoritative() {
        // Only a client whose bridge claims this orb moves it locally. The server and other
        // viewers never do.
        return level().isClientSide() && clientControl != null && clientControl.controls(this);
    }

    /**
     * On the controlling client, skip the entity interpolator and blend toward the
     * aim point directly.
     */
    @Override
    protected void clientMove() {
        if (isLocalClientAuthoritative()) {
            interpolation.cancel();
            Vec3 aim = clientControl.aimPoint();
            Vec3 here = getCenter().lerp(aim, FOLLOW_LERP);
            // setPos takes the feet position, so half the box height is subtracted to put the
            // center on the aim.
            setPos(here.x, here.y - getBbHeight() * 0.5, here.z);
        } else {
            super.clientMove(); // everyone else keeps the server interpolation
        }
    }

    @Override public double getPullRadius() { return PULL_RADIUS * BlackFlash.rangeMultiplier(this, getOwnerEntityId()); }
    @Override public float getDamagePerSecond() { return DAMAGE_PER_SECOND; }

    /**
     * The follow distance ahead of the owner's eyes, clamped so the sphere never
     * forms inside or too far from its owner.
     */
    public static double clampDistance(double requested) {
        // For example, 12 becomes 8 and 0.2 becomes 1.
        return Math.max(MIN_FOLLOW_DISTANCE, Math.min(MAX_FOLLOW_DISTANCE, requested));
    }

    public static Vec3 aimPoint(Player player, double requested) {
        // Black Flash scales after clamping, so the sphere can form beyond 8 blocks.
        return player.getEyePosition().add(player.getLookAngle()
                .scale(clampDistance(requested) * BlackFlash.multiplier(player)));
    }

    /** Where the orb is born: the owner's aim at the maximum follow distance. */
    public static Vec3 spawnPoint(Player player) {
        return TechniqueHits.aim(player,
                aimPoint(player, MAX_FOLLOW_DISTANCE));
    }

    @Override
    protected void serverTick(ServerLevel level) {
        Player player = getOwnerPlayer();
        if (isCollapsing()) {
            // Collapsing: nothing left to steer or break.
        } else if (player == null || !player.isAlive() || player.level() != level) {
            beginCollapse();
        } else {
            // Once the owner stops holding the technique, the sphere anchors where it is.
            boolean holding = isAnchored()
                    || AbilityManager.isHoldingAmplified(player.getUUID());
            if (!holding) {
                entityData.set(DATA_ANCHORED, true);
                // The position is pushed once at release. The controlling client, which was moving
                // its own copy, snaps to the server's spot.
                syncPosition(level);
            }
            if (!isAnchored()) {
                followAim(player);
            }
            // Nothing breaks during the first CAST_TICKS ticks.
            if (!isCasting()) {
                breakBlocks(level);
            }
        }
        super.serverTick(level);
    }

    @Override
    protected void onCollapseStarted() {
        // The technique ends when the collapse starts; pending cracks are cleared with it.
        notifyEnded();
        clearAllCracks();
        if (level() instanceof ServerLevel level) {
            syncPosition(level);
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Cleanup runs only on the server. endNotified keeps the owner from hearing twice when the
        // collapse already notified.
        if (!level().isClientSide()) {
            notifyEnded();
            clearAllCracks();
        }
        super.remove(reason);
    }

    private void notifyEnded() {
        // An orb with no owner id never notifies.
        if (!endNotified && ownerId != null) {
            endNotified = true;
            AbilityManager.onAmplifiedEnded(
                    ownerId, level().getGameTime(), getOwnerPlayer());
        }
    }

    private void syncPosition(ServerLevel level) {
        level.getChunkSource().sendToTrackingPlayers(this,
                ClientboundEntityPositionSyncPacket.of(this));
    }

    private void followAim(Player player) {
        Vec3 target = aimPoint(player, AbilityManager.getFollowDistance(player.getUUID()));
        Vec3 previous = getCenter();
        Vec3 next = previous.lerp(target, FOLLOW_LERP);
        setPos(next.x, next.y - getBbHeight() * 0.5, next.z);
    }

    /** Accumulated break progress per block. */
    private final Long2FloatOpenHashMap breakProgress = new Long2FloatOpenHashMap();
    /** Crack stage shown on each partly eaten block. */
    private final Long2IntOpenHashMap crackStage = new Long2IntOpenHashMap();

    /**
     * Eats blocks inside a Euclidean sphere. Each block gains progress per tick based on
     * its hardness; crack stages are shown while it breaks, and broken blocks are queued
     * and reported to clients as debris.
     */
    private void breakBlocks(ServerLevel level) {
        Vec3 sphereFloat = getCenter();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos sphere = BlockPos.containing(sphereFloat);
        float r = ERASE_RADIUS * BlackFlash.rangeMultiplier(this, getOwnerEntityId());
        // Adds half a block of slack. At r = 4 the bound is 20.25, so an offset like (4, 2, 0),
        // with squared length 20, is included.
        double rOuterSq = (r + 0.5) * (r + 0.5);

        BlockPos.MutableBlockPos sweepPos = new BlockPos.MutableBlockPos();
        LongOpenHashSet inside = new LongOpenHashSet();
        int debrisBudget = MAX_DEBRIS_PER_TICK;
        ArrayList<Long> debrisSpots = new ArrayList<>(MAX_DEBRIS_PER_TICK);
        ArrayList<Integer> debrisBlocks = new ArrayList<>(MAX_DEBRIS_PER_TICK);
        for (int dx = -Mth.ceil(r); dx <= r; dx++) {
            for (int dy = -Mth.ceil(r); dy <= r; dy++) {
                for (int dz = -Mth.ceil(r); dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz > rOuterSq) continue;
                    sweepPos.set(sphere.getX() + dx, sphere.getY() + dy, sphere.getZ() + dz);
                    if (level.isOutsideBuildHeight(sweepPos)) continue;
                    BlockState state = level.getBlockState(sweepPos);
                    float hardness = state.getDestroySpeed(level, sweepPos);
                    // Air and blocks with negative hardness never enter the inside set.
                    if (state.isAir() || hardness < 0) {
                        continue; // never break unbreakable blocks
                    }
                    long key = sweepPos.asLong();
                    // Recorded before the pending check, so blocks already queued keep their
                    // progress entry.
                    inside.add(key);
                    if (TechniqueBlockBreaking.pending(level, sweepPos)) {
                        continue;
                    }
                    // Liquids and instant-break blocks go in one tick.
                    boolean liquid = state.getBlock() instanceof LiquidBlock;
                    float gain = 1f;
                    if (!liquid && hardness > 0) {
                        // At hardness 1.5 the base gain is 29 / 1.5 / 30 ≈ 0.64, multiplied by
                        // stagger (about 0.70 to 1.59), so such a block goes in one or two ticks.
                        // At hardness 50 the base is ≈ 0.019 and the block takes dozens of ticks.
                        gain = (29f / hardness / 30f) * stagger(key, dx, dy, dz, Mth.ceil(r));
                    }
                    float done = breakProgress.get(key) + gain;
                    if (done < 1f) {
                        breakProgress.put(key, done);
                        // Only slow blocks show cracks. Those that break in about four ticks or
                        // fewer don't.
                        if (gain < 0.25f) {
                            // Progress 0.37 shows stage 3. Stage 9 is the last.
                            int stage = Math.min(9, (int) (done * 10f));
                            if (stage != crackStage.get(key)) {
                                crackStage.put(key, stage);
                                level.destroyBlockProgress(crackId(key), BlockPos.of(key), stage);
                            }
                        }
                        continue;
                    }
                    // At most 16 fragments per tick are reported. Further blocks still break, and
                    // liquids never make debris.
                    if (!liquid && debrisSpots.size() < debrisBudget) {
                        debrisSpots.add(key);
                        debrisBlocks.add(Block.getId(state));
                    }
                    TechniqueBlockBreaking.queue(level, sweepPos);
                    breakProgress.remove(key);
                    clearCrack(level, key);
                }
            }
        }
        // Forget blocks that are no longer inside the sphere.
        if (!breakProgress.isEmpty()) {
            LongIterator keys = breakProgress.keySet().iterator();
            while (keys.hasNext()) {
                long key = keys.nextLong();
                if (!inside.contains(key)) {
                    // This removes the entry from breakProgress itself, through its key set.
                    keys.remove();
                    clearCrack(level, key);
                }
            }
        }
        if (!debrisSpots.isEmpty()) {
            PacketDistributor.sendToPlayersTrackingEntity(this,
                    new BlueDebrisPayload(getId(), debrisSpots, debrisBlocks));
        }
    }

    private void clearCrack(ServerLevel level, long key) {
        // Reads -1 for a block that never showed a crack, so nothing is sent for it.
        int stage = crackStage.remove(key);
        if (stage >= 0) {
            level.destroyBlockProgress(crackId(key), BlockPos.of(key), -1);
        }
    }

    private void clearAllCracks() {
        if (!(level() instanceof ServerLevel level)) return;
        for (long key : crackStage.keySet().toLongArray()) {
            // Progress -1 removes the crack overlay for that breaker id.
            level.destroyBlockProgress(crackId(key), BlockPos.of(key), -1);
        }
        crackStage.clear();
        breakProgress.clear();
    }

    /**
     * Break-rate factor: blocks near the core break faster than those at the rim,
     * and a per-block hash jitters the rate so the front isn't uniform.
     */
    private static float stagger(long key, int dx, int dy, int dz, int radius) {
        // dist runs from 0 at the core to about 1 at the rim, so the first factor falls from 1.35
        // to about 0.85.
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / (radius + 0.5F);
        int h = (int) (key ^ key >>> 29) * 668265261;
        // 16 hash bits give jitter in [0, 1], so the second factor spans 0.82 to 1.18.
        float jitter = (h >>> 8 & 0xffff) / 65535.0F;
        return (1.35F - 0.5F * dist) * (0.82F + 0.36F * jitter);
    }

    /** Negative per-block breaker id, kept apart from entity ids. */
    private static int crackId(long blockKey) {
        // Folds the 64-bit key to 32 bits, scatters it, keeps 30 bits and maps them into
        // -2^30..-1. The ids therefore never meet non-negative entity ids, though two blocks can
        // share one.
        int h = (int) (blockKey ^ (blockKey >>> 32));
        h *= -1640531527; // golden-ratio scatter
        return -1 - (h & 0x3FFFFFFF);
    }

    // --- Client: debris of eaten blocks -----------------
    /**
     * A broken block's fragment on the client; its motion is computed at render time
     * from its age.
     */
    public record Debris(double x, double y, double z, BlockState state,
            int born, float seed, int light) {}

    private final List<Debris> clientDebris = new ArrayList<>();

    /** Adds a debris fragment for a broken block, dropping the oldest beyond 120. */
    public void addClientDebris(BlockPos pos,
            BlockState state, int light) {
        // Beyond 120 fragments the oldest one is dropped.
        if (clientDebris.size() >= 120) clientDebris.removeFirst();
        clientDebris.add(new Debris(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                state, tickCount, random.nextFloat(), light));
    }

    public List<Debris> getClientDebris() {
        return clientDebris;
    }

    /** Ticks of path kept for the wake. */
    private static final int WAKE_POINTS = 12;
    /** Client-side origin positions of the last WAKE_POINTS ticks, oldest first; the newest is the current one. */
    private final List<Vec3> wake = new ArrayList<>();

    public int wakeSize() {
        return wake.size();
    }

    public Vec3 wakePoint(int index) {
        return wake.get(index);
    }

    /** A short inward burst of sparks while the sphere forms. */
    @Override
    protected void spawnClientParticles() {
        super.spawnClientParticles();
        if (tickCount > 8) return;
        Vec3 c = getCenter();
        float ramp = Math.min(1f, tickCount / 3f);
        // A smoothstep ramp: tick 0 spawns none, tick 1 spawns 2, tick 2 spawns 7, and tick 3
        // onward spawns 9. Nothing spawns after tick 8.
        int spawned = Math.round(9f * ramp * ramp * (3f - 2f * ramp));
        for (int i = 0; i < spawned; i++) {
            Vec3 dir = randomUnit();
            // Particles start 2.0 to 3.8 blocks out. The center is passed as the last three
            // arguments.
            double k = 2.0 + random.nextDouble() * 1.8;
            level().addParticle(
                    i % 3 == 0 ? (ParticleOptions) ModParticles.WHITE_SPARK.get()
                            : (ParticleOptions) ModParticles.BLUE_MOTE.get(),
                    c.x + dir.x * k, c.y + dir.y * k, c.z + dir.z * k,
                    c.x, c.y, c.z);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            wake.add(position());
            while (wake.size() > WAKE_POINTS) wake.removeFirst();
        }
        if (level().isClientSide() && !clientDebris.isEmpty()) {
            // A fragment is dropped once it is older than DEBRIS_LIFETIME (26) ticks.
            clientDebris.removeIf(d -> tickCount - d.born() > DEBRIS_LIFETIME);
        }
    }
}
