// Stand-in for Minecraft's LootPoolEntryContainer: plain, not the game.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public abstract class LootPoolEntryContainer {
    public abstract int weight();
    public abstract void createItemStack(Consumer<ItemStack> output, RandomSource random);
    public abstract static class Builder<T extends Builder<T>> { public abstract LootPoolEntryContainer build(); }
}
