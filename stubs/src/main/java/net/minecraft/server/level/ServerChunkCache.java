// Stand-in for Minecraft's ServerChunkCache: plain, not the game. Only the packet-to-watchers part:
// every player in the level tracks every entity in it.
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() { return level; }

    public void sendToTrackingPlayers(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : level.players()) {
            if (player != entity && player.connection != null) player.connection.send(packet);
        }
    }

    public void sendToTrackingPlayersAndSelf(Entity entity, Packet<?> packet) {
        sendToTrackingPlayers(entity, packet);
        if (entity instanceof ServerPlayer self && self.connection != null) self.connection.send(packet);
    }

    public void broadcast(Entity entity, Packet<?> packet) { sendToTrackingPlayers(entity, packet); }

    public void broadcastAndSend(Entity entity, Packet<?> packet) { sendToTrackingPlayersAndSelf(entity, packet); }
}
