// Stand-in for Minecraft's Explosion: plain, not the game.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public interface Explosion {
    ServerLevel level();
    Vec3 center();
    float radius();
    BlockInteraction getBlockInteraction();
    Entity getDirectSourceEntity();
    Entity getIndirectSourceEntity();

    /**
     * Primed TNT gives null here; Minecraft gives its owner.
     */
    static LivingEntity getIndirectSourceEntity(Entity source) {
        if (source instanceof LivingEntity living) return living;
        if (source instanceof net.minecraft.world.entity.projectile.Projectile p && p.getOwner() instanceof LivingEntity owner) return owner;
        return null;
    }

    enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}
