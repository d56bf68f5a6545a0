// Stand-in for Minecraft's ChunkAccess: plain, not the game.
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess {
    public abstract int getChunkX();
    public abstract int getChunkZ();
    public net.minecraft.world.level.ChunkPos getPos() { return new net.minecraft.world.level.ChunkPos(getChunkX(), getChunkZ()); }
    public abstract BlockState getBlockState(BlockPos pos);
    public abstract LevelChunkSection getSection(int index);
    public abstract int getHeight(Heightmap.Types type, int x, int z);
    public abstract Map<BlockPos, BlockEntity> getBlockEntities();
}
