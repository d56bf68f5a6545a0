/*
 * Rolls loot tables through /loot give with a fixed random seed, then counts the resulting items
 * across the whole inventory. Vanilla dungeon chests must yield Sukuna fingers within a range and
 * at least one prison shard. The cursed house table must yield shards but no fingers.
 */
package com.valmetra.item;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.prison.PrisonItems;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VesselLootTest extends Play {
    @AfterEach void reset() { p().getInventory().clearContent(); }

    static int total(Item item) {
        int n = 0;
        // Sums stack counts over every container slot, so several partial stacks of one item are
        // all counted.
        for (int i = 0; i < p().getInventory().getContainerSize(); i++) if (p().getInventory().getItem(i).is(item)) n += p().getInventory().getItem(i).getCount();
        return n;
    }

    static void roll(String table, int times) {
        // Seeding the level random with 7 makes the rolls repeat the same way on every run.
        p().level().getRandom().setSeed(7);
        for (int i = 0; i < times; i++) assertTrue(run("/loot give Dev loot " + table).contains("to Dev"));
    }

    @Test void vanillaChestsRollFingersAndShards() {
        roll("minecraft:chests/simple_dungeon", 10);
        int fingers = total(SpiritItems.SUKUNA_FINGER.get());
        // The upper bound of 30 is 10 rolls times at most 3 fingers; the lower bound is the
        // expected number of dropping rolls, 10 × DROP_CHANCE, less a slack of 3.
        assertTrue(fingers >= 10 * VesselLoot.DROP_CHANCE - 3 && fingers <= 30, "1 to 3 fingers at 95% a roll: " + fingers);
        assertTrue(total(PrisonItems.SHARD.get()) + total(PrisonItems.REVERSE_SHARD.get()) > 0, "no prison shard in 10 rolls");
    }

    @Test void cursedHouseRollsShardsButNoFingers() {
        roll("valmetra:chests/cursed_house", 12);
        assertEquals(0, total(SpiritItems.SUKUNA_FINGER.get()));
        assertTrue(total(PrisonItems.SHARD.get()) + total(PrisonItems.REVERSE_SHARD.get()) > 0, "no prison shard in 12 rolls");
    }
}
