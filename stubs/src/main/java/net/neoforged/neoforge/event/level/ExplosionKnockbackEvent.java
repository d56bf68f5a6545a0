// Stand-in for NeoForge's ExplosionKnockbackEvent: plain, not the game.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.phys.Vec3;

public class ExplosionKnockbackEvent extends ExplosionEvent {
    private final Entity entity;
    private Vec3 knockbackVelocity;

    public ExplosionKnockbackEvent(Level level, ServerExplosion explosion, Entity entity, Vec3 knockbackVelocity) {
        super(level, explosion);
        this.entity = entity;
        this.knockbackVelocity = knockbackVelocity;
    }

    public Entity getAffectedEntity() { return entity; }
    public Vec3 getKnockbackVelocity() { return knockbackVelocity; }
    public void setKnockbackVelocity(Vec3 velocity) { this.knockbackVelocity = velocity; }
}
