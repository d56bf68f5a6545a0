// Stand-in for Minecraft's InventoryMenu: plain, not the game. The player's own menu: the 36
// inventory slots (hotbar first in the container, shown last), four armor slots and the offhand.
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

public class InventoryMenu extends AbstractContainerMenu {
    public static final int INV_SLOT_START = 0, INV_SLOT_END = 27, USE_ROW_SLOT_START = 27, USE_ROW_SLOT_END = 36;
    public final boolean active;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.active = active; this.owner = owner;
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        // the armor slots, head first (menu slots 36-39), then the offhand (40)
        for (int i = 0; i < 4; i++) addSlot(new ArmorSlot(inventory, ARMOR[i], Inventory.INVENTORY_SIZE + 3 - i, 8, 8 + i * 18));
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }
    private static final EquipmentSlot[] ARMOR = { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };
    public static final int ARMOR_SLOT_START = 36;

    /** An armor slot takes one item made to be worn there (its equippable slot). */
    private static final class ArmorSlot extends Slot {
        private final EquipmentSlot slot;
        ArmorSlot(Inventory inventory, EquipmentSlot slot, int index, int x, int y) { super(inventory, index, x, y); this.slot = slot; }
        @Override public boolean mayPlace(ItemStack stack) {
            Equippable e = stack.get(DataComponents.EQUIPPABLE);
            return e != null && e.slot() == slot;
        }
        @Override public int getMaxStackSize() { return 1; }
    }
    public Player owner() { return owner; }
    @Override public boolean stillValid(Player player) { return true; }
    /** Shift-click puts a wearable item on (when its armor slot is empty), takes armor and the offhand back to the inventory, and moves between the main rows and the hotbar. */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), copy = stack.copy();
        Equippable worn = stack.get(DataComponents.EQUIPPABLE);
        int armor = worn == null ? -1 : java.util.Arrays.asList(ARMOR).indexOf(worn.slot());
        boolean moved = index < ARMOR_SLOT_START && armor >= 0 && !slots.get(ARMOR_SLOT_START + armor).hasItem()
                ? moveItemStackTo(stack, ARMOR_SLOT_START + armor, ARMOR_SLOT_START + armor + 1, false)
                : index >= ARMOR_SLOT_START ? moveItemStackTo(stack, INV_SLOT_START, USE_ROW_SLOT_END, false)
                : index < USE_ROW_SLOT_START ? moveItemStackTo(stack, USE_ROW_SLOT_START, USE_ROW_SLOT_END, false)
                : moveItemStackTo(stack, INV_SLOT_START, INV_SLOT_END, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stack);
        return copy;
    }
}
