// Stand-in for Minecraft's MoveControl: plain, not the game.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl<T extends Mob> implements Control {
    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
    protected final T mob;
    protected double wantedX, wantedY, wantedZ;
    protected double speedModifier;
    protected float strafeForwards, strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(T mob) { this.mob = mob; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x; wantedY = y; wantedZ = z; speedModifier = speed;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }
    public void strafe(float forwards, float right) { operation = Operation.STRAFE; strafeForwards = forwards; strafeRight = right; speedModifier = 0.25; }

    private float baseSpeed() { return mob.getAttribute(Attributes.MOVEMENT_SPEED) == null ? 0.0F : (float) mob.getAttributeValue(Attributes.MOVEMENT_SPEED); }

    public void tick() {
        if (operation == Operation.STRAFE) {
            // Skips the game's walkability check, which replaces a strafe onto unwalkable ground
            // with plain forward movement.
            float speed = (float) (speedModifier * baseSpeed());
            mob.setSpeed(speed); mob.setZza(strafeForwards); mob.setXxa(strafeRight);
            operation = Operation.WAIT;
        } else if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ(), dy = wantedY - mob.getY();
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 < 2.5E-7) { mob.setZza(0.0F); return; }
            float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
            mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0F));
            mob.setSpeed((float) (speedModifier * baseSpeed()));
            // Only this height test triggers a jump; the game also jumps when the block at the
            // mob's feet has collision above them, doors and fences aside.
            if (dy > mob.maxUpStep() && dx * dx + dz * dz < Math.max(1.0F, mob.getBbWidth())) {
                mob.getJumpControl().jump();
                operation = Operation.JUMPING;
            }
        } else if (operation == Operation.JUMPING) {
            mob.setSpeed((float) (speedModifier * baseSpeed()));
            if (mob.onGround()) operation = Operation.WAIT;
        } else {
            mob.setZza(0.0F);
        }
    }

    protected float rotlerp(float current, float wanted, float max) {
        float d = Control.wrapDegrees(wanted - current);
        if (d > max) d = max;
        if (d < -max) d = -max;
        float r = current + d;
        if (r < 0.0F) r += 360.0F; else if (r > 360.0F) r -= 360.0F;
        return r;
    }
}
