// Stand-in for Minecraft's PlayerInfo: plain, not the game.
package net.minecraft.client.multiplayer;
import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.player.PlayerSkin;
public class PlayerInfo {
    private final GameProfile profile;
    private PlayerSkin skin;
    private boolean spectator;
    public PlayerInfo(GameProfile profile) { this.profile = profile; }
    public GameProfile getProfile() { return profile; }
    /**
     * Always the id's default skin; the game fetches the real one.
     */
    public PlayerSkin getSkin() { if (skin == null) skin = PlayerSkin.defaultSkin(profile.id()); return skin; }
    public boolean spectator() { return spectator; }
}
