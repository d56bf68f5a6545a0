/*
 * Registers cosmetic clothing items and provides head-slot checks for two of them. Each garment is
 * a plain Item built by garment. Its durability comes from the armor type's value for 111, with a
 * larger factor for one id. It also gets an equippable component for that type's slot with the
 * leather equip sound and a model asset, and it can be repaired with wool. The entries are static
 * fields, so all of them are added to ITEMS when the class initializes. blindfold and wheel let
 * other code test what an entity wears on its head.
 */
package com.valmetra.item;

import com.valmetra.ValmeTra;

import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SorcererEquipment {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("valmetra");

    private static ArmorMaterial fabric(String asset) {
        // garment reads only assetId() from this material, so the other values here never reach
        // the registered item.
        return new ArmorMaterial(111, Map.of(), 1, SoundEvents.ARMOR_EQUIP_LEATHER,
                0F, 0F, ItemTags.WOOL, ResourceKey.create(EquipmentAssets.ROOT_ID, ValmeTra.id(asset)));
    }

    private static DeferredItem<Item> garment(String id, ArmorType slot, String asset) {
        // No attribute modifiers are added here, so the equippable component alone sets where the
        // item is worn and how it looks.
        return ITEMS.registerItem(id, Item::new, () -> new Item.Properties()
                .durability(Math.round(slot.getDurability(111) * (id.equals("adaptation_wheel") ? 2.6F : 1F)))
                .component(DataComponents.EQUIPPABLE, Equippable.builder(slot.getSlot())
                        .setEquipSound(SoundEvents.ARMOR_EQUIP_LEATHER).setAsset(fabric(asset).assetId()).build())
                .repairable(ItemTags.WOOL));
    }

    /**
     * The pieces of one set have their own ids but share one asset name; for example, the Gojo
     * coat, trousers and boots all use gojo_uniform.
     */
    public static final DeferredItem<Item> BLINDFOLD = garment("gojo_blindfold", ArmorType.HELMET, "gojo_blindfold");
    public static final DeferredItem<Item> GOJO_COAT = garment("gojo_uniform_coat", ArmorType.CHESTPLATE, "gojo_uniform");
    public static final DeferredItem<Item> GOJO_TROUSERS = garment("gojo_uniform_trousers", ArmorType.LEGGINGS, "gojo_uniform");
    public static final DeferredItem<Item> GOJO_BOOTS = garment("gojo_uniform_boots", ArmorType.BOOTS, "gojo_uniform");
    public static final DeferredItem<Item> SUKUNA_ROBE = garment("sukuna_heian_robe", ArmorType.CHESTPLATE, "sukuna_heian");
    public static final DeferredItem<Item> SUKUNA_TROUSERS = garment("sukuna_heian_trousers", ArmorType.LEGGINGS, "sukuna_heian");
    public static final DeferredItem<Item> SUKUNA_SANDALS = garment("sukuna_heian_sandals", ArmorType.BOOTS, "sukuna_heian");
    public static final DeferredItem<Item> YUJI_COAT = garment("yuji_uniform_coat", ArmorType.CHESTPLATE, "yuji_uniform");
    public static final DeferredItem<Item> YUJI_TROUSERS = garment("yuji_uniform_trousers", ArmorType.LEGGINGS, "yuji_uniform");
    public static final DeferredItem<Item> YUJI_SHOES = garment("yuji_uniform_shoes", ArmorType.BOOTS, "yuji_uniform");
    public static final DeferredItem<Item> TOJI_SHIRT = garment("toji_shirt", ArmorType.CHESTPLATE, "toji_outfit");
    public static final DeferredItem<Item> TOJI_TROUSERS = garment("toji_trousers", ArmorType.LEGGINGS, "toji_outfit");
    public static final DeferredItem<Item> TOJI_SHOES = garment("toji_shoes", ArmorType.BOOTS, "toji_outfit");
    public static final DeferredItem<Item> YUTA_JACKET = garment("yuta_uniform_jacket", ArmorType.CHESTPLATE, "yuta_uniform");
    public static final DeferredItem<Item> YUTA_TROUSERS = garment("yuta_uniform_trousers", ArmorType.LEGGINGS, "yuta_uniform");
    public static final DeferredItem<Item> YUTA_SHOES = garment("yuta_uniform_shoes", ArmorType.BOOTS, "yuta_uniform");
    public static final DeferredItem<Item> MEGUMI_JACKET = garment("megumi_uniform_jacket", ArmorType.CHESTPLATE, "megumi_uniform");
    public static final DeferredItem<Item> MEGUMI_TROUSERS = garment("megumi_uniform_trousers", ArmorType.LEGGINGS, "megumi_uniform");
    public static final DeferredItem<Item> MEGUMI_BOOTS = garment("megumi_uniform_boots", ArmorType.BOOTS, "megumi_uniform");
    public static final DeferredItem<Item> MAHITO_ROBE = garment("mahito_robe", ArmorType.CHESTPLATE, "mahito_attire");
    public static final DeferredItem<Item> MAHITO_TROUSERS = garment("mahito_trousers", ArmorType.LEGGINGS, "mahito_attire");
    public static final DeferredItem<Item> MAHITO_SHOES = garment("mahito_shoes", ArmorType.BOOTS, "mahito_attire");
    public static final DeferredItem<Item> URAUME_ROBE = garment("uraume_robe", ArmorType.CHESTPLATE, "uraume_attire");
    public static final DeferredItem<Item> URAUME_TROUSERS = garment("uraume_trousers", ArmorType.LEGGINGS, "uraume_attire");
    public static final DeferredItem<Item> URAUME_SHOES = garment("uraume_shoes", ArmorType.BOOTS, "uraume_attire");
    public static final DeferredItem<Item> GETO_ROBE = garment("geto_robe", ArmorType.CHESTPLATE, "geto_attire");
    public static final DeferredItem<Item> GETO_TROUSERS = garment("geto_trousers", ArmorType.LEGGINGS, "geto_attire");
    public static final DeferredItem<Item> GETO_SHOES = garment("geto_shoes", ArmorType.BOOTS, "geto_attire");
    public static final DeferredItem<Item> DABURA_ROBE = garment("dabura_robe", ArmorType.CHESTPLATE, "dabura_attire");
    public static final DeferredItem<Item> DABURA_TROUSERS = garment("dabura_trousers", ArmorType.LEGGINGS, "dabura_attire");
    public static final DeferredItem<Item> DABURA_SHOES = garment("dabura_shoes", ArmorType.BOOTS, "dabura_attire");
    public static final DeferredItem<Item> CHOSO_ROBE = garment("choso_robe", ArmorType.CHESTPLATE, "choso_attire");
    public static final DeferredItem<Item> CHOSO_TROUSERS = garment("choso_trousers", ArmorType.LEGGINGS, "choso_attire");
    public static final DeferredItem<Item> CHOSO_SHOES = garment("choso_shoes", ArmorType.BOOTS, "choso_attire");
    /**
     * The only garment whose durability is scaled; the tooltip handler also treats it separately.
     */
    public static final DeferredItem<Item> WHEEL = garment("adaptation_wheel", ArmorType.HELMET, "adaptation_wheel");

    /**
     * Null-safe; returns true only when the head slot holds exactly the blindfold item.
     */
    public static boolean blindfold(LivingEntity entity) {
        return entity != null && entity.getItemBySlot(EquipmentSlot.HEAD).is(BLINDFOLD.get());
    }

    /**
     * Works like blindfold but checks for the wheel item.
     */
    public static boolean wheel(LivingEntity entity) {
        return entity != null && entity.getItemBySlot(EquipmentSlot.HEAD).is(WHEEL.get());
    }

    private SorcererEquipment() {
    }
}
