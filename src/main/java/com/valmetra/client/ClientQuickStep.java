/*
 * Registers the Quick Step key, by default left Alt in the in-game context. Each client tick
 * drains its queued presses, sending one QuickStepActionPayload with the player's look vector for
 * each press made while eligible. Presses made while ineligible are consumed and dropped, not kept
 * for later.
 */
package com.valmetra.client;

import com.valmetra.network.QuickStepActionPayload;
import com.valmetra.progression.Technique;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * The Quick Step key. Each tap sends the look direction to the server when
 * the player is eligible; the server handles the rest.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientQuickStep {
    public static KeyMapping KEY;

    @SubscribeEvent public static void register(RegisterKeyMappingsEvent event) {
        KEY = new KeyMapping("key.valmetra.quick_step", KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM, InputConstants.KEY_LALT, ModKeyBindings.CATEGORY);
        event.register(KEY);
    }

    /**
     * Requires no open screen, not toji, the QUICK_STEP technique, both hands empty, and a living
     * player who is not a spectator.
     */
    public static boolean eligible() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.gui.screen() == null && !ClientProgression.toji()
                && ClientProgression.has(Technique.QUICK_STEP) && mc.player.getMainHandItem().isEmpty()
                && mc.player.getOffhandItem().isEmpty() && mc.player.isAlive() && !mc.player.isSpectator();
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        // KEY stays null until the key-mapping registration event has run.
        if (KEY == null) return;
        // Looping drains every buffered click, so several taps within one tick each send their own
        // payload.
        while (KEY.consumeClick()) {
            if (!eligible()) continue;
            LocalPlayer player = Minecraft.getInstance().player;
            ClientPacketDistributor.sendToServer(new QuickStepActionPayload(
                    player.getLookAngle()));
        }
    }
    private ClientQuickStep() {}
}
