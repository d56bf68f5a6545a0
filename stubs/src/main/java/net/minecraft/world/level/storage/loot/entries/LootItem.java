// Stand-in for Minecraft's LootItem: plain, not the game.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public class LootItem extends LootPoolEntryContainer {
    private final Item item;
    private final int weight;
    private final List<LootItemFunction> functions;

    LootItem(Item item, int weight, List<LootItemFunction> functions) { this.item = item; this.weight = weight; this.functions = functions; }
    public static Builder lootTableItem(ItemLike item) { return new Builder(item.asItem()); }
    @Override public int weight() { return weight; }
    @Override public void createItemStack(Consumer<ItemStack> output, RandomSource random) {
        ItemStack s = new ItemStack(item);
        for (LootItemFunction f : functions) s = f.apply(s, random);
        if (!s.isEmpty()) output.accept(s);
    }

    public static class Builder extends LootPoolEntryContainer.Builder<Builder> {
        private final Item item;
        /**
         * Stays 1 because this builder has no setWeight, which Minecraft's entry builders offer.
         */
        private int weight = 1;
        private final List<LootItemFunction> functions = new ArrayList<>();
        Builder(Item item) { this.item = item; }
        public Builder apply(LootItemFunction.Builder f) { functions.add(f.build()); return this; }
        @Override public LootItem build() { return new LootItem(item, weight, List.copyOf(functions)); }
    }
}
