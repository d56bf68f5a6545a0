// Stand-in for Minecraft's AvatarRenderState: plain, not the game.
package net.minecraft.client.renderer.entity.state;
import net.minecraft.world.entity.player.PlayerSkin;
public class AvatarRenderState extends HumanoidRenderState {
    public PlayerSkin skin = PlayerSkin.defaultSkin(new java.util.UUID(0L, 0L));
    public int id;
    public boolean isSpectator, showHat = true, showJacket = true, showLeftPants = true, showRightPants = true, showLeftSleeve = true, showRightSleeve = true, showCape = true;
    public float capeFlap, capeLean, capeLean2;
    public Object parrotOnLeftShoulder, parrotOnRightShoulder;
}
