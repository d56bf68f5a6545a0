// Stand-in for Minecraft's AbstractClientPlayer: plain, not the game.
package net.minecraft.client.player;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;
public abstract class AbstractClientPlayer extends Player implements ClientAvatarEntity {
    public final ClientLevel clientLevel;
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) { super(level, profile); this.clientLevel = level; }
    /**
     * Looks the entry up on every call; the game caches it once found.
     */
    public PlayerInfo getPlayerInfo() {
        var connection = Minecraft.getInstance().getConnection();
        return connection == null ? null : connection.getPlayerInfo(getUUID());
    }
    @Override public PlayerSkin getSkin() { PlayerInfo info = getPlayerInfo(); return info == null ? PlayerSkin.defaultSkin(getUUID()) : info.getSkin(); }
    @Override public boolean isSpectator() { PlayerInfo info = getPlayerInfo(); return info != null && info.spectator(); }
}
