/*
 * Creates one creative tab, placed after the spawn egg tab and shown with the guide book icon,
 * whose contents are filtered from the global item registry by namespace and sorted by a fixed
 * rank, then by registry path.
 */
package com.valmetra.item;

import com.valmetra.guide.ModBooks;

import java.util.Comparator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "valmetra");

    /**
     * Lists every registered item in the valmetra namespace, so new items appear without changes
     * here.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> JUJUTSU = TABS.register("jujutsu", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.valmetra.jujutsu"))
            .icon(ModBooks.GUIDE::toStack)
            .withTabsBefore(CreativeModeTabs.SPAWN_EGGS)
            .displayItems((parameters, output) -> BuiltInRegistries.ITEM.stream()
                    .filter(item -> BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("valmetra"))
                    .sorted(Comparator.comparingInt(ModCreativeTabs::priority).thenComparing(item -> BuiltInRegistries.ITEM.getKey(item).getPath()))
                    .forEach(output::accept))
            .build());

    /**
     * Ranks items for the tab: the character book 0, the guide 1, both spawn eggs 2, everything
     * else 3; equal ranks fall back to path order, so b_item and a_item, both rank 3, show as
     * a_item then b_item. Items are compared by identity with the registered instances, so this
     * must only run after registration, as it does inside displayItems.
     */
    private static int priority(Item item) {
        if (item == ModBooks.CHARACTERS.get()) return 0;
        if (item == ModBooks.GUIDE.get()) return 1;
        if (item == SpiritItems.SPAWN_EGG.get() || item == SpiritItems.TIER2_SPAWN_EGG.get()) return 2;
        return 3;
    }

    private ModCreativeTabs() {}
}
