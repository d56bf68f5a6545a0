// Stand-in for Minecraft's ClientAvatarEntity: plain, not the game.
package net.minecraft.client.entity;
import net.minecraft.world.entity.player.PlayerSkin;
public interface ClientAvatarEntity {
    PlayerSkin getSkin();
}
