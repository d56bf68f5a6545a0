// Stand-in for Minecraft's Biome: plain, not the game.
package net.minecraft.world.level.biome;

public class Biome {
    private final float temperature;
    private final MobSpawnSettings mobSettings;
    public Biome(float temperature, MobSpawnSettings mobSettings) { this.temperature = temperature; this.mobSettings = mobSettings; }
}
