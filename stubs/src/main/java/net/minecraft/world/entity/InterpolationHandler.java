// Stand-in for Minecraft's InterpolationHandler: plain, not the game.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** Moves an entity toward a target position over a few steps, as the client does with server updates. */
public class InterpolationHandler {
    private final Entity entity;
    private final int steps;
    private int remaining;
    private Vec3 target = Vec3.ZERO;
    private float targetYRot, targetXRot;

    public InterpolationHandler(Entity entity) { this(entity, 3); }
    public InterpolationHandler(Entity entity, int steps) { this.entity = entity; this.steps = steps; }

    public boolean hasActiveInterpolation() { return remaining > 0; }
    public Vec3 position() { return target; }
    public float yRot() { return targetYRot; }
    public float xRot() { return targetXRot; }
    public void cancel() { remaining = 0; }
    public void interpolate() {
        if (!hasActiveInterpolation()) { cancel(); return; }
        double f = 1.0 / remaining;
        Vec3 p = entity.position();
        entity.setPos(p.x + (target.x - p.x) * f, p.y + (target.y - p.y) * f, p.z + (target.z - p.z) * f);
        entity.setYRot(entity.getYRot() + (float) ((targetYRot - entity.getYRot()) * f));
        entity.setXRot(entity.getXRot() + (float) ((targetXRot - entity.getXRot()) * f));
        remaining--;
    }
}
