// Stand-in for Minecraft's ServerGamePacketListenerImpl: plain, not the game. No network: a
// teleport moves the server player at once; sent packets are kept for the host to read.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.teleportTo(x, y, z);
        player.setYRot(yRot);
        player.setXRot(xRot);
        player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    /** Packets sent since the last call (the host applies them to the client side). */
    public List<Packet<?>> drainSent() {
        List<Packet<?>> out = new ArrayList<>(sent);
        sent.clear();
        return out;
    }

    public ServerPlayer getPlayer() { return player; }
}
