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
    public LootPool getPool(String name) { for (LootPool p : pools) if (name.equals(p.getName())) return p; return null; }
    public List<LootPool> pools() { return pools; }
    public List<ItemStack> getRandomItems(RandomSource random) {
        List<ItemStack> out = new ArrayList<>();
        for (LootPool p : pools) p.addRandomItems(out::add, random);
        return out;
    }
}
