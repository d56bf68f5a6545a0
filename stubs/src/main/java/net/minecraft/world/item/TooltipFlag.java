// Stand-in for Minecraft's TooltipFlag: plain, not the game.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;
    boolean isAdvanced();
    default boolean isCreative() { return false; }
}
