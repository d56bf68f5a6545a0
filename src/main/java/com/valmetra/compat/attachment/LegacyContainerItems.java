/*
 * Reads, writes and edits item stacks kept as saved item lists inside another stack's tag data.
 * spirit and saveSpirit load and store a fixed four-slot inventory under one sub-tag. visit walks
 * every saved list it can find on a stack and rewrites in place each entry the predicate reports
 * as changed.
 */
package com.valmetra.compat.attachment;

import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.ItemStack;

public final class LegacyContainerItems {
    private static final String SPIRIT = "valmetra_inventory";

    private LegacyContainerItems() {
    }

    /**
     * Slots missing from the saved data stay at the empty stack, and all four do when the sub-tag
     * is absent.
     */
    public static NonNullList<ItemStack> spirit(ItemStack stack) {
        NonNullList<ItemStack> items = NonNullList.m_122780_(4, ItemStack.f_41583_);
        CompoundTag tag = stack.m_41737_(SPIRIT);
        if (tag != null) {
            ContainerHelper.m_18980_(tag, items);
        }
        return items;
    }

    /**
     * Writes into the sub-tag, creating it first when the stack has none.
     */
    public static void saveSpirit(ItemStack stack, NonNullList<ItemStack> items) {
        ContainerHelper.m_18973_(stack.m_41698_(SPIRIT), items);
    }

    /**
     * Uses |= rather than || so every list is visited even after an earlier one reports a change;
     * bundles keep their list at the root tag.
     */
    public static boolean visit(ItemStack parent, Predicate<ItemStack> edit) {
        boolean changed = visitList(parent.m_41737_(SPIRIT), edit);
        changed |= visitList(parent.m_41737_("BlockEntityTag"), edit);
        if (parent.m_41720_() instanceof BundleItem) {
            changed |= visitList(parent.m_41783_(), edit);
        }
        return changed;
    }

    private static boolean visitList(CompoundTag root, Predicate<ItemStack> edit) {
        // 9 = list tag, 10 = compound tag
        if (root == null || !root.m_128425_("Items", 9)) {
            return false;
        }
        ListTag data = root.m_128437_("Items", 10);
        boolean changed = false;
        // Walks backwards so removing entry i never shifts entries still to be visited.
        for (int i = data.size() - 1; i >= 0; i--) {
            CompoundTag old = data.m_128728_(i);
            ItemStack item = ItemStack.m_41712_(old);
            if (item.m_41619_() || !edit.test(item)) {
                continue;
            }
            changed = true;
            // The predicate may mutate the stack; one left empty is dropped from the list instead
            // of being saved.
            if (item.m_41619_()) {
                data.remove(i);
                continue;
            }
            // The re-saved stack carries no slot number, so the old entry's slot byte is copied
            // over to keep its position.
            CompoundTag saved = item.m_41739_(new CompoundTag());
            if (old.m_128441_("Slot")) {
                saved.m_128344_("Slot", old.m_128445_("Slot"));
            }
            data.set(i, saved);
        }
        return changed;
    }
}
