/*
 * Sets up the item registry for the valmetra namespace and registers weapons, foods, a ring, a
 * container item and spawn eggs, each with a supplier that builds its properties. Entries exist
 * only once ITEMS has been registered on the mod event bus, and calling get() on a DeferredItem
 * before then fails. The property suppliers run when the item is registered, not when this class
 * loads, so any lookup inside them happens at that point. Four blades take their damage from one
 * shared constant so they always stay equal.
 */
package com.valmetra.item;

import com.valmetra.entity.ModEntities;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.Weapon;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SpiritItems {
    /** Attack damage bonus shared by the matched blades. */
    private static final float MATCHED_BLADE_DAMAGE = 5.192F;
    /**
     * Every entry below is registered under the valmetra namespace, so names become, for example,
     * valmetra:black_rope.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("valmetra");
    /**
     * With the player's base attack damage of 1 and base speed of 4, the rope hits for about 9.27
     * and swings 4 − 2.9 = 1.1 times a second. Weapon(1) costs one point of durability per hit, so
     * 20 hits use it up. The attack range component allows a reach of up to 6 blocks.
     */
    public static final DeferredItem<BlackRopeItem> BLACK_ROPE = ITEMS.registerItem(
            "black_rope", BlackRopeItem::new,
            () -> new Item.Properties().durability(20).attributes(ItemAttributeModifiers.builder()
                    .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, 8.274719999999999, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                    .add(Attributes.ATTACK_SPEED, new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, -2.9, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                    .build())
                    .component(DataComponents.ATTACK_RANGE, new AttackRange(0.0F, 6.0F, 0.0F, 6.0F, 0.05F, 1.0F))
                    .component(DataComponents.WEAPON, new Weapon(1)));
    /**
     * sword() adds netherite's damage bonus of 4 and takes its durability from the netherite
     * material. fireResistant keeps the dropped item from burning up in fire or lava.
     */
    public static final DeferredItem<InvertedSpearItem> INVERTED_SPEAR = ITEMS.registerItem(
            "inverted_spear_of_heaven", InvertedSpearItem::new,
            () -> new Item.Properties().sword(ToolMaterial.NETHERITE, 8.2496F, -2.9F).fireResistant());
    /**
     * durability(2843) is called after sword(), so it replaces the durability taken from the
     * material.
     */
    public static final DeferredItem<InvertedSpearItem> SOUL_KATANA = ITEMS.registerItem(
            "split_soul_katana", InvertedSpearItem::new,
            () -> new Item.Properties().sword(ToolMaterial.NETHERITE, 5.456992F, -2.9F).durability(2843).fireResistant());
    /**
     * Zero nutrition and zero saturation with alwaysEdible means it can be eaten even at full
     * hunger, and the food component itself restores nothing.
     */
    public static final DeferredItem<CursedEssenceItem> CURSED_ESSENCE = ITEMS.registerItem(
            "cursed_essence", CursedEssenceItem::new,
            () -> new Item.Properties().food(new FoodProperties.Builder().nutrition(0).saturationModifier(0.0F).alwaysEdible().build()));
    /**
     * The entity holder's get() runs only when this supplier runs during item registration, so the
     * entity type must already be bound at that point.
     */
    public static final DeferredItem<SpawnEggItem> SPAWN_EGG = ITEMS.registerItem(
            "cursed_spirit_spawn_egg", SpawnEggItem::new,
            () -> new Item.Properties().spawnEgg(ModEntities.CURSED_SPIRIT.get()));
    public static final DeferredItem<SpawnEggItem> TIER2_SPAWN_EGG = ITEMS.registerItem(
            "cursed_spirit_tier2_spawn_egg", SpawnEggItem::new,
            () -> new Item.Properties().spawnEgg(ModEntities.TIER2_CURSED_SPIRIT.get()));
    public static final DeferredItem<SpawnEggItem> TIER1_SPAWN_EGG = ITEMS.registerItem(
            "cursed_spirit_tier1_spawn_egg", SpawnEggItem::new,
            () -> new Item.Properties().spawnEgg(ModEntities.TIER1_CURSED_SPIRIT.get()));
    public static final DeferredItem<SpawnEggItem> SERPENT_SPAWN_EGG = ITEMS.registerItem(
            "flying_cursed_serpent_spawn_egg", SpawnEggItem::new,
            () -> new Item.Properties().spawnEgg(ModEntities.FLYING_CURSED_SERPENT.get()));
    public static final DeferredItem<SpawnEggItem> DRAGON_SPAWN_EGG = ITEMS.registerItem(
            "rainbow_dragon_spawn_egg", SpawnEggItem::new,
            () -> new Item.Properties().spawnEgg(ModEntities.RAINBOW_DRAGON.get()));
    public static final DeferredItem<SpawnEggItem> ELEPHANT_SPAWN_EGG = ITEMS.registerItem(
            "cursed_elephant_spawn_egg", SpawnEggItem::new,
            () -> new Item.Properties().spawnEgg(ModEntities.CURSED_ELEPHANT.get()));
    public static final DeferredItem<SpawnEggItem> FLY_SPAWN_EGG = ITEMS.registerItem(
            "cursed_fly_spawn_egg", SpawnEggItem::new,
            () -> new Item.Properties().spawnEgg(ModEntities.CURSED_FLY.get()));
    /**
     * Uses the same zero-value, always-edible food setup as cursed essence, but stacks to 20
     * instead of the default 64.
     */
    public static final DeferredItem<SukunaFingerItem> SUKUNA_FINGER = ITEMS.registerItem(
            "sukuna_finger", SukunaFingerItem::new,
            () -> new Item.Properties().stacksTo(20).food(new FoodProperties.Builder().nutrition(0).saturationModifier(0.0F).alwaysEdible().build()));
    public static final DeferredItem<InvertedSpearItem> YUTA_KATANA = ITEMS.registerItem(
            "yuta_katana", InvertedSpearItem::new,
            () -> new Item.Properties().sword(ToolMaterial.NETHERITE, MATCHED_BLADE_DAMAGE, -2.9F).durability(2843).fireResistant());
    /**
     * Unlike the other matched blades, this one keeps the netherite durability and is not fire
     * resistant. stacksTo(1) limits it to one per slot.
     */
    public static final DeferredItem<InvertedSpearItem> DOMAIN_KATANA = ITEMS.registerItem(
            "domain_katana", InvertedSpearItem::new,
            () -> new Item.Properties().sword(ToolMaterial.NETHERITE, MATCHED_BLADE_DAMAGE, -2.9F).stacksTo(1));
    public static final DeferredItem<Item> RIKA_RING = ITEMS.registerSimpleItem(
            "rika_ring", () -> new Item.Properties().stacksTo(1).fireResistant());
    /**
     * Each new stack starts with an empty CONTAINER component rather than having none, so code
     * that reads its contents finds the component present.
     */
    public static final DeferredItem<InventorySpirit> INVENTORY_SPIRIT = ITEMS.registerItem(
            "inventory_spirit", InventorySpirit::new, () -> new Item.Properties().stacksTo(1)
                    .component(DataComponents.CONTAINER, ItemContainerContents.EMPTY));
    public static final DeferredItem<InvertedSpearItem> MEGUMI_SWORD = ITEMS.registerItem(
            "megumi_sword", InvertedSpearItem::new,
            () -> new Item.Properties().sword(ToolMaterial.NETHERITE, MATCHED_BLADE_DAMAGE, -2.9F).durability(2843).fireResistant());
    public static final DeferredItem<InvertedSpearItem> MEGUMI_RING_SWORD = ITEMS.registerItem(
            "megumi_ring_sword", InvertedSpearItem::new,
            () -> new Item.Properties().sword(ToolMaterial.NETHERITE, MATCHED_BLADE_DAMAGE, -2.9F).durability(2843).fireResistant());

    /**
     * The class holds only static registrations and is never instantiated.
     */
    private SpiritItems() {}
}
