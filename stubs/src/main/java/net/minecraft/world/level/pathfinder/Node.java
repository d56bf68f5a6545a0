// Stand-in for Minecraft's pathfinder Node: plain, not the game.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class Node {
    public final int x, y, z;
    public int heapIdx = -1;
    public float g, h, f;
    public Node cameFrom;
    public boolean closed;
    public float walkedDistance;
    public float costMalus;
    public PathType type = PathType.BLOCKED;

    public Node(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
    public float distanceTo(Node o) { float dx = o.x - x, dy = o.y - y, dz = o.z - z; return (float) Math.sqrt(dx * dx + dy * dy + dz * dz); }
    public float distanceToSqr(Node o) { float dx = o.x - x, dy = o.y - y, dz = o.z - z; return dx * dx + dy * dy + dz * dz; }
    public BlockPos asBlockPos() { return new BlockPos(x, y, z); }
    @Override public boolean equals(Object o) { return o instanceof Node n && n.x == x && n.y == y && n.z == z; }
    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
    @Override public String toString() { return "Node{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
