// Stand-in for NeoForge's MobSpawnSettingsBuilder: plain, not the game. Spawner lists per category,
// started from a biome's lists, that biome modifiers change.
package net.neoforged.neoforge.common.world;

import net.minecraft.util.random.Weighted;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.MobSpawnSettings;

public class MobSpawnSettingsBuilder extends MobSpawnSettings.Builder {
    public MobSpawnSettingsBuilder() {}

    public MobSpawnSettingsBuilder(MobSpawnSettings original) {
        for (MobCategory category : MobCategory.values())
            for (Weighted<MobSpawnSettings.SpawnerData> w : original.getMobs(category).unwrap()) getSpawner(category).add(w.value(), w.weight());
    }
}
