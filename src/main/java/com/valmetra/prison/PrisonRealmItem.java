/*
 * Item class for both prison realm variants; on the server it passes crafting, block clicks, air
 * use and inventory ticks to PrisonManager.
 */
package com.valmetra.prison;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class PrisonRealmItem extends Item {
	public final boolean back;

	public PrisonRealmItem(Properties p, boolean back) {
		super(p);
		this.back = back;
	}

	@Override
	public void onCraftedBy(ItemStack stack, Player player) {
		super.onCraftedBy(stack, player);
		if (player instanceof ServerPlayer p) {
			PrisonManager.claim(p, stack);
		}
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		// The client reports success without acting; the server decides the outcome.
		if (context.getLevel().isClientSide()) {
			return InteractionResult.SUCCESS;
		}
		if (context.getPlayer() instanceof ServerPlayer p) {
			// The click point is moved 0.06 blocks out along the clicked face, so the target sits
			// just off the surface; place returning true gives CONSUME, false gives FAIL.
			return PrisonManager.place(p, context.getItemInHand(),
							context.getClickLocation().add(context.getClickedFace().getUnitVec3().scale(0.06)))
					? InteractionResult.CONSUME
					: InteractionResult.FAIL;
		}
		return InteractionResult.FAIL;
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (player instanceof ServerPlayer p) {
			PrisonManager.menu(p);
		}
		// Returns SUCCESS on both sides whether or not a menu opened.
		return InteractionResult.SUCCESS;
	}

	@Override
	public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, EquipmentSlot slot) {
		if (owner instanceof ServerPlayer p) {
			// Runs on each tick the stack sits in a server player's inventory.
			PrisonManager.carried(p, stack);
		}
	}
}
