// Stand-in for NeoForge's EntityTeleportEvent: plain, not the game.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityTeleportEvent extends EntityEvent implements ICancellableEvent {
    private final Level targetLevel;
    private Vec3 target;

    public EntityTeleportEvent(Entity entity, Level targetLevel, Vec3 target) {
        super(entity);
        this.targetLevel = targetLevel;
        this.target = target;
    }

    public Level getTargetLevel() { return targetLevel; }
    public Vec3 getTarget() { return target; }
    public void setTarget(Vec3 target) { this.target = target; }

    /** The /tp command's teleport. */
    public static class TeleportCommand extends EntityTeleportEvent {
        public TeleportCommand(Entity entity, Level targetLevel, Vec3 target) { super(entity, targetLevel, target); }
    }
}
