// Stand-in for Minecraft's MobSpawnSettings: plain, not the game. Weighted spawner lists per mob category.
package net.minecraft.world.level.biome;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * Holds only the per-category spawner lists, unlike the game's class, which also carries a
 * creature spawn probability and per-type spawn costs.
 */
public class MobSpawnSettings {
    private final Map<MobCategory, WeightedList<SpawnerData>> spawners;
    public MobSpawnSettings(Map<MobCategory, WeightedList<SpawnerData>> spawners) { this.spawners = spawners; }

    public WeightedList<SpawnerData> getMobs(MobCategory category) { return spawners.getOrDefault(category, WeightedList.of()); }

    public record SpawnerData(EntityType<?> type, int minCount, int maxCount) {}

    public static class Builder {
        protected final Map<MobCategory, WeightedList.Builder<SpawnerData>> spawners = new EnumMap<>(MobCategory.class);
        public WeightedList.Builder<SpawnerData> getSpawner(MobCategory category) { return spawners.computeIfAbsent(category, c -> WeightedList.builder()); }
        public Builder addSpawn(MobCategory category, int weight, SpawnerData data) { getSpawner(category).add(data, weight); return this; }
        public MobSpawnSettings build() {
            Map<MobCategory, WeightedList<SpawnerData>> out = new EnumMap<>(MobCategory.class);
            spawners.forEach((k, v) -> out.put(k, v.build()));
            return new MobSpawnSettings(out);
        }
    }
}
