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

public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;
    private final Node[] neighbors = new Node[32];

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) { this.nodeEvaluator = nodeEvaluator; this.maxVisitedNodes = maxVisitedNodes; }
    public NodeEvaluator getNodeEvaluator() { return nodeEvaluator; }

    public Path findPath(Level level, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy, float searchDepthMultiplier) {
        if (targets.isEmpty()) return null;
        nodeEvaluator.prepare(level, mob);
        try {
            Node start = nodeEvaluator.getStart();
            BlockPos target = targets.iterator().next();
            Node best = start;
            start.g = 0; start.h = h(start, target); start.f = start.h;
            PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Float.compare(a.f, b.f));
            open.add(start);
            int visited = 0, limit = (int) (maxVisitedNodes * searchDepthMultiplier);
            while (!open.isEmpty() && visited++ < limit) {
                Node n = open.poll();
                n.closed = true;
                if (n.h < best.h) best = n;
                if (n.asBlockPos().distManhattan(target) <= accuracy) { best = n; break; }
                int count = nodeEvaluator.getNeighbors(neighbors, n);
                for (int i = 0; i < count; i++) {
                    Node m = neighbors[i];
                    float g = n.g + n.distanceTo(m) + m.costMalus;
                    if (m.distanceTo(start) >= maxRange) continue;
                    if (!open.contains(m) || g < m.g) {
                        m.cameFrom = n; m.g = g; m.h = h(m, target); m.f = g + m.h;
                        open.remove(m); open.add(m);
                    }
                }
            }
            List<Node> path = new ArrayList<>();
            for (Node n = best; n != null; n = n.cameFrom) path.add(n);
            Collections.reverse(path);
            if (!path.isEmpty() && path.get(0) == start && path.size() > 1) path.remove(0);
            return new Path(path, target, best.asBlockPos().distManhattan(target) <= accuracy);
        } finally {
            nodeEvaluator.done();
        }
    }
    private static float h(Node n, BlockPos t) { float dx = t.getX() - n.x, dy = t.getY() - n.y, dz = t.getZ() - n.z; return (float) Math.sqrt(dx * dx + dy * dy + dz * dz); }
}
