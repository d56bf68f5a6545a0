/*
 * Hands out the guide and character books and tracks delivery in the STARTER_BOOKS bit field. On
 * each login deliver tries every book whose bit is still clear and sets that bit only when give
 * succeeds, so a failed delivery is retried at the next login.
 */
package com.valmetra.guide;

import com.valmetra.power.ModAttachments;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "valmetra")
public final class StarterBooks {
    /**
     * Checks every inventory slot by index and stops at the first stack of the item.
     */
    public static boolean has(Player player, Item item) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (player.getInventory().getItem(i).is(item)) return true;
        return false;
    }

    /**
     * Returns true when the player already holds the item, when it is added to the inventory, or
     * when a dropped item entity is created; false only when dropping also fails.
     */
    public static boolean give(ServerPlayer player, Item item) {
        if (has(player, item)) return true;
        ItemStack stack = new ItemStack(item);
        // When there is no free slot or add fails, the same stack is dropped at the player with no
        // pickup delay instead.
        if (player.getInventory().getFreeSlot() >= 0 && player.getInventory().add(stack)) {
            player.inventoryMenu.broadcastChanges();
            return true;
        }
        ItemEntity dropped = player.drop(stack, false);
        if (dropped != null) {
            dropped.setNoPickUpDelay();
            return true;
        }
        return false;
    }

    /**
     * Clears every character book stack in the inventory and sets bit 2, so deliver never hands
     * out another character book, even to a player who never got one from deliver.
     */
    public static void consumeSelection(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (player.getInventory().getItem(i).is(ModBooks.CHARACTERS.get()))
                player.getInventory().setItem(i, ItemStack.EMPTY);
        player.inventoryMenu.broadcastChanges();
        player.setData(ModAttachments.STARTER_BOOKS, player.getData(ModAttachments.STARTER_BOOKS) | 2);
    }

    // Bit 1: guide book delivered, bit 2: character book delivered or used.
    public static void deliver(ServerPlayer player) {
        int before = player.getData(ModAttachments.STARTER_BOOKS);
        int after = before;
        if ((before & 1) == 0 && give(player, ModBooks.GUIDE.get())) after |= 1;
        if ((before & 2) == 0 && give(player, ModBooks.CHARACTERS.get())) after |= 2;
        player.setData(ModAttachments.STARTER_BOOKS, after);
        // The welcome message is sent only when at least one book was delivered on this call.
        if (after != before) player.sendSystemMessage(Component.translatable("message.valmetra.books.welcome"));
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) deliver(p);
    }

    private StarterBooks() {}
}
