// Stand-in for Minecraft's ServerGamePacketListenerImpl: plain, not the game. There is no network:
// a teleport moves the server player at once, and the host copies server state to the client side
// every tick, so a sent packet has nothing left to carry.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.teleportTo(x, y, z);
        player.setYRot(yRot);
        player.setXRot(xRot);
        player.setDeltaMovement(Vec3.ZERO);
    }

    public void send(Packet<?> packet) {
    }
}
