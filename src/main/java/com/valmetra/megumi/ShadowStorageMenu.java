/*
 * Opens a five-slot shadow storage screen above the player's inventory, tied to a ShadowPoolEntity
 * id that the client factory reads as an int. A SimpleContainer backs the slots; it is filled from
 * the owner's STORAGE attachment and written back through save() after container changes, clicks,
 * shift-moves and closing. Saves happen only on the server, after loading finishes, and while this
 * menu is the owner's open menu. The server also rejects clicks once stillValid fails.
 */
package com.valmetra.megumi;

import com.valmetra.entity.ShadowPoolEntity;
import com.valmetra.item.InventorySpiritMenu;

import net.minecraft.core.NonNullList;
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

public final class ShadowStorageMenu extends AbstractContainerMenu {
	public static final DeferredHolder<MenuType<?>, MenuType<ShadowStorageMenu>> TYPE = InventorySpiritMenu.MENUS.register("shadow_storage",
		() -> IMenuTypeExtension.create((id, inv, buf) -> new ShadowStorageMenu(id, inv, buf.readInt())));
	public final int poolId;
	private final Player owner;
	private boolean loading = true;
	public final SimpleContainer storage;
	public ShadowStorageMenu(int id, Inventory inv, int poolId) {
		super(TYPE.get(), id);
		this.poolId = poolId;
		this.owner = inv.player;
		// Every change to the container, setItem included, calls save() through this override.
		this.storage = new SimpleContainer(5) {
			@Override
			public void setChanged() {
				super.setChanged();
				save();
			}
		};
		NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);
		owner.getData(TenShadowsData.STORAGE).copyInto(items);
		// The copies keep the container's stacks apart from the ones read out of the attachment.
		// Because loading is still true here, these setItem calls don't save a partly filled
		// container.
		for (int i = 0; i < 5; i++) storage.setItem(i, items.get(i).copy());
		loading = false;
		// Storage slots are menu indices 0 to 4, each holding one item, at x 41, 65, 89, 113 and
		// 137. Indices 5 to 31 are the inventory rows and 32 to 40 the hotbar.
		for (int i = 0; i < 5; i++) addSlot(new Slot(storage, i, 41 + i * 24, 35) {
			@Override public int getMaxStackSize() {
				return 1;
			}
			@Override public int getMaxStackSize(ItemStack stack) {
				return 1;
			}
		});
		for (int y = 0; y < 3; y++) for (int x = 0; x < 9; x++) addSlot(new Slot(inv, x + (y + 1) * 9, 17 + x * 18, 87 + y * 18));
		for (int x = 0; x < 9; x++) addSlot(new Slot(inv, x, 17 + x * 18, 145));
	}
	private void save() {
		if (loading || owner.level().isClientSide() || owner.containerMenu != this) return;
		NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);
		for (int i = 0; i < 5; i++) items.set(i, storage.getItem(i).copy());
		owner.setData(TenShadowsData.STORAGE, ItemContainerContents.fromItems(items));
	}
	@Override
	public boolean stillValid(Player p) {
		return p == owner && (p.level().isClientSide() || p.level().getEntity(poolId) instanceof ShadowPoolEntity pool && ShadowStorage.valid(p, pool));
	}
	@Override
	public void clicked(int slot, int button, ContainerInput type, Player p) {
		if (!p.level().isClientSide() && !stillValid(p)) return;
		super.clicked(slot, button, type, p);
		save();
	}
	@Override
	public void removed(Player p) {
		save();
		super.removed(p);
	}
	@Override
	public ItemStack quickMoveStack(Player p, int index) {
		if (!stillValid(p) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		ItemStack copy = stack.copy();
		if (index < 5) {
			if (!moveItemStackTo(stack, 5, slots.size(), true)) return ItemStack.EMPTY;
		} else {
			// Puts one item into each empty storage slot that accepts it. For example, a stack of
			// 3 with two empty slots moves 2 and leaves 1.
			for (int i = 0; i < 5 && !stack.isEmpty(); i++) {
				Slot dest = slots.get(i);
				if (!dest.hasItem() && dest.mayPlace(stack)) dest.setByPlayer(stack.split(1));
			}
			if (stack.getCount() == copy.getCount()) return ItemStack.EMPTY;
		}
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		slot.onTake(p, stack);
		save();
		return copy;
	}
}
