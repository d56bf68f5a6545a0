// Stand-in for Minecraft's player Inventory: plain, not the game.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** 36 main slots (0-8 the hotbar), then 4 armor slots (feet..head), then the offhand. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    private static final EquipmentSlot[] ARMOR = { EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD };

    public final Player player;
    private final List<ItemStack> items = new ArrayList<>();
    private final ItemStack[] equipment = new ItemStack[EquipmentSlot.values().length];
    private int selected;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
        for (int i = 0; i < INVENTORY_SIZE; i++) items.add(ItemStack.EMPTY);
        java.util.Arrays.fill(equipment, ItemStack.EMPTY);
    }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }
    public int getSelectedSlot() { return selected; }
    /**
     * A slot outside 0..8 is silently ignored here, while the game's inventory throws an
     * IllegalArgumentException for it.
     */
    public void setSelectedSlot(int slot) { if (isHotbarSlot(slot)) selected = slot; }
    public ItemStack getSelectedItem() { return items.get(selected); }
    public ItemStack setSelectedItem(ItemStack stack) { return items.set(selected, stack); }

    public ItemStack getEquipment(EquipmentSlot slot) { return slot == EquipmentSlot.MAINHAND ? getSelectedItem() : equipment[slot.ordinal()]; }
    public void setEquipment(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) setSelectedItem(stack); else equipment[slot.ordinal()] = stack;
        setChanged();
    }

    public int getFreeSlot() { for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i; return -1; }
    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(stack, items.get(i))) return i;
        return -1;
    }

    /** Puts the stack into matching stacks first, then empty slots; the stack keeps what did not fit. */
    public boolean add(ItemStack stack) { return add(-1, stack); }
    /**
     * Merging scans from slot 0 and never tries the offhand. The game tries the selected slot and
     * the offhand first. With infinite materials, the game also empties the stack and reports
     * success even when it does not fit.
     */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot >= 0 && slot < items.size() && items.get(slot).isEmpty()) { items.set(slot, stack.copyAndClear()); setChanged(); return true; }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack have = items.get(i);
            if (!have.isEmpty() && ItemStack.isSameItemSameComponents(have, stack) && have.getCount() < have.getMaxStackSize()) {
                int move = Math.min(stack.getCount(), have.getMaxStackSize() - have.getCount());
                have.grow(move); stack.shrink(move);
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) break;
            int move = Math.min(stack.getCount(), stack.getMaxStackSize());
            items.set(free, stack.split(move));
        }
        setChanged();
        return stack.isEmpty();
    }

    @Override public int getContainerSize() { return INVENTORY_SIZE + 5; }
    @Override public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        for (ItemStack s : equipment) if (!s.isEmpty()) return false;
        return true;
    }
    private EquipmentSlot slotFor(int index) {
        if (index >= INVENTORY_SIZE && index < INVENTORY_SIZE + 4) return ARMOR[index - INVENTORY_SIZE];
        if (index == SLOT_OFFHAND) return EquipmentSlot.OFFHAND;
        return null;
    }
    @Override public ItemStack getItem(int index) {
        if (index >= 0 && index < INVENTORY_SIZE) return items.get(index);
        EquipmentSlot s = slotFor(index);
        return s == null ? ItemStack.EMPTY : equipment[s.ordinal()];
    }
    @Override public void setItem(int index, ItemStack stack) {
        if (index >= 0 && index < INVENTORY_SIZE) items.set(index, stack);
        else { EquipmentSlot s = slotFor(index); if (s != null) equipment[s.ordinal()] = stack; }
        setChanged();
    }
    @Override public ItemStack removeItem(int index, int count) {
        ItemStack have = getItem(index);
        if (have.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack out = have.split(count);
        if (have.isEmpty()) setItem(index, ItemStack.EMPTY); else setChanged();
        return out;
    }
    @Override public ItemStack removeItemNoUpdate(int index) {
        ItemStack have = getItem(index);
        setItem(index, ItemStack.EMPTY);
        return have;
    }
    public void removeItem(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++) if (getItem(i) == stack) { setItem(i, ItemStack.EMPTY); return; }
    }
    @Override public void setChanged() { timesChanged++; }
    @Override public boolean stillValid(Player player) { return player == this.player && player.isAlive(); }
    @Override public void clearContent() {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY);
        java.util.Arrays.fill(equipment, ItemStack.EMPTY);
        setChanged();
    }
    public boolean contains(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++) { ItemStack s = getItem(i); if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true; }
        return false;
    }
    /**
     * Does nothing here, while the game's inventory ticks each held stack every tick.
     */
    public void tick() {}
}
