/*
 * An item that keeps a few items in its own container component and can be held or worn in a
 * per-player attachment. source resolves a slot number to a stack, with -1 meaning the worn
 * attachment, and open validates that stack before sending the menu with the slot number. action
 * moves the spirit between a hand and the worn attachment and keeps a visibility flag in step.
 * Event handlers recompute that flag on login and respawn, and on death they move a worn spirit
 * into the drops unless keepInventory is on.
 */
package com.valmetra.item;

import com.valmetra.power.ModAttachments;
import com.valmetra.prison.PrisonManager;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "valmetra")
public final class InventorySpirit extends Item {
    public InventorySpirit(Properties properties) {
        super(properties);
    }

    public static boolean is(ItemStack stack) {
        return stack.is(SpiritItems.INVENTORY_SPIRIT.get());
    }

    public static ItemStack worn(Player player) {
        return player.getData(ModAttachments.INVENTORY_SPIRIT);
    }

    /**
     * The menu checks this again on every validity test, so a player who dies, turns spectator or
     * is suppressed loses access mid-use.
     */
    public static boolean allowed(Player player) {
        return player.isAlive() && !player.isSpectator() && !PrisonManager.suppressed(player);
    }

    /** Slot -1 is the worn spirit; other values are player inventory slots. */
    public static ItemStack source(Player player, int slot) {
        // A slot number outside the inventory gives EMPTY instead of throwing, which makes open
        // refuse it.
        return slot == -1 ? worn(player)
                : slot >= 0 && slot < player.getInventory().getContainerSize()
                        ? player.getInventory().getItem(slot) : ItemStack.EMPTY;
    }

    @Override
    public boolean canFitInsideContainerItems(ItemStack stack) {
        return false;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer server && allowed(player)) {
            // The main hand maps to the selected hotbar slot and the off hand to inventory slot
            // 40, so the menu can lock the exact slot that holds the spirit.
            open(server, hand == InteractionHand.MAIN_HAND ? player.getInventory().getSelectedSlot() : 40);
        }
        return InteractionResult.SUCCESS;
    }

    public static void open(ServerPlayer player, int slot) {
        // Checks the stack at the slot again, so a slot that no longer holds a spirit opens
        // nothing.
        if (!allowed(player) || !is(source(player, slot))) return;
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, viewer) -> new InventorySpiritMenu(id, inventory, slot),
                Component.translatable("item.valmetra.inventory_spirit")),
                buffer -> buffer.writeInt(slot));
    }

    public static void action(ServerPlayer player, boolean remove) {
        // Runs only while the player's own inventory screen is the open menu, so a worn spirit
        // can't move while its storage or another container is open.
        if (!allowed(player) || player.containerMenu != player.inventoryMenu) return;
        ItemStack worn = worn(player);
        if (!worn.isEmpty()) {
            // If a spirit is worn, remove=false opens it from the worn source, and remove=true
            // moves it to the first free inventory slot or shows a message when none is free.
            if (!remove) {
                open(player, -1);
                return;
            }
            int empty = player.getInventory().getFreeSlot();
            if (empty < 0) {
                player.sendOverlayMessage(Component.translatable("message.valmetra.spirit.full"));
                return;
            }
            player.setData(ModAttachments.INVENTORY_SPIRIT, ItemStack.EMPTY);
            player.setData(ModAttachments.INVENTORY_SPIRIT_VISIBLE, false);
            player.getInventory().setItem(empty, worn);
            player.getInventory().setChanged();
        } else {
            // If nothing is worn, the main hand is tried first, then the off hand; if neither
            // holds a spirit, nothing changes and no sound plays.
            InteractionHand hand = is(player.getMainHandItem()) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            ItemStack held = player.getItemInHand(hand);
            if (!is(held)) return;
            player.setItemInHand(hand, ItemStack.EMPTY);
            player.setData(ModAttachments.INVENTORY_SPIRIT, held);
            player.setData(ModAttachments.INVENTORY_SPIRIT_VISIBLE, true);
        }
        player.inventoryMenu.broadcastChanges();
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.SLIME_SQUISH_SMALL, SoundSource.PLAYERS, 0.45F, 0.65F);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The flag is derived from the worn stack, so it matches the stored attachment after a
            // login.
            player.setData(ModAttachments.INVENTORY_SPIRIT_VISIBLE, !worn(player).isEmpty());
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            player.setData(ModAttachments.INVENTORY_SPIRIT_VISIBLE, !worn(player).isEmpty());
        }
    }

    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        // Returns early when keepInventory is on or nothing is worn, so the attachment is kept in
        // those cases.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.level().getGameRules().get(GameRules.KEEP_INVENTORY) || worn(player).isEmpty()) return;
        // Closing first ends any open spirit menu before its worn source is cleared below.
        player.closeContainer();
        ItemStack item = worn(player);
        player.setData(ModAttachments.INVENTORY_SPIRIT, ItemStack.EMPTY);
        player.setData(ModAttachments.INVENTORY_SPIRIT_VISIBLE, false);
        // The item is spawned 0.4 blocks above the player's feet and added to the death drops.
        event.getDrops().add(new ItemEntity(player.level(), player.getX(),
                player.getY() + 0.4, player.getZ(), item));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> text, TooltipFlag flag) {
        text.accept(Component.translatable("item.valmetra.inventory_spirit.description")
                .withStyle(ChatFormatting.GRAY));
        // Counts the non-empty stacks in the container component; a spirit without the component
        // shows 0.
        long used = stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                .nonEmptyItemCopyStream().count();
        text.accept(Component.translatable("item.valmetra.inventory_spirit.capacity", used)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }
}
