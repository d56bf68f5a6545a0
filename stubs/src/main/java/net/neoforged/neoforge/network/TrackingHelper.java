// Stand-in helper for who tracks an entity (the real game uses its chunk map): plain, not the game.
// A player tracks an entity of the same server level within the entity type's tracking range.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class TrackingHelper {
    private TrackingHelper() {}

    public static List<ServerPlayer> allPlayers() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : server.getPlayerList().getPlayers();
    }

    public static List<ServerPlayer> trackers(Entity entity) {
        List<ServerPlayer> out = new ArrayList<>();
        if (!(entity.level() instanceof ServerLevel level)) return out;
        double range = Math.max(1, entity.getType().clientTrackingRange()) * 16.0;
        for (ServerPlayer p : level.players()) {
            if (p == entity) continue;
            if (p.distanceToSqr(entity) <= range * range) out.add(p);
        }
        return out;
    }
}
