// Stand-in for Minecraft's LevelHeightAccessor: plain, not the game.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int getMinY();
    int getHeight();
    default int getMaxY() { return getMinY() + getHeight() - 1; }
    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
    default boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }
    default int getSectionIndex(int y) { return (Math.floorDiv(y, 16)) - Math.floorDiv(getMinY(), 16); }
    default int getSectionsCount() { return getHeight() / 16; }
    default int getMinSectionY() { return Math.floorDiv(getMinY(), 16); }
}
