// Stand-in for Minecraft's NaturalSpawner: plain, not the game. Monsters only. Each server tick, while
// spawn_mobs is on, the difficulty is not peaceful and players are in the level: in each chunk within
// CHUNK_RADIUS of a player (the chunks the host keeps loaded), while the level's monsters there stay under the
// cap (70 for 17x17 chunks, scaled to the chunks in range), one try: a random column of the chunk and a random
// height up to its surface; a spawner entry drawn by weight from the biome's monster list; a group of its size
// around that spot, each member where its type's placement allows, at least 24 blocks from every player,
// passing its type's spawn rule, with room for it; finalizeSpawn with NATURAL, then added to the level; at most
// the mob's cluster size a group.
package net.minecraft.world.level;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;

public final class NaturalSpawner {
    private NaturalSpawner() {}

    static final int CHUNK_RADIUS = 3;
    private static final int CAP_CHUNKS = 17 * 17;
    private static final double MIN_PLAYER_DISTANCE = 24.0;

    public static void spawnForLevel(ServerLevel level) {
        if (!level.getGameRules().get(GameRules.SPAWN_MOBS) || level.getDifficulty() == Difficulty.PEACEFUL) return;
        Set<Long> chunks = new LinkedHashSet<>();
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            int cx = p.blockPosition().getX() >> 4, cz = p.blockPosition().getZ() >> 4;
            for (int dx = -CHUNK_RADIUS; dx <= CHUNK_RADIUS; dx++)
                for (int dz = -CHUNK_RADIUS; dz <= CHUNK_RADIUS; dz++) chunks.add(chunk(cx + dx, cz + dz));
        }
        if (chunks.isEmpty()) return;
        int cap = MobCategory.MONSTER.getMaxInstancesPerChunk() * chunks.size() / CAP_CHUNKS, count = 0;
        for (Entity e : level.getAllEntities())
            if (e.getType().getCategory() == MobCategory.MONSTER && chunks.contains(chunk(e.blockPosition().getX() >> 4, e.blockPosition().getZ() >> 4))) count++;
        for (long c : chunks) {
            if (count >= cap) return;
            count += spawnInChunk(level, (int) (c >> 32), (int) c);
        }
    }

    private static long chunk(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    /** One try in the chunk; returns how many monsters it added. */
    private static int spawnInChunk(ServerLevel level, int chunkX, int chunkZ) {
        RandomSource random = level.random;
        int x = (chunkX << 4) + random.nextInt(16), z = (chunkZ << 4) + random.nextInt(16);
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        int y = level.getMinY() + random.nextInt(top - level.getMinY() + 1);
        BlockPos start = new BlockPos(x, y, z);
        MobSpawnSettings.SpawnerData data = level.getBiome(start).value().getMobSettings().getMobs(MobCategory.MONSTER).getRandom(random).orElse(null);
        if (data == null) return 0;
        int size = data.minCount() + random.nextInt(data.maxCount() - data.minCount() + 1), added = 0;
        SpawnGroupData group = null;
        for (int i = 0; i < size; i++) {
            BlockPos pos = i == 0 ? start : start.offset(random.nextInt(6) - random.nextInt(6), 0, random.nextInt(6) - random.nextInt(6));
            double px = pos.getX() + 0.5, pz = pos.getZ() + 0.5;
            if (level.getNearestPlayer(px, pos.getY(), pz, MIN_PLAYER_DISTANCE, null) != null) continue;
            if (!SpawnPlacements.isSpawnPositionOk(data.type(), level, pos)
                    || !SpawnPlacements.checkSpawnRules(data.type(), level, EntitySpawnReason.NATURAL, pos, random)) continue;
            if (!(data.type().create(level, EntitySpawnReason.NATURAL) instanceof Mob mob)) continue;
            mob.moveTo(px, pos.getY(), pz, random.nextFloat() * 360.0F, 0.0F);
            if (!level.noCollision(mob)) continue;
            group = mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.NATURAL, group);
            if (level.addFreshEntity(mob)) added++;
            if (added >= mob.getMaxSpawnClusterSize()) break;
        }
        return added;
    }
}
