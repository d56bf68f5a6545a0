// Stand-in for Minecraft's Biome: plain, not the game. Its mob spawn lists, as NeoForge's biome modifiers
// leave them (the modifiable info holds the original and the modified lists).
package net.minecraft.world.level.biome;

import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

public class Biome {
    private final float temperature;
    private final ModifiableBiomeInfo modifiableBiomeInfo;
    public Biome(float temperature, MobSpawnSettings mobSettings) {
        this.temperature = temperature;
        this.modifiableBiomeInfo = new ModifiableBiomeInfo(new ModifiableBiomeInfo.BiomeInfo(mobSettings));
    }
    public ModifiableBiomeInfo modifiableBiomeInfo() { return modifiableBiomeInfo; }
    public MobSpawnSettings getMobSettings() { return modifiableBiomeInfo.get().mobSpawnSettings(); }
}
