// Stand-in for Minecraft's Path: plain, not the game.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    /**
     * Nothing here reads this value, whereas Minecraft's Path exposes it through canReach().
     */
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) { this.nodes = nodes; this.target = target; this.reached = reached; }
    public void advance() { nextNodeIndex++; }
    public boolean isDone() { return nextNodeIndex >= nodes.size(); }
    public Node getEndNode() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }
    public Node getNode(int i) { return nodes.get(i); }
    public int getNodeCount() { return nodes.size(); }
    public Vec3 getEntityPosAtNode(Entity entity, int i) {
        Node n = nodes.get(i);
        double half = (int) (entity.getBbWidth() + 1.0F) * 0.5;
        return new Vec3(n.x + half, n.y, n.z + half);
    }
    public Vec3 getNextEntityPos(Entity entity) { return getEntityPosAtNode(entity, nextNodeIndex); }
    public BlockPos getNextNodePos() { return nodes.get(nextNodeIndex).asBlockPos(); }
    public BlockPos getTarget() { return target; }
}
