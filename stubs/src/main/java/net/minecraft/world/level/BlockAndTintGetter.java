// Stand-in for Minecraft's BlockAndTintGetter: plain, not the game.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
