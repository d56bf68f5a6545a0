/*
 * Removes blocks broken by player techniques a little at a time, capping removals, debris puffs
 * and break sounds per level and per game tick. `blast` records an active blast, then runs a
 * vanilla explosion. During that call the Detonate handlers match the event to the blast: the
 * HIGHEST one adds fluid cells for an amplified Red, and the LOWEST one copies the affected blocks
 * and empties the list so vanilla breaks nothing. `blast` then hands each captured block to
 * `queue`. `queue` removes a block at once when that level has nothing waiting and budget remains;
 * otherwise it appends the block to a per-level FIFO that `tick` drains. Budgets reset whenever
 * the level's game time changes, and all state is dropped when the server stops.
 */
package com.valmetra.ability;

import com.valmetra.entity.RedEntity;
import com.valmetra.mob.JjkMobRules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Shared block-destruction settling for player techniques. A vanilla explosion picks the blocks,
 * then they are removed gradually under a per-tick budget:
 *
 * <ul>
 * <li>vanilla's exploder is the ground truth ({@code ExplosionEvent.Detonate} filtered by
 *     level/source/center, so another mod's explosion is untouched);</li>
 * <li>the chosen blocks are removed over several ticks instead of all at once;</li>
 * <li>only a capped number of debris puffs and break sounds is emitted per server tick.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "valmetra")
public final class TechniqueBlockBreaking {
    /** Block-update flags used when clearing a broken block. */
    private static final int FLAGS = 306;
    /**
     * Most removals per level per game tick. Immediate removals and the queue drain share this
     * count, so a busy tick leaves less for `tick`.
     */
    static final int PER_TICK = 1024;
    /**
     * Most debris puff bursts per level per tick.
     */
    static final int PUFFS = 16;
    /**
     * Only the first this-many bursts in a tick are full six-particle bursts; later ones are
     * thinned by hash.
     */
    static final int FULL = 4;
    /**
     * Most break sounds per level per tick, counted only among bursts that were actually emitted.
     */
    static final int SOUNDS = 3;

    /** The shared terrain-damage switch; levels that are not server levels always allow it. */
    public static boolean enabled(Level level) {
        // Any non-server level returns true; a server level returns the value of the
        // technique-destruction game rule.
        return !(level instanceof ServerLevel server)
                || (Boolean) server.getGameRules().get((GameRule) JjkMobRules.TECHNIQUE_DESTRUCTION.get());
    }

    /**
     * Snapshot of the block state at queue time; `tick` drops the entry if the block has since
     * changed. When `evaporate` is set, only the water or lava is taken out.
     */
    private record Breaking(BlockPos pos, BlockState state, boolean evaporate) {
    }

    /**
     * Per-level counters for the game tick in `time`. `Long.MIN_VALUE` forces a reset on first
     * use.
     */
    private static final class Budget {
        long time = Long.MIN_VALUE;
        int broken;
        int puffs;
        int sounds;
    }

    /**
     * Queues are keyed by level identity. Keying on `pos.asLong()` keeps FIFO order and holds one
     * entry per position, and replacing an entry leaves its place in the order unchanged.
     */
    private static final Map<ServerLevel, LinkedHashMap<Long, Breaking>> PENDING = new IdentityHashMap<>();
    private static final Map<ServerLevel, Budget> BUDGETS = new IdentityHashMap<>();

    /**
     * `blocks` is filled by the LOWEST Detonate handler and `fluidOnly` by `evaporateRed`; both
     * are read after `explode` returns.
     */
    private record Blast(ServerLevel level, Entity source, Vec3 center, List<BlockPos> blocks,
                         Set<BlockPos> fluidOnly) {
    }

    /**
     * The blast whose explosion is running now. It is saved and restored around each call, so an
     * explosion nested inside another one leaves the outer blast matchable again afterwards.
     */
    private static Blast activeBlast;

    /** Explosion calculator that affects blocks only: no entity damage and no knockback. */
    private static final ExplosionDamageCalculator BLOCKS_ONLY = new ExplosionDamageCalculator() {
        public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
            return false;
        }

        public float getKnockbackMultiplier(Entity entity) {
            return 0f;
        }
    };

    /** Queues a block for removal, or removes it at once when nothing waits and budget remains. */
    public static boolean queue(ServerLevel level, BlockPos pos) {
        return queue(level, pos, false);
    }

    /**
     * Returns true when the block was removed, was queued, or was already queued. A pending entry
     * with the same state is kept unless it is evaporate-only and this request is a full break;
     * then it is replaced in place, so the block will be fully removed.
     */
    private static boolean queue(ServerLevel level, BlockPos pos, boolean evaporate) {
        if (!enabled(level)) return false;
        if (!level.hasChunkAt(pos)) return false;
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        LinkedHashMap<Long, Breaking> entries = PENDING.get(level);
        long key = pos.asLong();
        if (entries != null) {
            Breaking existing = entries.get(key);
            if (existing != null && existing.state.equals(state)
                    && (!existing.evaporate || evaporate)) return true;
        }
        Budget budget = budget(level);
        // Removing at once while others wait would jump the FIFO, so any non-empty queue forces
        // queuing. A full budget also forces queuing.
        if ((entries != null && !entries.isEmpty()) || budget.broken >= PER_TICK) {
            if (entries == null) PENDING.put(level, entries = new LinkedHashMap<>());
            entries.put(key, new Breaking(pos.immutable(), state, evaporate));
        } else {
            remove(level, pos, state, budget, evaporate);
        }
        return true;
    }

    /** Whether this exact block still waits for its gradual FIFO removal. */
    public static boolean pending(ServerLevel level, BlockPos pos) {
        LinkedHashMap<Long, Breaking> entries = PENDING.get(level);
        return entries != null && entries.containsKey(pos.asLong());
    }

    /** Removes a block immediately, bypassing the queue. */
    public static void ram(ServerLevel level, BlockPos pos) {
        if (!enabled(level)) return;
        if (!level.hasChunkAt(pos)) return;
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return;
        LinkedHashMap<Long, Breaking> entries = PENDING.get(level);
        // Drops the pending entry so `pending` reports false. The removal below counts toward the
        // budget but never checks `PER_TICK`.
        if (entries != null) entries.remove(pos.asLong());
        remove(level, pos, state, budget(level), false);
    }

    /** Block-only blast with the vanilla explosion particles. */
    public static void blast(ServerLevel level, Entity source, Vec3 at, float radius) {
        blast(level, source, null, BLOCKS_ONLY, at, radius,
                ParticleTypes.EXPLOSION, ParticleTypes.EXPLOSION_EMITTER);
    }

    /**
     * Runs a vanilla explosion to pick the affected blocks, then queues them for gradual removal
     * instead of letting vanilla break them at once. Blocks the owning player may not modify are skipped.
     */
    public static void blast(ServerLevel level, Entity source, @Nullable DamageSource damageSource,
                             ExplosionDamageCalculator calculator, Vec3 at, float radius,
                             ParticleOptions smallEffect, ParticleOptions largeEffect) {
        // Kept so the `finally` block can restore an outer blast.
        Blast previous = activeBlast;
        Blast blast = new Blast(level, source, at, new ArrayList<>(), new HashSet<>());
        activeBlast = blast;
        try {
            // With destruction off, the explosion uses NONE interaction, and `queue` would refuse
            // the blocks anyway.
            Level.ExplosionInteraction interaction = enabled(level)
                    ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE;
            // The Detonate handlers run inside this call, which is why `activeBlast` is set
            // beforehand and `blast.blocks` is filled once it returns.
            level.explode(source, damageSource, calculator, at.x, at.y, at.z, radius,
                    false, interaction, smallEffect, largeEffect, WeightedList.of(),
                    SoundEvents.GENERIC_EXPLODE);
        } finally {
            activeBlast = previous;
        }
        // The owner is the player itself or a Red's owner. With no owner, blocks are queued
        // without a permission check.
        Player owner = source instanceof Player player ? player
                : source instanceof RedEntity red ? red.getOwnerPlayer() : null;
        for (BlockPos pos : blast.blocks) {
            // Cells that `evaporateRed` added have only their fluid removed.
            if (owner == null || level.mayInteract(owner, pos))
                queue(level, pos, blast.fluidOnly.contains(pos));
        }
    }

    /** Adds the water and lava cells inside an amplified Red's radius so they evaporate. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void evaporateRed(ExplosionEvent.Detonate event) {
        // Runs at HIGHEST so the added cells are already in the list when the LOWEST handler
        // copies it. It scans the cube around the center, clamped to the level's height, and keeps
        // only cells inside the sphere.
        Blast blast = matchingBlast(event);
        if (blast == null || !(blast.source instanceof RedEntity red) || !red.isAmplified()
                || !enabled(blast.level)) return;
        double radius = red.blastRadius();
        Vec3 center = blast.center;
        List<BlockPos> affected = event.getAffectedBlocks();
        HashSet<BlockPos> terrain = new HashSet<>(affected);
        BlockPos min = BlockPos.containing(center.x - radius,
                Math.max(blast.level.getMinY(), center.y - radius), center.z - radius);
        BlockPos max = BlockPos.containing(center.x + radius,
                Math.min(blast.level.getMaxY(), center.y + radius), center.z + radius);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            // Compares the block centre's squared distance to the blast centre. Cells vanilla
            // already picked are skipped, so they are broken fully rather than evaporated.
            if (pos.distToCenterSqr(center) > radius * radius || !blast.level.hasChunkAt(pos)
                    || terrain.contains(pos)) continue;
            FluidState fluid = blast.level.getFluidState(pos);
            if (fluid.is(FluidTags.WATER) || fluid.is(FluidTags.LAVA)) {
                // The position is copied because `betweenClosed` yields a reused mutable position.
                BlockPos cell = pos.immutable();
                blast.fluidOnly.add(cell);
                affected.add(cell);
            }
        }
    }

    /**
     * Matches only when level, direct source entity and exact centre all equal the active blast.
     * Any other explosion gets null and is left alone.
     */
    private static @Nullable Blast matchingBlast(ExplosionEvent.Detonate event) {
        Blast blast = activeBlast;
        ServerExplosion explosion = event.getExplosion();
        return blast == null || event.getLevel() != blast.level
                || explosion.getDirectSourceEntity() != blast.source
                || !explosion.center().equals(blast.center) ? null : blast;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void explosion(ExplosionEvent.Detonate event) {
        Blast blast = matchingBlast(event);
        if (blast == null) return;
        // The blocks are copied before the list is cleared below.
        blast.blocks.addAll(event.getAffectedBlocks());
        // Vanilla breaks nothing itself; the captured blocks are removed through the queue.
        event.getAffectedBlocks().clear();
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // For each level, removes entries in FIFO order until the shared budget is spent. An entry
        // is taken off the queue before its check, so stale entries are dropped, not retried.
        Iterator<Map.Entry<ServerLevel, LinkedHashMap<Long, Breaking>>> levels =
                PENDING.entrySet().iterator();
        while (levels.hasNext()) {
            Map.Entry<ServerLevel, LinkedHashMap<Long, Breaking>> entry = levels.next();
            ServerLevel level = entry.getKey();
            Budget budget = budget(level);
            // When the game rule is off, the level's whole queue is discarded.
            if (!enabled(level)) {
                levels.remove();
                continue;
            }
            Iterator<Breaking> blocks = entry.getValue().values().iterator();
            while (blocks.hasNext() && budget.broken < PER_TICK) {
                Breaking b = blocks.next();
                blocks.remove();
                // Skips the removal if the chunk is unloaded or the block changed after it was
                // queued.
                if (level.hasChunkAt(b.pos) && level.getBlockState(b.pos).equals(b.state))
                    remove(level, b.pos, b.state, budget, b.evaporate);
            }
            // Removing an empty queue lets `queue` break blocks at once again.
            if (entry.getValue().isEmpty()) levels.remove();
        }
    }

    /**
     * Resets the counters lazily when the game time differs from the stored tick. For example, a
     * budget last used at time 100 and read at 101 starts again from zero.
     */
    private static Budget budget(ServerLevel level) {
        Budget budget = BUDGETS.computeIfAbsent(level, k -> new Budget());
        long now = level.getGameTime();
        if (budget.time != now) {
            budget.time = now;
            budget.broken = 0;
            budget.puffs = 0;
            budget.sounds = 0;
        }
        return budget;
    }

    private static void remove(ServerLevel level, BlockPos pos, BlockState state, Budget budget,
                               boolean evaporate) {
        // An evaporate entry whose state holds neither water nor lava does nothing and uses no
        // budget. Waterlogged blocks only lose their water; a plain fluid becomes air.
        if (evaporate) {
            FluidState fluid = state.getFluidState();
            if (!fluid.is(FluidTags.WATER) && !fluid.is(FluidTags.LAVA)) return;
            BlockState dry = state.hasProperty(BlockStateProperties.WATERLOGGED)
                    ? state.setValue(BlockStateProperties.WATERLOGGED, false)
                    : Blocks.AIR.defaultBlockState();
            budget.broken++;
            level.setBlock(pos, dry, 291);
            return;
        }
        budget.broken++;
        // Liquids are removed silently, without a puff or sound.
        if (!state.liquid()) feedback(level, pos, state, budget);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), FLAGS);
    }

    /**
     * With `puffs` at 2, a block gets six particles. With `puffs` at 5, it gets two particles only
     * if the low two bits of its position hash are zero. Emission stops once `puffs` reaches 16.
     */
    private static void feedback(ServerLevel level, BlockPos pos, BlockState state, Budget budget) {
        if (budget.puffs >= PUFFS) return;
        boolean full = budget.puffs < FULL;
        if (!full && (spread(pos.asLong()) & 3) != 0) return;
        budget.puffs++;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                full ? 6 : 2, 0.25, 0.25, 0.25, 0.05);
        if (budget.sounds < SOUNDS) {
            budget.sounds++;
            SoundType sound = state.getSoundType();
            // The volume is `(v + 1) / 2 * 0.8`; a block volume of 1 gives 0.8. Pitch is lowered
            // to 80%.
            level.playSound(null, pos, sound.getBreakSound(), SoundSource.BLOCKS,
                    (sound.getVolume() + 1f) / 2f * 0.8f, sound.getPitch() * 0.8f);
        }
    }

    /** Stable avalanche hash; spread is independent of broken-block input order. */
    static int spread(long key) {
        // Folds the packed position into an int, then mixes it by multiplying and xor-shifting.
        // The result depends only on the position, and the unsigned shift keeps it non-negative.
        int h = (int) (key ^ (key >>> 32)) * 0x9E3779B9;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        return h >>> 13;
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        // Drops queues and budgets so no level from the stopped server stays referenced.
        PENDING.clear();
        BUDGETS.clear();
    }

    /**
     * Only static members are used, so instances are never created.
     */
    private TechniqueBlockBreaking() {
    }
}
