// Stand-in for Minecraft's Slot: plain, not the game.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    public final int x, y;

    public Slot(Container container, int slot, int x, int y) { this.container = container; this.slot = slot; this.x = x; this.y = y; }

    public ItemStack getItem() { return container.getItem(slot); }
    public boolean hasItem() { return !getItem().isEmpty(); }
    /**
     * This stub asks the container's canPlaceItem, whereas Minecraft's Slot.mayPlace simply
     * returns true.
     */
    public boolean mayPlace(ItemStack stack) { return container.canPlaceItem(slot, stack); }
    public boolean mayPickup(Player player) { return true; }
    public boolean isActive() { return true; }
    public void onTake(Player player, ItemStack stack) { setChanged(); }
    public void setByPlayer(ItemStack stack) { set(stack); }
    public void setByPlayer(ItemStack stack, ItemStack previous) { setByPlayer(stack); }
    public void set(ItemStack stack) { container.setItem(slot, stack); setChanged(); }
    public void setChanged() { container.setChanged(); }
    public int getMaxStackSize() { return container.getMaxStackSize(); }
    public int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
    public ItemStack remove(int amount) { return container.removeItem(slot, amount); }
    /** Places as much of the stack as fits; returns what is left. */
    public ItemStack safeInsert(ItemStack stack) { return safeInsert(stack, stack.getCount()); }
    public ItemStack safeInsert(ItemStack stack, int amount) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack here = getItem();
        int move = Math.min(Math.min(amount, stack.getCount()), getMaxStackSize(stack) - here.getCount());
        if (move <= 0) return stack;
        if (here.isEmpty()) setByPlayer(stack.split(move));
        else if (ItemStack.isSameItemSameComponents(here, stack)) { stack.shrink(move); here.grow(move); setByPlayer(here); }
        return stack;
    }
}
