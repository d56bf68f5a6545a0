/*
 * Covers the inventory spirit, a wearable storage item. Using it from the hand opens its menu tied
 * to the hotbar slot. The inventory_spirit key puts on a held spirit, a second press opens the
 * worn one, and shift with the key takes it off. Items moved into the menu are saved in the worn
 * stack's CONTAINER component. A worn spirit drops as an item entity on death. The reset empties
 * the INVENTORY_SPIRIT attachment and discards item entities, so no spirit carries over.
 */
package com.valmetra.item;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.client.InventorySpiritScreen;
import com.valmetra.power.ModAttachments;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SharedInventorySpiritTest extends Play {
    @AfterEach void reset() {
        run("close");
        run("/power remove");
        p().getInventory().clearContent();
        p().setData(ModAttachments.INVENTORY_SPIRIT, ItemStack.EMPTY);
        for (var e : p().level().getAllEntities()) if (e instanceof ItemEntity) e.discard();
    }

    @Test void spiritIsWornOpenedAsStorageAndTakenOff() {
        run("/power gojo");
        p().getInventory().clearContent();
        p().getInventory().setItem(0, new ItemStack(SpiritItems.INVENTORY_SPIRIT.get()));
        // The three stone in slot 5 are what is later moved into the spirit's storage.
        p().getInventory().setItem(5, new ItemStack(Items.STONE, 3));
        run("key hotbar.1");
        run("key use");
        // sourceSlot 0 shows the menu was opened from hotbar slot 0; the worn spirit's menu
        // reports -1 instead.
        assertEquals(0, assertInstanceOf(InventorySpiritMenu.class, p().containerMenu, "using the held spirit opens it").sourceSlot);
        assertInstanceOf(InventorySpiritScreen.class, host.minecraft().screen, "the client shows the spirit's screen");
        run("close");
        run("key inventory_spirit");
        assertTrue(InventorySpirit.is(InventorySpirit.worn(p())), "the held spirit was not put on");
        assertTrue(p().getMainHandItem().isEmpty());
        assertTrue(p().getData(ModAttachments.INVENTORY_SPIRIT_VISIBLE));
        run("key inventory_spirit");
        var menu = assertInstanceOf(InventorySpiritMenu.class, p().containerMenu, "second press opens the worn spirit");
        assertEquals(-1, menu.sourceSlot);
        int stoneSlot = -1;
        // Takes the last menu slot holding stone, which is on the player's side, so quick-move
        // sends it into the spirit.
        for (int i = 0; i < menu.slots.size(); i++) if (menu.slots.get(i).getItem().is(Items.STONE)) stoneSlot = i;
        menu.quickMoveStack(p(), stoneSlot);
        var stored = InventorySpirit.worn(p()).getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
        // Exactly one non-empty stack must be written back into the worn spirit's container
        // component.
        assertEquals(1, stored.nonEmptyItemCopyStream().count(), "storage not saved into the spirit");
        run("close");
        run("key shift+inventory_spirit");
        assertTrue(InventorySpirit.worn(p()).isEmpty(), "shift press takes it off");
        int spirits = 0;
        // Counts spirits across slots 0–35, so exactly one copy must return and none may be lost
        // or duplicated.
        for (int i = 0; i < 36; i++) spirits += InventorySpirit.is(p().getInventory().getItem(i)) ? 1 : 0;
        assertEquals(1, spirits, "taken-off spirit goes back to the inventory");
    }

    @Test void wornSpiritDropsOnDeath() {
        p().setData(ModAttachments.INVENTORY_SPIRIT, new ItemStack(SpiritItems.INVENTORY_SPIRIT.get()));
        ServerPlayer dying = p();
        // Float.MAX_VALUE with the generic kill source makes sure the hit is fatal.
        dying.hurtServer(dying.level(), dying.level().damageSources().genericKill(), Float.MAX_VALUE);
        assertTrue(InventorySpirit.worn(dying).isEmpty());
        boolean dropped = false;
        for (var e : dying.level().getAllEntities()) if (e instanceof ItemEntity ie && InventorySpirit.is(ie.getItem())) dropped = true;
        assertTrue(dropped, "the worn spirit must drop");
        run("tick 25");
    }
}
