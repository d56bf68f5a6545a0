// Stand-in for NeoForge's ModifiableBiomeInfo: plain, not the game. A biome's original info and, once the
// server's biome modifiers ran over it phase by phase, the modified one.
package net.neoforged.neoforge.common.world;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;

public class ModifiableBiomeInfo {
    private final BiomeInfo original;
    private BiomeInfo modified;

    public ModifiableBiomeInfo(BiomeInfo original) { this.original = original; }

    public BiomeInfo get() { return modified == null ? original : modified; }

    /** Runs every modifier over a copy of the original info, phase by phase; the result becomes the biome's info. */
    public void applyBiomeModifiers(Holder<Biome> biome, List<BiomeModifier> modifiers) {
        BiomeInfo.Builder builder = BiomeInfo.Builder.copyOf(original);
        for (BiomeModifier.Phase phase : BiomeModifier.Phase.values())
            for (BiomeModifier modifier : modifiers) modifier.modify(biome, phase, builder);
        modified = builder.build();
    }

    public record BiomeInfo(MobSpawnSettings mobSpawnSettings) {
        public static class Builder {
            private final MobSpawnSettingsBuilder mobSpawnSettings;

            public Builder(MobSpawnSettingsBuilder mobSpawnSettings) { this.mobSpawnSettings = mobSpawnSettings; }

            public Builder() { this(new MobSpawnSettingsBuilder()); }

            public static Builder copyOf(BiomeInfo original) { return new Builder(new MobSpawnSettingsBuilder(original.mobSpawnSettings())); }

            public MobSpawnSettingsBuilder getMobSpawnSettings() { return mobSpawnSettings; }

            public BiomeInfo build() { return new BiomeInfo(mobSpawnSettings.build()); }
        }
    }
}
