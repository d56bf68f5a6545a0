/*
 * Client side of the copied-technique ability: holds the latest status and library payloads from
 * the server, registers the cast key and the ring menu screen, and turns key presses into action
 * packets. The tick handler drains cast-key clicks, opens the library screen on shift, sends
 * action 3 to start a cast and sends action 4 once a held cast ends. Timed status values are
 * counted down locally from the game time at which the status arrived. Logging out restores the
 * default status and an empty library.
 */
package com.valmetra.client;

import com.valmetra.network.YutaActionPayload;
import com.valmetra.network.YutaLibraryActionPayload;
import com.valmetra.network.YutaLibraryPayload;
import com.valmetra.network.YutaStatusPayload;
import com.valmetra.progression.Technique;
import com.valmetra.yuta.CopyEntry;
import com.valmetra.yuta.RikaRingMenu;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientYuta {
    public static final KeyMapping CAST = new KeyMapping("key.valmetra.copied_technique_auto",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_N, ModKeyBindings.CATEGORY);

    /**
     * Default status used before the first packet and after logout.
     */
    private static YutaStatusPayload state = new YutaStatusPayload(
            0, 0, 500, -1, 0, -1);
    /**
     * Level game time when the current status arrived, or 0 if no level was loaded then.
     */
    private static long received;
    /**
     * True while a cast of a real copied technique is in progress and the key is still down.
     */
    private static boolean held;
    /**
     * Edge flag so one physical press sends one action; it is cleared when the key is up or
     * casting is not allowed.
     */
    private static boolean pressed;

    private static YutaLibraryPayload library = new YutaLibraryPayload(List.of(), "");

    private ClientYuta() {
    }

    public static void library(YutaLibraryPayload packet) {
        library = packet;
    }

    public static java.util.List<String> entries() {
        return library.entries();
    }

    public static String selected() {
        return library.selected();
    }

    public static Component selectedName() {
        return CopyEntry.name(library.selected());
    }

    public static void libraryAction(int action, String entry) {
        ClientPacketDistributor.sendToServer(new YutaLibraryActionPayload(action, entry));
    }

    public static void status(YutaStatusPayload packet) {
        state = packet;
        var level = Minecraft.getInstance().level;
        received = level == null ? 0L : level.getGameTime();
    }

    /**
     * Null unless the player has the yuta progression, which also ends any held cast in tick.
     */
    public static Technique copied() {
        return ClientProgression.yuta() ? Technique.byId(state.copied()) : null;
    }

    public static boolean holding(Technique technique) {
        return held && copied() == technique;
    }

    public static int rikaTicks() {
        return ClientProgression.yuta() ? remaining(state.rikaTicks()) : 0;
    }

    public static void send(int action) {
        ClientPacketDistributor.sendToServer(new YutaActionPayload(action));
    }

    /** Counts the server's tick value down by the game time passed since the status arrived. */
    private static int remaining(int serverTicks) {
        var level = Minecraft.getInstance().level;
        // For example, 100 server ticks received at time 1000 give 70 at time 1030, and the result
        // never drops below 0.
        return level == null ? 0 : (int) Math.max(0L, serverTicks - (level.getGameTime() - received));
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(CAST);
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.<RikaRingMenu, RikaRingScreen>register(RikaRingMenu.TYPE.get(),
                (menu, inventory, title) -> new RikaRingScreen(menu, inventory, title));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        pressed = false;
        held = false;
        library = new YutaLibraryPayload(List.of(), "");
        state = new YutaStatusPayload(
                0, 0, 500, -1, 0, -1);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // Shift with the cast key opens the library instead of casting.
        boolean allowed = mc.player != null && mc.level != null && ClientProgression.yuta()
                && mc.gui.screen() == null && !ClientDomain.stunned()
                && !ClientKnockout.localActive() && !ClientBisect.localActive();
        // Queued clicks are drained even when casting is not allowed, so they do not fire later.
        while (CAST.consumeClick()) {
            if (allowed && !pressed) {
                pressed = true;
                if (mc.options.keyShift.isDown()) {
                    if (ClientProgression.has(Technique.COPY)) {
                        // Action 0 with an empty entry goes out as the screen opens; allowed is
                        // then cleared so later clicks in this tick are dropped and pressed resets
                        // below.
                        libraryAction(0, "");
                        mc.gui.setScreen(new YutaLibraryScreen());
                        allowed = false;
                        continue;
                    }
                    mc.player.sendOverlayMessage(Component.translatable("message.valmetra.yuta.copy_locked"));
                    continue;
                }
                // With neither a copy nor a library selection there is nothing to cast.
                if (copied() == null && selected().isEmpty()) {
                    mc.player.sendOverlayMessage(Component.translatable("message.valmetra.yuta.no_copy"));
                    continue;
                }
                // A cast from only a library selection is not marked held, so no action 4 follows
                // its release.
                held = copied() != null;
                send(3);
            }
        }
        if (!CAST.isDown() || !allowed) pressed = false;
        // Releasing the key, losing permission or losing the copy ends a held cast.
        if (held && (!CAST.isDown() || !allowed || copied() == null)) {
            held = false;
            // The stop action is only sent while a connection exists.
            if (mc.getConnection() != null) send(4);
        }
    }
}
