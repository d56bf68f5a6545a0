// Stand-in for Minecraft's WalkNodeEvaluator: plain, not the game. A neighbour is walkable when its
// cell (or the cell one up, a step) is free of collision and stands on something solid.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class WalkNodeEvaluator extends NodeEvaluator {
    @Override public Node getStart() { BlockPos p = mob.blockPosition(); Node n = getNode(p); n.type = PathType.WALKABLE; return n; }
    protected boolean free(int x, int y, int z) {
        BlockPos p = new BlockPos(x, y, z);
        return level.getBlockState(p).getCollisionShape(level, p).isEmpty() && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty();
    }
    protected boolean solid(int x, int y, int z) { BlockPos p = new BlockPos(x, y, z); return !level.getBlockState(p).getCollisionShape(level, p).isEmpty(); }
    @Override public int getNeighbors(Node[] neighbors, Node node) {
        int count = 0;
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int nx = node.x + d[0], nz = node.z + d[1];
            for (int dy : new int[]{0, 1, -1, -2}) {
                int ny = node.y + dy;
                if (dy == 1 && !free(node.x, node.y + 1, node.z)) continue;
                if (free(nx, ny, nz) && solid(nx, ny - 1, nz)) {
                    Node n = getNode(nx, ny, nz);
                    if (!n.closed && count < neighbors.length) { n.type = PathType.WALKABLE; neighbors[count++] = n; }
                    break;
                }
            }
        }
        return count;
    }
}
