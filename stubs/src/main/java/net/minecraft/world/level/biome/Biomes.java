// Stand-in for Minecraft's Biomes: plain, not the game. The two biomes the stand-in's levels use, as the
// vanilla data pack would give them: plains (an overworld biome whose monsters are the stand-in's zombie
// and creeper) for the overworld, and the void (no spawns) for flat void dimensions.
package net.minecraft.world.level.biome;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MobCategory;

public final class Biomes {
    private Biomes() {}

    public static final ResourceKey<Biome> PLAINS = ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace("plains"));
    public static final ResourceKey<Biome> THE_VOID = ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace("the_void"));

    public static void bootstrap(Registry<Biome> biomes) {
        if (biomes.containsKey(PLAINS.identifier())) return;
        MobSpawnSettings plains = new MobSpawnSettings.Builder()
                .addSpawn(MobCategory.MONSTER, 100, new MobSpawnSettings.SpawnerData(EntityTypes.ZOMBIE, 2, 4))
                .addSpawn(MobCategory.MONSTER, 100, new MobSpawnSettings.SpawnerData(EntityTypes.CREEPER, 2, 4)).build();
        Registry.register(biomes, PLAINS, new Biome(0.8F, plains));
        Registry.register(biomes, THE_VOID, new Biome(0.5F, new MobSpawnSettings.Builder().build()));
        ((MappedRegistry<Biome>) biomes).addToTag(BiomeTags.IS_OVERWORLD, PLAINS.identifier());
    }
}
