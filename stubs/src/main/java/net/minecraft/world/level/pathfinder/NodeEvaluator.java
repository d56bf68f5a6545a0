// Stand-in for Minecraft's NodeEvaluator: plain, not the game.
package net.minecraft.world.level.pathfinder;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class NodeEvaluator {
    protected Level level;
    protected Mob mob;
    protected final Map<Long, Node> nodes = new HashMap<>();
    protected boolean canPassDoors, canOpenDoors, canFloat, canWalkOverFences;

    /**
     * This stub takes a Level and only clears the node cache, where Minecraft's takes a
     * PathNavigationRegion and also records the mob's size.
     */
    public void prepare(Level level, Mob mob) { this.level = level; this.mob = mob; nodes.clear(); }
    public void done() { level = null; mob = null; }
    protected Node getNode(BlockPos pos) { return getNode(pos.getX(), pos.getY(), pos.getZ()); }
    protected Node getNode(int x, int y, int z) { return nodes.computeIfAbsent(BlockPos.asLong(x, y, z), k -> new Node(x, y, z)); }
    public abstract Node getStart();
    /** Fills the array with the walkable neighbours of the node; returns how many. */
    public abstract int getNeighbors(Node[] neighbors, Node node);
    public void setCanPassDoors(boolean b) { canPassDoors = b; }
    public void setCanOpenDoors(boolean b) { canOpenDoors = b; }
    public void setCanFloat(boolean b) { canFloat = b; }
    public boolean canPassDoors() { return canPassDoors; }
    public boolean canOpenDoors() { return canOpenDoors; }
    public boolean canFloat() { return canFloat; }
}
