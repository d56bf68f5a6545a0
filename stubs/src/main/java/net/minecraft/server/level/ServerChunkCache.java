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

    public void sendToTrackingPlayers(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : level.players()) {
            if (player != entity && player.connection != null) player.connection.send(packet);
        }
    }
}
