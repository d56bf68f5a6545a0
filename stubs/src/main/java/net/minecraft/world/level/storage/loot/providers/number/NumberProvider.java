// Stand-in for Minecraft's NumberProvider: plain, not the game.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.util.RandomSource;

public interface NumberProvider {
    float getFloat(RandomSource random);
    default int getInt(RandomSource random) { return Math.round(getFloat(random)); }
}
