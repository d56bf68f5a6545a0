// Stand-in for Minecraft's OwnableEntity: plain, not the game.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();
    LivingEntity getOwner();
}
