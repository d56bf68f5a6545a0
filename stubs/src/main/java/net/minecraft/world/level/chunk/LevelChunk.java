// Stand-in for Minecraft's LevelChunk: plain, not the game (a view of one 16x16 column of a level).
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final int chunkX, chunkZ;
    public LevelChunk(Level level, int chunkX, int chunkZ) { this.level = level; this.chunkX = chunkX; this.chunkZ = chunkZ; }
    public Level getLevel() { return level; }
    @Override public int getChunkX() { return chunkX; }
    @Override public int getChunkZ() { return chunkZ; }
    @Override public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
    @Override public LevelChunkSection getSection(int index) { return new LevelChunkSection(level, chunkX << 4, (index + level.getMinSectionY()) << 4, chunkZ << 4); }
    /** Heightmap value: one above the highest matching block of the column (local x, z). */
    @Override public int getHeight(Heightmap.Types type, int x, int z) { return level.getHeight(type, (chunkX << 4) + (x & 15), (chunkZ << 4) + (z & 15)) - 1; }
    /**
     * Builds a fresh, filtered map on each call, so edits to it don't reach the level; the game
     * returns the chunk's own map.
     */
    @Override public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        level.blockEntities().forEach((pos, be) -> { if (pos.getX() >> 4 == chunkX && pos.getZ() >> 4 == chunkZ) out.put(pos, be); });
        return out;
    }
    public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }
}
