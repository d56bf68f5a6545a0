// Stand-in for Minecraft's FallingBlockEntity: plain, not the game (it falls and drifts with its motion; it places no block).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class FallingBlockEntity extends Entity {
    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) { super(type, level); }

    /** Gravity, then the move, then air drag, each tick. */
    @Override public void tick() {
        super.tick();
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement().scale(0.98);
        setDeltaMovement(onGround() ? new Vec3(v.x * 0.7, v.y, v.z * 0.7) : v);
    }
}
