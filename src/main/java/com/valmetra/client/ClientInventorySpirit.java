/*
 * Lets the player open the inventory spirit screen with a key, which defaults to Y. It registers
 * that key mapping and the screen factory for the inventory spirit menu type. On every client tick
 * it drains any queued presses of the key. For each press it sends an InventorySpiritPayload to
 * the server carrying the sneak state, but only when a player exists, no screen is open and
 * ClientProgression.yuta() is false.
 */
package com.valmetra.client;

import com.valmetra.item.InventorySpiritMenu;
import com.valmetra.network.InventorySpiritPayload;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientInventorySpirit {
    /**
     * The IN_GAME conflict context means this mapping only clashes with other in-game key
     * bindings.
     */
    public static final KeyMapping KEY = new KeyMapping("key.valmetra.inventory_spirit",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_Y,
            ModKeyBindings.CATEGORY);

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) { event.register(KEY); }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        // Binds the menu type to InventorySpiritScreen so the client can build the screen when the
        // server opens that menu.
        event.register(InventorySpiritMenu.TYPE.get(),
                (menu, inventory, title) -> new InventorySpiritScreen(menu, inventory, title));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // The loop drains every queued click, so three presses in one tick send three payloads.
        // Presses made while a screen is open are consumed and dropped, not kept for later.
        while (KEY.consumeClick()) {
            if (minecraft.player != null && minecraft.gui.screen() == null && !ClientProgression.yuta()) {
                // Sneak state is read at send time, so holding shift while pressing changes the
                // request.
                ClientPacketDistributor.sendToServer(new InventorySpiritPayload(
                        minecraft.player.isShiftKeyDown()));
            }
        }
    }
}
