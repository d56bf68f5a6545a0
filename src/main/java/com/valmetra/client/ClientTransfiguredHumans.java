/*
 * Keeps the latest transfigured-human rows sent by the server and serves lookups by slot to the
 * screen. Actions go to the server as integer codes; open() sends -1 before showing the screen,
 * and logout clears the rows.
 */
package com.valmetra.client;

import com.valmetra.network.TransfiguredActionPayload;
import com.valmetra.network.TransfiguredStatusPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Client mirror of the transfigured-human status rows. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientTransfiguredHumans {
    private static List<TransfiguredStatusPayload.Entry> rows = List.of();

    public static void status(TransfiguredStatusPayload payload) {
        // List.copyOf takes an immutable snapshot and throws on null elements.
        rows = List.copyOf(payload.entries());
    }

    public static TransfiguredStatusPayload.Entry entry(int slot) {
        // Linear scan returning the first row with that slot, so duplicate slots resolve to the
        // earliest; returns null when none match.
        return rows.stream().filter(row -> row.slot() == slot).findFirst().orElse(null);
    }

    /**
     * Counts rows, not distinct slots.
     */
    public static int count() {
        return rows.size();
    }

    public static void send(int action) {
        ClientPacketDistributor.sendToServer(new TransfiguredActionPayload(action));
    }

    public static void open() {
        send(-1);
        Minecraft.getInstance().gui.setScreen(new TransfiguredScreen());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        rows = List.of();
    }

    private ClientTransfiguredHumans() {}
}
