/*
 * Path navigation for mobs that can leap. It replaces the node evaluator with one that adds, to
 * each node's normal walking neighbours, the four adjacent cells two blocks higher. A cell is
 * added only if it has a solid block beneath it, the mob's box fits there and it holds no fluid.
 * These leap nodes are marked walkable with a minimum cost penalty, so paths use them only when
 * they are worth it.
 */
package com.valmetra.mob;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;

/** Walking navigation that also offers landings two blocks up beside each node, at a small extra cost. */
public final class SpiritLeapNavigation extends GroundPathNavigation {
    public SpiritLeapNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        nodeEvaluator = new WalkNodeEvaluator() {
            @Override
            public int getNeighbors(Node[] neighbors, Node node) {
                int count = super.getNeighbors(neighbors, node);
                for (int[] offset : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int nx = node.x + offset[0], nz = node.z + offset[1], ny = node.y + 2;
                    BlockPos support = new BlockPos(nx, ny - 1, nz), air = new BlockPos(nx, ny, nz);
                    // The block at height +1 must have a collision shape to stand on.
                    if (SpiritLeapNavigation.this.level.getBlockState(support).getCollisionShape(SpiritLeapNavigation.this.level, support).isEmpty()) continue;
                    // This centres the box on the cell. For a width of 0.6, (int)(1.6) is 1 and 1
                    // / 2 gives 0.5, the middle of a block.
                    double centerOffset = (int) (mob.getBbWidth() + 1.0F) / 2.0D;
                    AABB box = mob.getBoundingBox().move(nx + centerOffset - mob.getX(), ny - mob.getY(), nz + centerOffset - mob.getZ());
                    if (!SpiritLeapNavigation.this.level.noCollision(mob, box) || !SpiritLeapNavigation.this.level.getFluidState(air).isEmpty()) continue;
                    Node target = getNode(nx, ny, nz);
                    // Closed nodes are skipped, and nothing is added once the neighbours array is
                    // full.
                    if (!target.closed && count < neighbors.length) {
                        target.type = PathType.WALKABLE;
                        target.costMalus = Math.max(target.costMalus, 1.3F);
                        neighbors[count++] = target;
                    }
                }
                return count;
            }
        };
        // The replacement evaluator must have door passage set here, because it is created fresh
        // and does not inherit that setting.
        nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }
}
