// Stand-in for Minecraft's Frustum: plain, not the game (a distance test around the camera; no projection).
package net.minecraft.client.renderer.culling;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
public class Frustum {
    private Vec3 camera = Vec3.ZERO;
    private double range = 512.0;
    public void prepare(Vec3 camera) { this.camera = camera; }
    public boolean isVisible(AABB box) {
        double dx = Math.max(0, Math.max(box.minX - camera.x, camera.x - box.maxX));
        double dy = Math.max(0, Math.max(box.minY - camera.y, camera.y - box.maxY));
        double dz = Math.max(0, Math.max(box.minZ - camera.z, camera.z - box.maxZ));
        return dx * dx + dy * dy + dz * dz <= range * range;
    }
}
