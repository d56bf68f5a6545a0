// Stand-in for Minecraft's PathFinder: plain, not the game. A* over the evaluator's neighbours.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * This stub has no findPath, unlike Minecraft's PathFinder, so no search ever runs.
 */
public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;
    private final Node[] neighbors = new Node[32];

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) { this.nodeEvaluator = nodeEvaluator; this.maxVisitedNodes = maxVisitedNodes; }

    private static float h(Node n, BlockPos t) { float dx = t.getX() - n.x, dy = t.getY() - n.y, dz = t.getZ() - n.z; return (float) Math.sqrt(dx * dx + dy * dy + dz * dz); }
}
