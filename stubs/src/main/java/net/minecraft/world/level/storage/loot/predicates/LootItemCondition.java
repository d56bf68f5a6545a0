// Stand-in for Minecraft's LootItemCondition: plain, not the game.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.util.RandomSource;

public interface LootItemCondition {
    boolean test(RandomSource random);
    @FunctionalInterface interface Builder { LootItemCondition build(); }
}
