// Stand-in for Minecraft's Projectile: plain, not the game.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;
    private boolean leftOwner;
    private boolean hasBeenShot;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void setOwner(Entity owner) { cachedOwner = owner; ownerUUID = owner == null ? null : owner.getUUID(); }
    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerUUID != null && level() != null) { cachedOwner = level().getEntity(ownerUUID); return cachedOwner; }
        return null;
    }

    @Override public void tick() {
        if (!hasBeenShot) hasBeenShot = true;
        if (!leftOwner) leftOwner = checkLeftOwner();
        super.tick();
    }
    private boolean checkLeftOwner() {
        Entity owner = getOwner();
        return owner == null || !owner.getBoundingBox().inflate(1.0).intersects(getBoundingBox());
    }

    public Vec3 getMovementToShoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).normalize();
        // Spread uses a Gaussian here, while the game spreads with a triangle distribution of the
        // same width.
        dir = dir.add(random.nextGaussian() * 0.0172275 * inaccuracy, random.nextGaussian() * 0.0172275 * inaccuracy, random.nextGaussian() * 0.0172275 * inaccuracy);
        return dir.scale(velocity);
    }
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 v = getMovementToShoot(x, y, z, velocity, inaccuracy);
        setDeltaMovement(v);
        double h = Math.sqrt(v.x * v.x + v.z * v.z);
        setYRot((float) (Math.atan2(v.x, v.z) * 180.0 / Math.PI));
        setXRot((float) (Math.atan2(v.y, h) * 180.0 / Math.PI));
        yRotO = getYRot(); xRotO = getXRot();
    }

    protected void onHit(HitResult hit) {
        if (hit.getType() == HitResult.Type.ENTITY) onHitEntity((EntityHitResult) hit);
        else if (hit.getType() == HitResult.Type.BLOCK) onHitBlock((BlockHitResult) hit);
    }
    protected void onHitEntity(EntityHitResult hit) {}
    /**
     * Empty here, while the game's projectile passes the hit on to the block it struck.
     */
    protected void onHitBlock(BlockHitResult hit) {}

    protected boolean canHitEntity(Entity target) {
        if (!target.canBeHitByProjectile()) return false;
        Entity owner = getOwner();
        return owner == null || leftOwner || !owner.isPassengerOfSameVehicle(target) && owner != target;
    }
    @Override public boolean isPickable() { return false; }
}
