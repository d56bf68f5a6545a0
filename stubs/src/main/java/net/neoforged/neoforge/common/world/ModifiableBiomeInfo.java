// Stand-in for NeoForge's ModifiableBiomeInfo: plain, not the game.
package net.neoforged.neoforge.common.world;

public class ModifiableBiomeInfo {
    private final BiomeInfo original;
    private BiomeInfo modified;

    public ModifiableBiomeInfo(BiomeInfo original) { this.original = original; }

    public BiomeInfo get() { return modified == null ? original : modified; }
    public void set(BiomeInfo info) { this.modified = info; }

    public record BiomeInfo(MobSpawnSettingsBuilder mobSpawnSettings) {
        public static class Builder {
            private final MobSpawnSettingsBuilder mobSpawnSettings;

            public Builder(MobSpawnSettingsBuilder mobSpawnSettings) { this.mobSpawnSettings = mobSpawnSettings; }

            public Builder() { this(new MobSpawnSettingsBuilder()); }

            public MobSpawnSettingsBuilder getMobSpawnSettings() { return mobSpawnSettings; }

            public BiomeInfo build() { return new BiomeInfo(mobSpawnSettings); }
        }
    }
}
