// Stand-in for Minecraft's BundleContents component: plain, not the game.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of());
    public static final int MAX_WEIGHT = 64;
    private final List<ItemStack> items;

    public BundleContents(List<ItemStack> items) { this.items = List.copyOf(items); }
    public List<ItemStackTemplate> items() { List<ItemStackTemplate> out = new ArrayList<>(); for (ItemStack s : items) out.add(ItemStackTemplate.of(s)); return out; }
    public Stream<ItemStack> itemCopyStream() { return items.stream().map(ItemStack::copy); }
    public int size() { return items.size(); }
    public boolean isEmpty() { return items.isEmpty(); }
    /**
     * The game also counts a nested bundle's contents; here only max stack size matters.
     */
    int weight() { int w = 0; for (ItemStack s : items) w += s.getCount() * (MAX_WEIGHT / Math.max(1, s.getMaxStackSize())); return w; }

    public static class Mutable {
        private final List<ItemStack> items;
        private int weight;
        public Mutable(BundleContents contents) { items = new ArrayList<>(); for (ItemStack s : contents.items) items.add(s.copy()); weight = contents.weight(); }
        public Mutable clearItems() { items.clear(); weight = 0; return this; }
        /** Inserts at the front as much as the weight left allows; returns the count inserted. */
        public int tryInsert(ItemStack stack) {
            if (stack.isEmpty() || !stack.getItem().canFitInsideContainerItems(stack)) return 0;
            int per = MAX_WEIGHT / Math.max(1, stack.getMaxStackSize());
            int n = Math.min(stack.getCount(), (MAX_WEIGHT - weight) / per);
            if (n <= 0) return 0;
            weight += n * per;
            // The game first merges into a matching stack already inside; this stub always adds a
            // new front entry.
            items.add(0, stack.split(n));
            return n;
        }
        public BundleContents toImmutable() { return new BundleContents(items); }
    }
}
