/*
 * Holds the latest brain overload payload for the local player, eases a displayed fraction toward
 * it each client tick, and draws it as a meter on the HUD. The tick handler and logout clear the
 * state whenever it no longer applies, and render() reads previous and shown to interpolate
 * between ticks.
 */
package com.valmetra.client;

import com.valmetra.network.BrainOverloadPayload;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * HUD meter showing the local player's brain overload strain.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class BrainOverloadHud {
    private static BrainOverloadPayload state;
    private static float shown;
    private static float previous;

    /**
     * Payloads for any entity other than the local player are ignored.
     */
    public static void handle(BrainOverloadPayload payload) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && player.getId() == payload.player()) state = payload;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        state = null;
        previous = shown = 0F;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var player = Minecraft.getInstance().player;
        if (player == null || state == null || player.getId() != state.player()
                || !ClientProgression.gojo()) { state = null; previous = shown = 0F; return; }
        previous = shown;
        // Moves 23 percent of the gap toward strain / 90000 each tick; from 0 with strain 45000
        // the target is 0.5 and the first tick reaches 0.115.
        shown += (state.strain() / 90000.0F - shown) * 0.23F;
    }

    static void render(GuiGraphicsExtractor g, DeltaTracker time) {
        Minecraft mc = Minecraft.getInstance();
        if (state == null || !ClientProgression.gojo() || mc.gui.hud.isHidden() || mc.player == null
                || mc.player.isSpectator() || !mc.player.isAlive()) return;
        // Hidden once idle, unlocked, at zero strain and with the bar nearly drained.
        if (!state.active() && !state.locked() && state.strain() == 0 && shown < 0.002F) return;
        int x = g.guiWidth() / 2 + 10, y = g.guiHeight() - mc.gui.hud.rightHeight + 3;
        // Reserves 15 pixels so later right-side HUD elements stack above this meter.
        mc.gui.hud.rightHeight += 15;
        float value = Mth.lerp(time.getGameTimeDeltaPartialTick(false), previous, shown);
        int fill = Math.clamp(Math.round(81F * value), 0, 81);
        // The ghost is never below the fill, so while the value falls it shows the previous tick's
        // level behind it.
        int ghost = Math.clamp(Math.round(81F * previous), fill, 81);
        // Danger starts at 63000, which is 70 percent of the 90000 scale.
        boolean danger = state.locked() || state.strain() >= 63000.0F;
        // Phase counts 50 ms steps; the modulo keeps the float small enough to stay precise.
        float phase = Util.getMillis() % 1_000_000L / 50F;
        CursedEnergyHud.drawMeter(g, x, y, 4, fill, ghost, phase, state.locked(), 1F,
                danger ? CursedEnergyHud.WARNING : CursedEnergyHud.STRAIN);
        Component text = Component.translatable(state.locked() ? "hud.valmetra.brain_overload.locked"
                : "hud.valmetra.brain_overload", 100L * state.strain() / 90000L);
        g.pose().pushMatrix();
        g.pose().translate(x, y - 7F); g.pose().scale(0.65F, 0.65F);
        g.text(mc.font, text, 0, 0, danger ? 0xFFFFB2AD : 0xFFD5D6FF, true);
        g.pose().popMatrix();
    }

    private BrainOverloadHud() {}
}
