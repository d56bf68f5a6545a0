// Stand-in for Minecraft's ClientPacketListener: plain, not the game (player infos; payloads go through the host's sender).
package net.minecraft.client.multiplayer;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import com.mojang.authlib.GameProfile;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private final Consumer<CustomPacketPayload> toServer;
    public ClientPacketListener(Consumer<CustomPacketPayload> toServer) { this.toServer = toServer; }
    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }
    public PlayerInfo getPlayerInfo(String name) { for (PlayerInfo p : players.values()) if (p.getProfile().name().equals(name)) return p; return null; }
    public void addPlayer(GameProfile profile) { players.putIfAbsent(profile.id(), new PlayerInfo(profile)); }
    public void removePlayer(UUID id) { players.remove(id); }
    public void send(CustomPacketPayload payload) { if (toServer != null) toServer.accept(payload); }
}
