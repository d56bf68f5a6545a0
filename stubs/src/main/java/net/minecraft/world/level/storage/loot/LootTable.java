// Stand-in for Minecraft's LootTable: plain, not the game.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();
    private final List<LootPool> pools = new ArrayList<>();
    public void addPool(LootPool pool) { pools.add(pool); }
    public List<LootPool> pools() { return pools; }
    /** One roll of the table: each pool adds what it rolls. */
    public void getRandomItems(RandomSource random, java.util.function.Consumer<ItemStack> output) {
        for (LootPool pool : pools) pool.addRandomItems(output, random);
    }
}
