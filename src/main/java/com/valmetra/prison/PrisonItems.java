/*
 * Registers the two prison realm item variants and four plain items, and reads and writes the
 * prison id that binds a realm stack to a PrisonData entry. The id is kept under the "prison_id"
 * key of the stack's custom data component.
 */
package com.valmetra.prison;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PrisonItems {
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("valmetra");
	/**
	 * Front and back differ only in the back flag passed to PrisonRealmItem; both hold one item
	 * per stack.
	 */
	public static final DeferredItem<PrisonRealmItem> FRONT = ITEMS.registerItem("prison_realm",
			p -> new PrisonRealmItem(p, false),
			() -> new Item.Properties().stacksTo(1).fireResistant().rarity(Rarity.EPIC));
	public static final DeferredItem<PrisonRealmItem> BACK = ITEMS.registerItem("prison_realm_back",
			p -> new PrisonRealmItem(p, true),
			() -> new Item.Properties().stacksTo(1).fireResistant().rarity(Rarity.EPIC));
	public static final DeferredItem<Item> SHARD = ITEMS.registerSimpleItem("prison_shard",
			() -> new Item.Properties().rarity(Rarity.UNCOMMON));
	public static final DeferredItem<Item> REVERSE_SHARD = ITEMS.registerSimpleItem("reverse_prison_shard",
			() -> new Item.Properties().rarity(Rarity.UNCOMMON));
	public static final DeferredItem<Item> CORE = ITEMS.registerSimpleItem("prison_core",
			() -> new Item.Properties().rarity(Rarity.RARE));
	public static final DeferredItem<Item> REVERSE_CORE = ITEMS.registerSimpleItem("reverse_prison_core",
			() -> new Item.Properties().rarity(Rarity.RARE));

	/**
	 * Returns "" when the stack has no custom data or no prison_id key.
	 */
	public static String id(ItemStack stack) {
		return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
				.getStringOr("prison_id", "");
	}

	public static void bind(ItemStack stack, String id) {
		// Writes into the stack's custom data, keeping its other keys.
		CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putString("prison_id", id));
	}

	/**
	 * True for both variants; back tells them apart.
	 */
	public static boolean realm(ItemStack stack) {
		return stack.getItem() instanceof PrisonRealmItem;
	}

	public static boolean back(ItemStack stack) {
		return stack.getItem() instanceof PrisonRealmItem p && p.back;
	}

	private PrisonItems() {
	}
}
