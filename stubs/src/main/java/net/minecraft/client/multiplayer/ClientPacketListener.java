// Stand-in for Minecraft's ClientPacketListener: plain, not the game (player infos; payloads go through the host's sender; the server's particles are made).
package net.minecraft.client.multiplayer;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.util.RandomSource;
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private final Consumer<CustomPacketPayload> toServer;
    private final RandomSource random = RandomSource.create();
    public ClientPacketListener(Consumer<CustomPacketPayload> toServer) { this.toServer = toServer; }
    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }
    public PlayerInfo getPlayerInfo(String name) { for (PlayerInfo p : players.values()) if (p.getProfile().name().equals(name)) return p; return null; }
    public void addPlayer(GameProfile profile) { players.putIfAbsent(profile.id(), new PlayerInfo(profile)); }
    public void removePlayer(UUID id) { players.remove(id); }
    /**
     * A payload goes to the consumer given at construction and is dropped when that consumer is
     * null; the game's listener writes it to its network connection instead.
     */
    public void send(CustomPacketPayload payload) { if (toServer != null) toServer.accept(payload); }
    /** The server's particles: one at the point moving at speed times the spread when the count is 0, else count spread around it. */
    public void handleParticleEvent(ClientboundLevelParticlesPacket packet) {
        // Uses the level held by Minecraft and spawns at once, unlike the game, which first moves
        // handling onto the main thread.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        if (packet.count() == 0) {
            level.addParticle(packet.particle(), packet.overrideLimiter(), packet.alwaysShow(), packet.x(), packet.y(), packet.z(),
                    packet.maxSpeed() * packet.xDist(), packet.maxSpeed() * packet.yDist(), packet.maxSpeed() * packet.zDist());
            return;
        }
        for (int i = 0; i < packet.count(); i++)
            level.addParticle(packet.particle(), packet.overrideLimiter(), packet.alwaysShow(),
                    packet.x() + random.nextGaussian() * packet.xDist(), packet.y() + random.nextGaussian() * packet.yDist(), packet.z() + random.nextGaussian() * packet.zDist(),
                    random.nextGaussian() * packet.maxSpeed(), random.nextGaussian() * packet.maxSpeed(), random.nextGaussian() * packet.maxSpeed());
    }
}
