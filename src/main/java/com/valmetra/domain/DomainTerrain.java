/*
 * Once a domain is older than 40 ticks, collects every block that DomainGeometry reports as
 * intersecting it, sorted nearest first, and erases a growing share of that list so that the whole
 * list has been processed by age 80. While the domain is fully open, each tick also revisits every
 * twentieth entry. Erasing queues most blocks with TechniqueBlockBreaking, but it keeps solid
 * blocks below the floor that either end at the floor or hold up the caster, and only clears their
 * waterlogging. blocksFluid checks the registered domains to see whether any of them covers a
 * position.
 */
package com.valmetra.domain;

import com.valmetra.ability.TechniqueBlockBreaking;
import com.valmetra.entity.UnlimitedVoidEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Gradually erases the terrain intersecting a Domain once it has finished
 * generating, and keeps it clear while the Domain is fully open.
 */
public final class DomainTerrain {
    /**
     * Update flags passed to setBlock when a kept block's waterlogging is cleared.
     */
    private static final int FLAGS = 306;
    /**
     * Filled on the first qualifying tick and ordered by distance from the domain centre; both
     * erasing passes index into it.
     */
    private final List<BlockPos> blocks = new ArrayList<>();
    /**
     * How many entries the ramp has erased so far; it only grows, so the ramp erases each entry
     * once.
     */
    private int erased;
    /**
     * Keeps the scan to one run per instance; the block list is not rebuilt if the domain later
     * moves.
     */
    private boolean initialized;

    public void tick(UnlimitedVoidEntity domain) {
        if (!TechniqueBlockBreaking.enabled(domain.level())
                || domain.closing() || domain.age() <= 40 || DomainClash.doomed(domain)) return;

        ServerLevel level = (ServerLevel) domain.level();
        if (!initialized) {
            initialized = true;
            double r = 22.8;
            // Scans a square of half-width r horizontally, but vertically only from the domain's Y
            // upward, clamped to the level's build limits.
            for (BlockPos pos : BlockPos.betweenClosed(
                    (int) Math.floor(domain.getX() - r),
                    Math.max(level.getMinY(), (int) Math.floor(domain.getY())),
                    (int) Math.floor(domain.getZ() - r),
                    (int) Math.floor(domain.getX() + r),
                    Math.min(level.getMaxY() - 1, (int) Math.floor(domain.getY() + r)),
                    (int) Math.floor(domain.getZ() + r)
            )) if (intersects(domain, pos)) blocks.add(pos.immutable());
            blocks.sort(Comparator.comparingDouble(p -> p.distToCenterSqr(domain.position())));
        }
        // Worked example: with 1000 blocks at age 60, (60-40)/40 = 0.5 gives a target of 500; from
        // age 80 on the target is the full list, and ceil makes age 41 already erase one block.
        int target = (int) Math.ceil(blocks.size() * Math.min(1.0, (domain.age() - 40) / 40.0));
        while (erased < target) erase(level, blocks.get(erased++), domain);

        if (domain.fullyOpen()) {
            // Worked example: at age 43 the phase is 3, so entries 3, 23, 43 and so on are erased;
            // any 20 consecutive ticks cover every entry once.
            int phase = Math.floorMod(domain.age(), 20);
            for (int i = phase; i < blocks.size(); i += 20) erase(level, blocks.get(i), domain);
        }
    }

    private static boolean intersects(UnlimitedVoidEntity domain, BlockPos pos) {
        // Builds the block's unit cube relative to the domain position.
        return DomainGeometry.intersects(new DomainGeometry.Box(
                pos.getX() - domain.getX(), pos.getY() - domain.getY(), pos.getZ() - domain.getZ(),
                pos.getX() + 1 - domain.getX(), pos.getY() + 1 - domain.getY(), pos.getZ() + 1 - domain.getZ()));
    }

    private static void erase(ServerLevel level, BlockPos pos, UnlimitedVoidEntity domain) {
        double floorY = domain.getY();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return;
        // Only blocks lower than the domain's Y can be kept as floor.
        if (pos.getY() < floorY) {
            VoxelShape shape = state.getCollisionShape(level, pos);
            boolean underCaster = pos.getX() == (int) Math.floor(domain.getX())
                    && pos.getZ() == (int) Math.floor(domain.getZ());
            // Worked example: a slab in the caster's column whose top is at floorY counts as
            // support, even if its shape reaches higher elsewhere.
            boolean supportsCaster = underCaster && shape.toAabbs().stream().anyMatch(box ->
                    Math.abs(pos.getY() + box.maxY - floorY) <= 1.0e-6);
            // Blocks with an empty collision shape are not kept and fall through to the queue.
            if (!shape.isEmpty() && (pos.getY() + shape.max(Direction.Axis.Y) <= floorY + 1.0e-6
                    || supportsCaster)) {
                if (state.hasProperty(BlockStateProperties.WATERLOGGED)
                        && state.getValue(BlockStateProperties.WATERLOGGED)) {
                    level.setBlock(pos, state.setValue(BlockStateProperties.WATERLOGGED, false), FLAGS);
                }
                return;
            }
        }
        TechniqueBlockBreaking.queue(level, pos);
    }

    /** True when a fully open, intact Domain covers the position at or above its floor. */
    public static boolean blocksFluid(ServerLevel level, BlockPos pos) {
        for (UnlimitedVoidEntity domain : DomainManager.domains()) {
            // The floor test here uses the floored domain Y, while erase compares against the raw
            // double.
            if (!domain.isRemoved() && domain.level() == level && domain.fullyOpen()
                    && !DomainClash.doomed(domain) && pos.getY() >= (int) Math.floor(domain.getY())
                    && intersects(domain, pos)) return true;
        }
        return false;
    }
}
