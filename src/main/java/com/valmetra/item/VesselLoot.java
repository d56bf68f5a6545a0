/*
 * Listens for loot tables as they load and adds extra pools to chest tables. Every vanilla chest
 * table and the mod's own cursed_house chest get a shard pool. Only vanilla chest tables also get
 * the Sukuna finger pool. Each pool rolls once and is gated by its own random-chance condition, so
 * the two drops are independent of each other.
 */
package com.valmetra.item;

import com.valmetra.ValmeTra;
import com.valmetra.prison.PrisonItems;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.LootTableLoadEvent;

/// Adds prison shards and Sukuna fingers to chest loot tables as they load.
@EventBusSubscriber(modid = "valmetra")
public final class VesselLoot {
    /**
     * This is the chance that the finger pool yields anything on a chest's roll. At 0.95, about 19
     * in 20 eligible chests hold 1 to 3 fingers.
     */
    public static final float DROP_CHANCE = 0.95F;

    /**
     * Returns true only for the minecraft namespace with a path starting chests/. For example,
     * minecraft:chests/simple_dungeon passes, while valmetra:chests/cursed_house and
     * minecraft:entities/zombie do not.
     */
    public static boolean eligible(Identifier id) {
        return id.getNamespace().equals("minecraft") && id.getPath().startsWith("chests/");
    }

    @SubscribeEvent
    public static void loaded(LootTableLoadEvent e) {
        boolean vanilla = eligible(e.getName());
        if (vanilla || e.getName().equals(ValmeTra.id("chests/cursed_house"))) {
            // The pool has one roll and is kept 35% of the time. Both entries have the default
            // weight, so a successful roll gives 1 to 2 of either shard with even odds.
            e.getTable().addPool(LootPool.lootPool().name("valmetra:prison_shards")
                    .setRolls(ConstantValue.exactly(1.0F))
                    .when(LootItemRandomChanceCondition.randomChance(0.35F))
                    .add(LootItem.lootTableItem(PrisonItems.SHARD.get())
                            .apply(SetItemCountFunction.setCount(UniformGenerator.between(1.0F, 2.0F))))
                    .add(LootItem.lootTableItem(PrisonItems.REVERSE_SHARD.get())
                            .apply(SetItemCountFunction.setCount(UniformGenerator.between(1.0F, 2.0F)))).build());
        }
        // Returning here means the cursed_house table gets shards but no fingers.
        if (!vanilla) return;
        e.getTable().addPool(LootPool.lootPool().name("valmetra:sukuna_finger")
                .setRolls(ConstantValue.exactly(1.0F))
                .when(LootItemRandomChanceCondition.randomChance(DROP_CHANCE))
                .add(LootItem.lootTableItem(SpiritItems.SUKUNA_FINGER.get())
                        .apply(SetItemCountFunction.setCount(UniformGenerator.between(1.0F, 3.0F)))).build());
    }

    private VesselLoot() {}
}
