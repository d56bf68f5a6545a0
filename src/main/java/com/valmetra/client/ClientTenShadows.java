/*
 * Mirrors the server's Ten Shadows status on the client and answers per-shikigami questions from
 * it. Each shikigami is read by its ordinal, either as a bit in a mask or as an index into a list.
 * status() stores the latest payload together with the game tick it arrived, so cooldown() can
 * count down locally between packets. hold() keeps a per-entity expiry tick for binds, which
 * bound() checks. The action methods send numeric codes to the server, and logout() clears
 * everything back to the zeroed default.
 */
package com.valmetra.client;

import com.valmetra.megumi.ShadowStorageMenu;
import com.valmetra.megumi.Shikigami;
import com.valmetra.network.TenShadowsActionPayload;
import com.valmetra.network.TenShadowsStatusPayload;
import com.valmetra.network.ToadBindPayload;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Mirror of the world's shade states and the selector channel. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientTenShadows {
    /**
     * Zeroed default holding one zero per shikigami, so lookups made before the first status
     * packet read zero instead of failing.
     */
    private static TenShadowsStatusPayload state = new TenShadowsStatusPayload(0, 0, Collections.nCopies(Shikigami.values().length, 0));
    /**
     * Client game tick at which the current state arrived; cooldown() subtracts from it.
     */
    private static long received;
    /**
     * Entity id mapped to the game tick at which its bind expires.
     */
    private static final Map<Integer, Long> HELD = new HashMap<>();

    /**
     * Falls back to 0 with no loaded level, so binds read as expired and cooldowns do not tick
     * down.
     */
    private static long now() {
        ClientLevel world = Minecraft.getInstance().level;
        return world == null ? 0L : world.getGameTime();
    }

    public static void status(TenShadowsStatusPayload payload) {
        state = payload;
        received = now();
    }

    public static void hold(ToadBindPayload payload) {
        // For example, 40 ticks received at tick 1000 stores 1040, and bound() stays true through
        // tick 1039; a non-positive count removes the entry.
        if (payload.ticks() > 0) HELD.put(payload.victim(), now() + payload.ticks());
        else HELD.remove(payload.victim());
    }

    /**
     * A missing id defaults to 0, which now() never falls below, so unknown ids are never bound.
     */
    public static boolean bound(int id) { return now() < HELD.getOrDefault(id, 0L); }

    public static boolean active(Shikigami shikigami) {
        // Ordinal n tests bit 1 << n, so ordinal 2 checks mask 4; always false while megumi
        // progression is off.
        return ClientProgression.megumi() && (state.active() & (1 << shikigami.ordinal())) != 0;
    }

    public static int limit() {
        return state.limit();
    }

    public static boolean garden() {
        // True only when the limit exceeds 2 and megumi progression is on.
        return ClientProgression.megumi() && limit() > 2;
    }

    public static void summonAll() {
        ClientPacketDistributor.sendToServer(new TenShadowsActionPayload(-3));
    }

    public static int count() {
        // Counts the set bits of the active mask, giving 0 without megumi progression.
        return ClientProgression.megumi() ? Integer.bitCount(state.active()) : 0;
    }

    public static int cooldown(Shikigami shikigami) {
        // Ordinals beyond the list read 0; e.g. 100 received at tick 500 and read at tick 530
        // gives 70, floored at 0.
        int base = shikigami.ordinal() < state.cooldowns().size() ? state.cooldowns().get(shikigami.ordinal()) : 0;
        return (int) Math.max(0, base - (now() - received));
    }

    public static int inheritance(Shikigami shikigami) {
        return shikigami.ordinal() < state.inheritance().size() ? state.inheritance().get(shikigami.ordinal()) : 0;
    }

    public static boolean recalling(Shikigami shikigami) {
        // Unlike active(), this is not gated on megumi progression.
        return (state.recalling() & (1 << shikigami.ordinal())) != 0;
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(ShadowStorageMenu.TYPE.get(), (menu, inventory, title) -> new ShadowStorageScreen(menu, inventory, title));
    }

    public static void open() {
        // Code -1 goes out before the screen opens.
        ClientPacketDistributor.sendToServer(new TenShadowsActionPayload(-1));
        Minecraft.getInstance().gui.setScreen(new TenShadowsScreen());
    }

    public static void select(Shikigami shikigami) {
        ClientPacketDistributor.sendToServer(new TenShadowsActionPayload(shikigami.ordinal()));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // received is left as is, which is harmless because every cooldown is back to zero.
        state = new TenShadowsStatusPayload(0, 0, Collections.nCopies(Shikigami.values().length, 0));
        HELD.clear();
    }

    private ClientTenShadows() {}
}
