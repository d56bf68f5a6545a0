// Stand-in for NeoForge's BiomeModifiers: plain, not the game. Its add_spawns modifier (registered as
// neoforge:add_spawns), and the reading of a data pack's biome modifier file through the serializer its
// "type" names in the biome modifier serializer registry.
package net.neoforged.neoforge.common.world;

import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.random.Weighted;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class BiomeModifiers {
    private BiomeModifiers() {}

    /** Adds the spawners, in the ADD phase, to the biomes named (an id, or "#" and a biome tag). */
    public record AddSpawnsBiomeModifier(String biomes, List<Weighted<MobSpawnSettings.SpawnerData>> spawners) implements BiomeModifier {
        @Override
        public void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder) {
            if (phase != Phase.ADD) return;
            // Only a single biome id or one "#" tag is read here; NeoForge's biomes field is a
            // holder set, which also takes a list of biome ids.
            boolean named = biomes.startsWith("#") ? biome.is(TagKey.create(Registries.BIOME, Identifier.parse(biomes.substring(1))))
                    : biome.is(Identifier.parse(biomes));
            if (!named) return;
            for (Weighted<MobSpawnSettings.SpawnerData> w : spawners)
                builder.getMobSpawnSettings().getSpawner(w.value().type().getCategory()).add(w.value(), w.weight());
        }

        @Override public MapCodec<? extends BiomeModifier> codec() { return ADD_SPAWNS; }
    }

    public static final MapCodec<AddSpawnsBiomeModifier> ADD_SPAWNS = Registry.register(NeoForgeRegistries.BIOME_MODIFIER_SERIALIZERS,
            Identifier.fromNamespaceAndPath("neoforge", "add_spawns"), new MapCodec<AddSpawnsBiomeModifier>() {
        @Override public void encode(AddSpawnsBiomeModifier m, Map<String, Object> out) {
            out.put("biomes", m.biomes());
            List<Object> spawners = new ArrayList<>();
            for (Weighted<MobSpawnSettings.SpawnerData> w : m.spawners()) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("type", BuiltInRegistries.ENTITY_TYPE.getKey(w.value().type()).toString());
                data.put("minCount", w.value().minCount());
                data.put("maxCount", w.value().maxCount());
                spawners.add(Map.of("data", data, "weight", w.weight()));
            }
            out.put("spawners", spawners);
        }

        @SuppressWarnings("unchecked")
        @Override public AddSpawnsBiomeModifier decode(Map<String, Object> in) {
            List<Weighted<MobSpawnSettings.SpawnerData>> spawners = new ArrayList<>();
            for (Object o : (List<Object>) in.get("spawners")) {
                Map<String, Object> entry = (Map<String, Object>) o, data = (Map<String, Object>) entry.get("data");
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse((String) data.get("type")));
                if (type == null) throw new IllegalArgumentException("Unknown entity type " + data.get("type"));
                spawners.add(new Weighted<>(new MobSpawnSettings.SpawnerData(type, ((Number) data.get("minCount")).intValue(),
                        ((Number) data.get("maxCount")).intValue()), ((Number) entry.get("weight")).intValue()));
            }
            return new AddSpawnsBiomeModifier((String) in.get("biomes"), spawners);
        }
    });

    /** A biome modifier file's contents: the serializer its "type" names reads the rest. */
    @SuppressWarnings("unchecked")
    public static BiomeModifier read(Map<String, Object> json) {
        MapCodec<? extends BiomeModifier> codec = NeoForgeRegistries.BIOME_MODIFIER_SERIALIZERS.getValue(Identifier.parse((String) json.get("type")));
        if (codec == null) throw new IllegalArgumentException("Unknown biome modifier type " + json.get("type"));
        return codec.decode(json);
    }
}
