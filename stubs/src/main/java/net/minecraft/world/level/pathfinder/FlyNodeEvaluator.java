// Stand-in for Minecraft's FlyNodeEvaluator: plain, not the game. Any free cell in the six directions is open.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class FlyNodeEvaluator extends WalkNodeEvaluator {
    @Override public int getNeighbors(Node[] neighbors, Node node) {
        int count = 0;
        for (int[] d : new int[][]{{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}}) {
            int nx = node.x + d[0], ny = node.y + d[1], nz = node.z + d[2];
            BlockPos p = new BlockPos(nx, ny, nz);
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) continue;
            Node n = getNode(nx, ny, nz);
            if (!n.closed && count < neighbors.length) { n.type = PathType.OPEN; neighbors[count++] = n; }
        }
        return count;
    }
}
