// Stand-in for Minecraft's PlayerList: plain, not the game.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Adds a joined player (the host's login step). */
    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
    }

    public void removePlayer(ServerPlayer player) { players.remove(player); }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        if (id == null) return null;
        for (ServerPlayer p : players) if (id.equals(p.getUUID())) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void op(UUID id) { ops.add(id); }

    public void deop(UUID id) { ops.remove(id); }

    public boolean isOp(UUID id) { return ops.contains(id); }

    /**
     * Records only the id, whereas the game's op also stores a permission level and resends that
     * player's command list.
     */
    public void op(com.mojang.authlib.GameProfile profile) { op(profile.id()); }

    public boolean isOp(com.mojang.authlib.GameProfile profile) { return isOp(profile.id()); }
}
