// Stand-in for Minecraft's SpawnPlacements: plain, not the game. Per entity type: where it may stand, the
// heightmap it spawns on, and the rule a natural spawn must pass (the game's zombie and creeper: on ground,
// the monster rules; the mods' through RegisterSpawnPlacementsEvent). Types without one spawn anywhere.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

public class SpawnPlacements {
    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random);
    }
    public record Data(SpawnPlacementType placement, Heightmap.Types heightmap, SpawnPredicate<?> predicate) {}
    private static final Map<EntityType<?>, Data> DATA = new HashMap<>();

    static {
        register(EntityTypes.ZOMBIE, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkMonsterSpawnRules);
        register(EntityTypes.CREEPER, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkMonsterSpawnRules);
    }

    public static <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placement, Heightmap.Types heightmap, SpawnPredicate<T> predicate) {
        DATA.put(type, new Data(placement, heightmap, predicate));
    }
    /** The type's placement, or null when none is registered. */
    public static Data get(EntityType<?> type) { return DATA.get(type); }
    public static boolean isSpawnPositionOk(EntityType<?> type, LevelReader level, BlockPos pos) {
        Data d = DATA.get(type);
        return (d == null ? SpawnPlacementTypes.NO_RESTRICTIONS : d.placement()).isSpawnPositionOk(level, pos, type);
    }
    @SuppressWarnings("unchecked")
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        Data d = DATA.get(type);
        return d == null || ((SpawnPredicate<T>) d.predicate()).test(type, level, reason, pos, random);
    }
}
