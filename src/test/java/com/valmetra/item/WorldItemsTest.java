/*
 * Checks the mod's items as they appear in the world. The Jujutsu creative tab must list every
 * item in the valmetra namespace, with the character book first and the guide second. Clothing
 * given by command and used from the hand must equip, and tooltip listeners must add a set number
 * of lines per item. The listed blades and ring must each have a registered AzureLib item
 * renderer.
 */
package com.valmetra.item;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.guide.ModBooks;
import java.util.ArrayList;
import java.util.List;
import mod.azure.azurelib.render.item.AzItemRendererRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WorldItemsTest extends Play {
    @AfterEach void reset() {
        discardOthers();
        p().getInventory().clearContent();
        for (EquipmentSlot s : EquipmentSlot.values()) p().setItemSlot(s, ItemStack.EMPTY);
        run("tick 2");
    }

    static void holdNew(String id) {
        run("/give valmetra:" + id);
        Item item = BuiltInRegistries.ITEM.getValue(com.valmetra.ValmeTra.id(id));
        // findSlotMatchingItem is 0-based while hotbar keys are 1-based, hence the +1; for
        // example, slot 0 selects hotbar.1.
        run("key hotbar." + (p().getInventory().findSlotMatchingItem(new ItemStack(item)) + 1));
    }

    static List<String> tooltip(Item item) {
        List<Component> lines = new ArrayList<>();
        // The list starts empty, so only lines added by tooltip event listeners are counted, not
        // the item's own name or vanilla lines.
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(new ItemStack(item), p(), lines, TooltipFlag.NORMAL, Item.TooltipContext.EMPTY));
        return lines.stream().map(Component::getString).toList();
    }

    @Test void jujutsuTabListsEveryModItemBooksFirst() {
        List<Item> mod = BuiltInRegistries.ITEM.stream().filter(i -> BuiltInRegistries.ITEM.getKey(i).getNamespace().equals("valmetra")).toList();
        List<ItemStack> shown = new ArrayList<>(ModCreativeTabs.JUJUTSU.get().getDisplayItems());
        // Equal sizes, together with the allMatch check, mean the tab shows only mod items and as
        // many as are registered.
        assertEquals(mod.size(), shown.size());
        assertTrue(shown.get(0).is(ModBooks.CHARACTERS.get()));
        assertTrue(shown.get(1).is(ModBooks.GUIDE.get()));
        assertTrue(shown.stream().allMatch(s -> mod.contains(s.getItem())));
    }

    @Test void clothingEquipsAndDescribesItself() {
        holdNew("megumi_uniform_jacket");
        run("key use");
        assertTrue(p().getItemBySlot(EquipmentSlot.CHEST).is(BuiltInRegistries.ITEM.getValue(com.valmetra.ValmeTra.id("megumi_uniform_jacket"))));
        assertEquals(1, tooltip(p().getItemBySlot(EquipmentSlot.CHEST).getItem()).size());
        // The listener line counts are fixed per item: 1 for the jacket, 4 for the wheel and 2 for
        // the blindfold.
        assertEquals(4, tooltip(SorcererEquipment.WHEEL.get()).size());
        assertEquals(2, tooltip(SorcererEquipment.BLINDFOLD.get()).size());
        holdNew("gojo_blindfold");
        run("key use");
        assertTrue(SorcererEquipment.blindfold(p()));
    }

    // The blades' damage comes from their item attribute modifiers, which the stand-in never applies to the holder
    // (reported); the AzureLib renderers the client setup registers for them are checked.
    @Test void swordsAndRingHaveRenderers() {
        for (var item : List.of(SpiritItems.YUTA_KATANA, SpiritItems.DOMAIN_KATANA, SpiritItems.MEGUMI_SWORD, SpiritItems.MEGUMI_RING_SWORD, SpiritItems.RIKA_RING))
            assertNotNull(AzItemRendererRegistry.getOrNull(item.get()), item.getId().toString());
    }
}
