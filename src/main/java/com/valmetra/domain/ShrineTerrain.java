/*
 * Holds one shrine's erasure state. A scan collects breakable blocks inside the terrain sphere
 * into a shuffled pending list with temple blocks at the tail. Each tick pops from the tail, cuts
 * a random stroke through each chosen block, queues the erasable blocks it crosses and records the
 * stroke for clients. The stroke count aims to empty the list within ERASE_TICKS of the first
 * scan, and a rescan runs RESCAN_TICKS later once the list has emptied. Time spent neutralized is
 * added back to both the deadline and the rescan time.
 */
package com.valmetra.domain;

import com.valmetra.ability.TechniqueBlockBreaking;
import com.valmetra.entity.ShrineEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Erases the terrain inside an open shrine with random slash strokes,
 * queueing the broken blocks through {@link TechniqueBlockBreaking}.
 */
public final class ShrineTerrain {
    private static final int FLAGS = 50;
    /**
     * The assumed number of blocks each stroke clears, used only by the pacing formula.
     */
    private static final double PER_STROKE = 3.0;

    /**
     * Filled by scan and consumed from the tail.
     */
    private final List<BlockPos> pending = new ArrayList<>();
    /**
     * Each entry holds the center x, y, z, the direction x, y, z and the length.
     */
    private final List<float[]> strokes = new ArrayList<>();
    /**
     * Stays at -1 until the first scan; it anchors the erasure deadline.
     */
    private int firstScanAge = -1;
    private int nextScan;
    /**
     * The age at which neutralization began, or -1 while not paused.
     */
    private int pausedAt = -1;

    /** Runs one server tick of terrain erasure for the shrine. */
    public void tick(ShrineEntity shrine) {
        if (!TechniqueBlockBreaking.enabled(shrine.level())) {
            return;
        }
        // No erasure happens during cast or opening (age up to 40) or once the shrine is closing.
        if (shrine.closing() || shrine.age() <= ShrineRules.OPEN_TICKS) {
            return;
        }
        if (DomainClash.neutralized(shrine)) {
            if (pausedAt < 0) {
                pausedAt = shrine.age();
            }
            return;
        }
        if (pausedAt >= 0) {
            // Paused from 150 and resumed at 170, 20 ticks are added to both anchors, so the
            // deadline moves by 20.
            int paused = shrine.age() - pausedAt;
            if (firstScanAge >= 0) {
                firstScanAge += paused;
            }
            nextScan += paused;
            pausedAt = -1;
        }
        ServerLevel level = (ServerLevel) shrine.level();
        int age = shrine.age();
        // && binds tighter than ||, so this scans on the first pass, or later only when the list
        // is empty and the rescan age has been reached.
        if (firstScanAge < 0 || pending.isEmpty() && age >= nextScan) {
            scan(shrine, level);
            if (firstScanAge < 0) {
                firstScanAge = age;
            }
            nextScan = age + ShrineRules.RESCAN_TICKS;
        }

        int deadline = firstScanAge + ShrineRules.ERASE_TICKS;
        // Past the deadline a fixed 20 ticks is used, so leftover blocks keep being erased at a
        // bounded rate.
        int count = ShrineRules.strokes(pending.size(),
                age < deadline ? deadline - age : 20, PER_STROKE);
        RandomSource random = shrine.getRandom();
        int cutY = ShrineRules.firstErasedY(shrine.getY());
        for (int s = 0; s < count && !pending.isEmpty(); s++) {
            BlockPos target = null;
            // Blocks can vanish between scans and strokes, for example cut by an earlier stroke,
            // so the tail is popped until one still qualifies.
            while (!pending.isEmpty()) {
                BlockPos pos = pending.removeLast();
                if (erasable(shrine, level, pos, cutY)) {
                    target = pos;
                    break;
                }
            }
            // The list ran out without an erasable block, so this tick ends early.
            if (target == null) {
                return;
            }
            // The center is jittered by up to 0.3 on each axis, which keeps it inside the target
            // block.
            Vec3 center = Vec3.atCenterOf(target).add(
                    (random.nextFloat() - 0.5) * 0.6,
                    (random.nextFloat() - 0.5) * 0.6,
                    (random.nextFloat() - 0.5) * 0.6);
            // Random stroke direction, pitch limited to about ±72°.
            double yaw = random.nextDouble() * Math.PI * 2.0;
            double pitch = (random.nextDouble() - 0.5) * Math.PI * 0.8;
            Vec3 dir = new Vec3(Math.cos(pitch) * Math.cos(yaw), Math.sin(pitch),
                    Math.cos(pitch) * Math.sin(yaw));
            // Lengths run from 2.5 to 6, sampled every 0.3 along the line; a length of 3 gives
            // about 11 samples from -1.5 to 1.5, with the epsilon keeping the far end.
            float length = 2.5F + random.nextFloat() * 3.5F;
            for (double t = -length / 2.0F; t <= length / 2.0F + 1.0e-6; t += 0.3) {
                Vec3 p = center.add(dir.scale(t));
                BlockPos pos = BlockPos.containing(p);
                if (erasable(shrine, level, pos, cutY)) {
                    TechniqueBlockBreaking.queue(level, pos);
                }
            }
            strokes.add(new float[]{(float) center.x, (float) center.y,
                    (float) center.z, (float) dir.x, (float) dir.y,
                    (float) dir.z, length});
        }
    }

    /** Stroke marks queued since the last call; the manager ships them
     *  to clients tracking the shrine. */
    public List<float[]> drainStrokes() {
        // Hands back a new list and clears the buffer; when there is nothing queued, it returns an
        // immutable empty list.
        if (strokes.isEmpty()) {
            return List.of();
        }
        ArrayList<float[]> out = new ArrayList<>(strokes);
        strokes.clear();
        return out;
    }

    private static boolean erasable(ShrineEntity shrine, ServerLevel level,
            BlockPos pos, int cutY) {
        // Rejects blocks below the cut height or outside the world's height range, blocks outside
        // the sphere, unloaded positions, air and blocks whose destroy speed is negative.
        if (pos.getY() < cutY || pos.getY() < level.getMinY()
                || pos.getY() > level.getMaxY()) {
            return false;
        }
        Vec3 c = Vec3.atCenterOf(pos).subtract(shrine.domainCenter());
        double radius = shrine.terrainRadius();
        if (c.lengthSqr() > radius * radius || !level.hasChunkAt(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        return !state.isAir() && state.getDestroySpeed(level, pos) >= 0.0F;
    }

    private void scan(ShrineEntity shrine, ServerLevel level) {
        // Walks only the columns whose centers fall inside the circle of radius r, and skips
        // columns in unloaded chunks.
        pending.clear();
        double r = shrine.terrainRadius();
        int cutY = ShrineRules.firstErasedY(shrine.getY());
        int minY = Math.max(level.getMinY(), cutY);
        int maxY = Math.min(level.getMaxY(), Mth.floor(shrine.getY() + r));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Vec3 center = shrine.domainCenter();
        for (int x = Mth.floor(center.x - r); x <= Mth.floor(center.x + r); x++) {
            for (int z = Mth.floor(center.z - r); z <= Mth.floor(center.z + r); z++) {
                double dx = x + 0.5 - center.x;
                double dz = z + 0.5 - center.z;
                double column = r * r - dx * dx - dz * dz;
                if (column < 0.0) {
                    continue;
                }
                pos.set(x, minY, z);
                if (!level.hasChunkAt(pos)) {
                    continue;
                }
                LevelChunk chunk = level.getChunkAt(pos);
                // Caps the top at the sphere cap, one below the world top, the shrine Y plus r and
                // the WORLD_SURFACE heightmap, so empty air above the terrain is not walked.
                int top = Math.min(Math.min(maxY, level.getMaxY() - 1),
                        Mth.ceil(center.y - 0.5 + Math.sqrt(column)) + 1);
                top = Math.min(top, chunk.getHeight(
                        Heightmap.Types.WORLD_SURFACE, x & 15, z & 15));
                for (int y = minY; y <= top; y++) {
                    LevelChunkSection section = chunk.getSection(
                            level.getSectionIndex(y));
                    if (section.hasOnlyAir()) {
                        // y | 15 jumps to the last Y of the 16-block section, and the loop
                        // increment then enters the next one: y = 35 becomes 47, then 48.
                        y = Math.min(top, y | 15);
                        continue;
                    }
                    double dy = y + 0.5 - center.y;
                    if (dx * dx + dy * dy + dz * dz > r * r) {
                        continue;
                    }
                    pos.set(x, y, z);
                    BlockState state = section.getBlockState(
                            x & 15, y & 15, z & 15);
                    if (!state.isAir() && state.getDestroySpeed(level, pos) >= 0.0F) {
                        pending.add(pos.immutable());
                    }
                }
            }
        }
        // Shuffle so strokes land all over the field instead of
        // filling it strip by strip.
        RandomSource random = shrine.getRandom();
        // Fisher-Yates shuffle using the shrine's random source.
        for (int i = pending.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            BlockPos t = pending.get(i);
            pending.set(i, pending.get(j));
            pending.set(j, t);
        }
        // Temple blocks go to the end of the list, so they are erased first.
        Vec3 base = shrine.templeBase();
        double yaw = Math.toRadians(shrine.templeYaw());
        // rint snaps cos and sin to -1, 0 or 1, so the temple frame rotates by whole quarter
        // turns.
        double cos = Math.rint(Math.cos(yaw));
        double sin = Math.rint(Math.sin(yaw));
        ArrayList<BlockPos> rest = new ArrayList<>(pending.size());
        ArrayList<BlockPos> temple = new ArrayList<>();
        for (BlockPos p : pending) {
            double dx = p.getX() + 0.5 - base.x;
            double dz = p.getZ() + 0.5 - base.z;
            double x = dx * cos + dz * sin;
            double z = -dx * sin + dz * cos;
            double scale = ShrineRules.VISUAL_SCALE;
            // The temple box is scaled by 1.3: 6.8 either side in local x, from -5.8 to 7.5 in
            // local z, and up to 13 above cutY.
            boolean inside = Math.abs(x) <= 6.8 * scale
                    && z >= -5.8 * scale
                    && z <= 7.5 * scale
                    && p.getY() <= cutY + 13.0 * scale;
            (inside ? temple : rest).add(p);
        }
        pending.clear();
        pending.addAll(rest);
        pending.addAll(temple);
    }
}
