// Stand-in for Minecraft's BlockAndTintGetter: plain, not the game.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
    default float getShade(net.minecraft.core.Direction direction, boolean shade) { return 1.0F; }
}
