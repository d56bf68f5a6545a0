// Stand-in for Minecraft's ClientboundEntityPositionSyncPacket: plain, not the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record ClientboundEntityPositionSyncPacket(int id, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
        boolean onGround) implements Packet<Object> {
    public static ClientboundEntityPositionSyncPacket of(Entity entity) {
        // Unlike the game, position, motion and rotations are separate fields.
        return new ClientboundEntityPositionSyncPacket(entity.getId(), entity.position(), entity.getDeltaMovement(),
                entity.getYRot(), entity.getXRot(), entity.onGround());
    }
}
