/*
 * Registers the two guide books in the valmetra namespace; both stack to one and share
 * GuideBookItem, differing only in the flag passed to it, false for guide_book and true for
 * character_book.
 */
package com.valmetra.guide;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBooks {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("valmetra");

    public static final DeferredItem<GuideBookItem> GUIDE = ITEMS.registerItem("guide_book", p -> new GuideBookItem(p, false), () -> new Item.Properties().stacksTo(1));
    public static final DeferredItem<GuideBookItem> CHARACTERS = ITEMS.registerItem("character_book", p -> new GuideBookItem(p, true), () -> new Item.Properties().stacksTo(1));

    private ModBooks() {}
}
