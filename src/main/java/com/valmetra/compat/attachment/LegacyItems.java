/*
 * Converts item stacks, and bounded lists of them, to and from compound-tag data, with an empty
 * compound standing for an empty stack in both directions. Contents holds an unmodifiable list of
 * stacks and hands out only stacks mapped through m_41777_.
 */
package com.valmetra.compat.attachment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class LegacyItems {
    public static final Codec<ItemStack> OPTIONAL_STACK = CompoundTag.f_128325_
            .xmap(tag -> tag.m_128456_() ? ItemStack.f_41583_ : ItemStack.m_41712_(tag),
                    item -> item.m_41619_() ? new CompoundTag() : item.m_41739_(new CompoundTag()));

    public static final class Contents {
        public static final Contents EMPTY = new Contents(List.of());
        /**
         * Decoding rejects more than 256 entries; encoding writes the held list with no size
         * check.
         */
        public static final Codec<Contents> CODEC = OPTIONAL_STACK.listOf()
                .comapFlatMap(list -> list.size() <= 256 ? DataResult.success(fromItems(list))
                        : DataResult.error(() -> "Too many container slots"), contents -> contents.items);
        private final List<ItemStack> items;

        private Contents(List<ItemStack> items) {
            this.items = items;
        }

        /**
         * toList yields an unmodifiable list, so held contents cannot be changed through the list
         * itself.
         */
        public static Contents fromItems(List<ItemStack> items) {
            return new Contents(items.stream().map(ItemStack::m_41777_).toList());
        }

        /**
         * Sizes follow the target: with three held items and five slots, slots 3 and 4 become
         * empty, and held items past the target's end are dropped.
         */
        public void copyInto(List<ItemStack> target) {
            for (int i = 0; i < target.size(); i++) {
                target.set(i, i < items.size() ? items.get(i).m_41777_() : ItemStack.f_41583_);
            }
        }

        public Stream<ItemStack> allItemsCopyStream() {
            return items.stream().map(ItemStack::m_41777_);
        }

        public Stream<ItemStack> nonEmptyItemCopyStream() {
            return allItemsCopyStream().filter(stack -> !stack.m_41619_());
        }
    }
}
