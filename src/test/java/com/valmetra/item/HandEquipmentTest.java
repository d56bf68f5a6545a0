/*
 * Checks that items equip and act from the hand. A blindfold used from hotbar slot 1 goes to the
 * head slot and leaves the hand, and shift-clicks in the inventory menu take it off and put it
 * back on. A black rope hit on a zombie damages it and marks it as disrupted. The reset clears
 * screens, other entities, the inventory and every equipment slot.
 */
package com.valmetra.item;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HandEquipmentTest extends Play {
    @AfterEach void reset() {
        closeScreens();
        discardOthers();
        p().getInventory().clearContent();
        for (EquipmentSlot s : EquipmentSlot.values()) p().setItemSlot(s, ItemStack.EMPTY);
        run("tick 2");
    }

    /** Puts a new stack of the item in hotbar slot 1 and selects it. */
    static void hold(ItemStack stack) {
        p().getInventory().setItem(0, stack);
        run("key hotbar.1");
    }

    @Test void garmentUsedFromTheHandIsWornAndLeavesTheHand() {
        hold(new ItemStack(SorcererEquipment.BLINDFOLD.get()));
        // Looks steeply up, to pitch -80, before using the garment.
        run("look 0 -80");
        run("key use");
        assertTrue(p().getItemBySlot(EquipmentSlot.HEAD).is(SorcererEquipment.BLINDFOLD.get()));
        assertTrue(p().getMainHandItem().isEmpty(), "the hand keeps a copy of the worn garment");
        // the inventory menu's head slot (36) takes it off and puts it back on
        run("slot 36 shift");
        assertTrue(p().getItemBySlot(EquipmentSlot.HEAD).isEmpty());
        int slot = p().getInventory().findSlotMatchingItem(new ItemStack(SorcererEquipment.BLINDFOLD.get()));
        // Converts the inventory index to the slot command's numbering: hotbar indices 0–8 become
        // 27–35 and main indices 9–35 become 0–26; for example, hotbar index 2 becomes 29 and main
        // index 12 becomes 3.
        run("slot " + (slot < 9 ? 27 + slot : slot - 9) + " shift");
        assertTrue(p().getItemBySlot(EquipmentSlot.HEAD).is(SorcererEquipment.BLINDFOLD.get()));
    }

    @Test void blackRopeHitDisruptsTheTarget() {
        Zombie z = zombie(2);
        hold(new ItemStack(SpiritItems.BLACK_ROPE.get()));
        run("look 0 10");
        run("key attack");
        // The first assertion separates a missed swing from a hit that landed without hurtEnemy
        // setting the disrupted mark.
        assertTrue(z.getHealth() < z.getMaxHealth(), "the hit did not land");
        assertTrue(BlackRopeItem.disrupted(z), "BlackRopeItem.hurtEnemy did not run");
    }
}
