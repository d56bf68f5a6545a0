// Stand-in for Minecraft's LootPool: plain, not the game.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class LootPool {
    private final String name;
    private final NumberProvider rolls;
    private final List<LootItemCondition> conditions;
    private final List<LootPoolEntryContainer> entries;

    LootPool(String name, NumberProvider rolls, List<LootItemCondition> conditions, List<LootPoolEntryContainer> entries) {
        this.name = name; this.rolls = rolls; this.conditions = conditions; this.entries = entries;
    }
    public static Builder lootPool() { return new Builder(); }
    public String getName() { return name; }
    public List<LootPoolEntryContainer> entries() { return entries; }

    /** If every condition passes, rolls the pool: each roll picks one entry by weight. */
    public void addRandomItems(Consumer<ItemStack> output, RandomSource random) {
        for (LootItemCondition c : conditions) if (!c.test(random)) return;
        int total = 0;
        for (LootPoolEntryContainer e : entries) total += e.weight();
        if (total <= 0) return;
        // Only the rolls provider counts here; Minecraft's LootPool also adds bonus rolls scaled
        // by luck and works from a LootContext, not a bare RandomSource.
        int n = rolls.getInt(random);
        for (int i = 0; i < n; i++) {
            int pick = random.nextInt(total);
            for (LootPoolEntryContainer e : entries) { pick -= e.weight(); if (pick < 0) { e.createItemStack(output, random); break; } }
        }
    }

    public static class Builder {
        private String name;
        private NumberProvider rolls = ConstantValue.exactly(1.0F);
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();
        public Builder name(String name) { this.name = name; return this; }
        public Builder setRolls(NumberProvider rolls) { this.rolls = rolls; return this; }
        public Builder when(LootItemCondition.Builder condition) { conditions.add(condition.build()); return this; }
        public Builder add(LootPoolEntryContainer.Builder<?> entry) { entries.add(entry.build()); return this; }
        public LootPool build() { return new LootPool(name, rolls, List.copyOf(conditions), List.copyOf(entries)); }
    }
}
