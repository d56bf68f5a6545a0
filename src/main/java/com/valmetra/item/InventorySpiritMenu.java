/*
 * A container menu for an inventory spirit: four storage slots that each hold one item, above the
 * player's 27 main slots and 9 hotbar slots. On creation, the spirit's container component is
 * copied into a SimpleContainer, and every later change writes all four slots back to that same
 * stack through save. The loading flag blocks writes during the first fill. The slot holding the
 * spirit is locked against pickup, placement and swap keys, and the menu stays valid only while
 * that exact stack object is still at its source.
 */
package com.valmetra.item;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class InventorySpiritMenu extends AbstractContainerMenu {
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "valmetra");
    /**
     * The client builds its menu from the slot number that InventorySpirit.open wrote to the
     * buffer.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<InventorySpiritMenu>> TYPE =
            MENUS.register("inventory_spirit", () ->
                    IMenuTypeExtension.create((id, inventory, data) ->
                            new InventorySpiritMenu(id, inventory, data.readInt())));

    public final int sourceSlot;
    /**
     * The stack is held by reference: save changes this object, and validSource compares identity
     * against it.
     */
    private final ItemStack spirit;
    private final Player owner;
    public final SimpleContainer storage;
    private boolean loading = true;

    public InventorySpiritMenu(int id, Inventory inventory, int sourceSlot) {
        super(TYPE.get(), id);
        this.sourceSlot = sourceSlot;
        this.owner = inventory.player;
        this.spirit = InventorySpirit.source(owner, sourceSlot);
        // Every change to storage goes through setChanged and so writes back to the spirit.
        this.storage = new SimpleContainer(4) {
            @Override
            public void setChanged() {
                super.setChanged();
                InventorySpiritMenu.this.save();
            }
        };
        NonNullList<ItemStack> contents = NonNullList.withSize(4, ItemStack.EMPTY);
        // A spirit with no container component leaves all four entries empty.
        spirit.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(contents);
        for (int i = 0; i < 4; i++) storage.setItem(i, contents.get(i));
        // Cleared only after the fill, so the setItem calls above don't trigger writes from save.
        this.loading = false;
        for (int i = 0; i < 4; i++) {
            // The storage slots sit in one row 24 pixels apart, so slot 3 is at x=125.
            addSlot(new Slot(storage, i, 53 + i * 24, 35) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Rejects other spirits, items that refuse to go inside containers, and stacks
                    // carrying their own container or bundle contents, which prevents nesting.
                    return !InventorySpirit.is(stack) && stack.canFitInsideContainerItems()
                            && !stack.has(DataComponents.CONTAINER)
                            && !stack.has(DataComponents.BUNDLE_CONTENTS);
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }

                @Override
                public int getMaxStackSize(ItemStack stack) {
                    return 1;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // The main inventory uses indexes 9 to 35: row 0, column 0 gives 9, and row 2,
                // column 8 gives 35. The hotbar, indexes 0 to 8, follows at y=145.
                addInventory(inventory, column + (row + 1) * 9, 17 + column * 18, 87 + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) addInventory(inventory, column, 17 + column * 18, 145);
    }

    private void save() {
        // Skips writes on the client, during the first fill, when a different menu is open, or
        // when the spirit has left its source.
        if (loading || owner.level().isClientSide() || owner.containerMenu != this || !validSource()) return;
        NonNullList<ItemStack> items = NonNullList.withSize(4, ItemStack.EMPTY);
        for (int i = 0; i < 4; i++) items.set(i, storage.getItem(i));
        // Rebuilds the whole component from all four slots on each change.
        spirit.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
        owner.getInventory().setChanged();
    }

    /** The slot holding the open spirit can be neither taken from nor placed into. */
    private void addInventory(Inventory inventory, int inventoryIndex, int x, int y) {
        addSlot(new Slot(inventory, inventoryIndex, x, y) {
            @Override
            public boolean mayPickup(Player player) {
                // When the spirit is worn, sourceSlot is -1, so no inventory slot is locked.
                return inventoryIndex != sourceSlot;
            }

            @Override
            public boolean mayPlace(ItemStack stack) {
                return inventoryIndex != sourceSlot;
            }
        });
    }

    private boolean validSource() {
        return InventorySpirit.is(spirit) && InventorySpirit.source(owner, sourceSlot) == spirit;
    }

    @Override
    public boolean stillValid(Player player) {
        return player == owner && InventorySpirit.allowed(player) && validSource();
    }

    @Override
    public void clicked(int slot, int button, ContainerInput clickType, Player player) {
        if (!player.level().isClientSide() && !stillValid(player)) return;
        // For swap clicks, button is the hotbar or off-hand index, so this stops a key swap from
        // moving the spirit out of its slot.
        if (clickType == ContainerInput.SWAP && button == sourceSlot) return;
        super.clicked(slot, button, clickType, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Storage slots (index below 4) move into player slots 4 to the end, filling from the end;
        // player slots move into storage slots 0 to 3.
        int start = index < 4 ? 4 : 0;
        int end = index < 4 ? slots.size() : 4;
        if (!moveItemStackTo(stack, start, end, index < 4)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }
}
