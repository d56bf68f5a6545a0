/*
 * A menu with one slot where a Yuta player equips a Rika ring; the ring is stored in the player's
 * RING attachment, not in a block. The constructor loads the stored ring into a private
 * SimpleContainer (on the server only), then adds the ring slot, 27 main-inventory slots and 9
 * hotbar slots. Slot 0 is therefore the ring and slots 1 to 36 belong to the player. When the ring
 * slot changes on the server while this menu is open, the new stack is written back to the
 * attachment and YutaRika is notified. stillValid gates both clicks and shift-moves.
 */
package com.valmetra.yuta;

import com.valmetra.ability.AbilityManager;
import com.valmetra.item.InventorySpiritMenu;
import com.valmetra.item.SpiritItems;
import com.valmetra.prison.PrisonManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class RikaRingMenu extends AbstractContainerMenu {
    public static final DeferredHolder<MenuType<?>, MenuType<RikaRingMenu>> TYPE =
            InventorySpiritMenu.MENUS.register("rika_ring", () -> IMenuTypeExtension.create(
                    (id, inventory, data) -> new RikaRingMenu(id, inventory)));
    private final Player owner;
    private final SimpleContainer equipment;
    /**
     * Stays true until the first setItem finishes, so loading the stored ring neither writes it
     * back nor calls equipmentChanged.
     */
    private boolean loading = true;

    public RikaRingMenu(int id, Inventory inventory) {
        super(TYPE.get(), id);
        owner = inventory.player;
        equipment = new SimpleContainer(1) {
            @Override
            public void setChanged() {
                super.setChanged();
                // Writes happen only on the server and only while this menu is the owner's open
                // menu, so the client's copy never changes the attachment.
                if (!loading && !owner.level().isClientSide() && owner.containerMenu == RikaRingMenu.this) {
                    owner.setData(YutaData.RING, getItem(0));
                    if (owner instanceof ServerPlayer server) YutaRika.equipmentChanged(server);
                }
            }
        };
        // The client starts with an empty slot; only the server reads the stored ring.
        equipment.setItem(0, owner.level().isClientSide()
                ? ItemStack.EMPTY : owner.getData(YutaData.RING));
        loading = false;
        // The slot accepts only the Rika ring item, one at a time.
        addSlot(new Slot(equipment, 0, 90, 34) {
            @Override public boolean mayPlace(ItemStack stack) { return stack.is(SpiritItems.RIKA_RING.get()); }
            @Override public int getMaxStackSize() { return 1; }
        });
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Row r, column c maps to inventory index c + (r + 1) * 9, which covers 9 to 35
                // and skips the hotbar. For example, row 2, column 0 is index 27.
                addSlot(new Slot(inventory, column + (row + 1) * 9, 17 + column * 18, 87 + row * 18));
            }
        }
        // Hotbar slots use inventory indices 0 to 8 in the bottom row.
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 17 + column * 18, 145));
    }

    @Override public boolean stillValid(Player player) {
        // The Yuta check runs only on the server; on the client that clause always passes.
        return player == owner && player.containerMenu == this && player.isAlive()
                && !player.isSpectator() && (player.level().isClientSide() || AbilityManager.isYuta(player))
                && !PrisonManager.suppressed(player);
    }

    @Override public void clicked(int slotID, int button, ContainerInput input, Player player) {
        // Ignore server-side clicks once the menu is no longer valid.
        if (!player.level().isClientSide() && !stillValid(player)) return;
        super.clicked(slotID, button, input, player);
    }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        // Indices outside the slot list, or an invalid menu, move nothing.
        if (index < 0 || index >= slots.size() || !stillValid(player)) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // A stack in the ring slot moves into slots 1 to the end, filling from the back. A stack
        // in any player slot can move only into slot 0. EMPTY is returned when nothing moved.
        if (!moveItemStackTo(stack, index == 0 ? 1 : 0, index == 0 ? slots.size() : 1, index == 0)) {
            return ItemStack.EMPTY;
        }
        // A fully moved stack empties its source slot; a partly moved one just marks the slot
        // changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }
}
