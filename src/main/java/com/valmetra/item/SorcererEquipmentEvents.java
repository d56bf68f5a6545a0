/*
 * Adds tooltip lines when item tooltips are built. The adaptation wheel gets four translated
 * lines, with the first in gold. The blindfold gets one description line. Every other equippable
 * item from this mod's namespace also gets a cosmetic note.
 */
package com.valmetra.item;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "valmetra")
public final class SorcererEquipmentEvents {
    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        Item item = stack.getItem();
        if (item == SorcererEquipment.WHEEL.get()) {
            // Keys are built as item.valmetra.adaptation_wheel.<line>, for example
            // item.valmetra.adaptation_wheel.timing.
            for (String line : new String[] {"description", "timing", "upkeep", "death"}) {
                event.getToolTip().add(Component.translatable("item.valmetra.adaptation_wheel." + line)
                        .withStyle(line.equals("description") ? ChatFormatting.GOLD : ChatFormatting.GRAY));
            }
        } else if (item == SorcererEquipment.BLINDFOLD.get()) {
            event.getToolTip().add(Component.translatable("item.valmetra.gojo_blindfold.description")
                    .withStyle(ChatFormatting.GRAY));
        }
        // The blindfold also passes this check, so it shows both its description and the cosmetic
        // note; the wheel is excluded, and items from other namespaces or without EQUIPPABLE get
        // nothing.
        if (item != SorcererEquipment.WHEEL.get() && BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("valmetra")
                && stack.get(DataComponents.EQUIPPABLE) != null) {
            event.getToolTip().add(Component.translatable("item.valmetra.cosmetic_clothing.description")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    private SorcererEquipmentEvents() {
    }
}
