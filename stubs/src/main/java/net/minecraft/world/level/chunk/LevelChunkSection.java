// Stand-in for Minecraft's LevelChunkSection: plain, not the game (a view of a 16x16x16 cube of a level).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final Level level;
    private final int x0, y0, z0;
    public LevelChunkSection(Level level, int x0, int y0, int z0) { this.level = level; this.x0 = x0; this.y0 = y0; this.z0 = z0; }
    public BlockState getBlockState(int x, int y, int z) { return level.getBlockState(new BlockPos(x0 + x, y0 + y, z0 + z)); }
    public boolean hasOnlyAir() { return level.sectionIsAir(x0 >> 4, y0 >> 4, z0 >> 4); }
}
