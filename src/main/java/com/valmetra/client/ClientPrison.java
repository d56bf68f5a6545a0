/*
 * Mirrors a server-driven prison sequence on the client. status() records the phase number, the
 * remaining ticks and some timing anchors, and the tick handler, the loading-screen hook and the
 * HUD all read that shared static state. Phase 2 is timed against game ticks for the seal
 * animation, while phases 3 and 5 are timed against wall-clock milliseconds. Local timeouts drop
 * the phase back to 0 when packets stop. darkness() folds the current phase into one overlay
 * opacity, which hud() draws and status() also consults. Phase changes come only from packets or
 * from the timers in tick().
 */
package com.valmetra.client;

import com.valmetra.network.PrisonActionPayload;
import com.valmetra.network.PrisonMenuPayload;
import com.valmetra.network.PrisonStatusPayload;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientPrison {
    public static final KeyMapping KEY = new KeyMapping("key.valmetra.prison", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            InputConstants.KEY_U, ModKeyBindings.CATEGORY);
    /**
     * Phase last taken from the server or set by the local timers; at 0 hud() draws nothing.
     */
    public static int phase;
    public static int remaining;
    /**
     * Wall-clock start of the phase 3 fade; it is pushed forward while a loading screen is up, so
     * the fade begins only after loading.
     */
    private static long wakeAt;
    /**
     * Time of the last status packet, which tick() uses for its timeouts.
     */
    private static long lastPacket;
    /**
     * Game time, possibly fractional, at which the 80-tick seal animation is taken to have begun.
     */
    private static double sealStart;
    /**
     * Highest closing() value seen in this seal; it is reset to 0 when phase 2 is entered.
     */
    private static float lastClosing;
    /**
     * Wall-clock start of the release, back-dated from the ticks that remain.
     */
    private static long releaseAt;

    private ClientPrison() {
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(KEY);
    }

    public static void menu(PrisonMenuPayload payload) {
        Minecraft.getInstance().gui.setScreen(new PrisonScreen(payload));
    }

    /** While sealing, the seal start is only nudged slightly per packet so the closing animation never jumps. */
    public static void status(PrisonStatusPayload payload) {
        // A phase 4 packet that arrives while the phase 3 fade is still dark keeps phase 3 and
        // only refreshes the counters; tick() switches to 4 once 4500 ms have passed since wakeAt.
        if (payload.phase() == 4 && phase == 3 && darkness() > 0) {
            remaining = payload.ticks();
            lastPacket = Util.getMillis();
            return;
        }
        if (payload.phase() == 2) {
            Minecraft mc = Minecraft.getInstance();
            double now = mc.level == null ? 0 : mc.level.getGameTime();
            // At game time 1000 with 30 ticks left, desired is 1000 - 50 = 950. On entering phase
            // 2, sealStart jumps straight there; after that it moves at most 0.12 per packet, so
            // from 948 it goes to 948.12.
            double desired = now - (80 - payload.ticks());
            if (phase != 2) lastClosing = 0;
            sealStart = phase != 2 ? desired
                    : sealStart + Math.clamp(desired - sealStart, -.12, .12);
        }
        if (payload.phase() == 5 && phase != 5) {
            // With 40 of 60 ticks left, releaseAt is set 20 * 50 = 1000 ms in the past, so
            // releaseAge() starts at 20 ticks.
            releaseAt = Util.getMillis() - (60 - payload.ticks()) * 50L;
        }
        // Only the transition into phase 3 restarts the fade clock; repeated phase 3 packets leave
        // it alone.
        if (payload.phase() == 3 && phase != 3) wakeAt = Util.getMillis();
        phase = payload.phase();
        remaining = payload.ticks();
        lastPacket = Util.getMillis();
    }

    /** Seal progress from 0 to 1; never decreases while the phase remains Seal. */
    public static float closing() {
        Minecraft mc = Minecraft.getInstance();
        if (phase != 2 || mc.level == null) return 0;
        // Elapsed seal ticks, including the partial tick, divided by 80 and clamped to 0..1; for
        // example, 40 ticks after sealStart gives 0.5. Keeping the maximum stops the value moving
        // backwards when sealStart is nudged later.
        return lastClosing = Math.max(lastClosing, (float) Math.clamp((mc.level.getGameTime()
                + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false) - sealStart)
                / 80.0, 0, 1));
    }

    /** The smootherstep curve t^3(t(6t-15)+10). */
    public static float smooth(float from, float to, float value) {
        // The value is first normalised into 0..1, so inputs outside from..to give exactly 0 or 1.
        // A t of 0.5 gives 0.5, and a t of 0.25 gives about 0.104.
        float t = Math.clamp((value - from) / (to - from), 0, 1);
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /** Release age in ticks, taken from the local player's release shape when there is one. */
    public static float releaseAge() {
        Minecraft mc = Minecraft.getInstance();
        ClientPrisonRelease.Shape shape = mc.player == null ? null : ClientPrisonRelease.shape(mc.player,
                mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        // A release shape supplies the age from the prison entity. With no player, no shape or a
        // capture shape, the milliseconds since releaseAt are used instead, capped at 60 ticks.
        return shape != null && !shape.capture() ? shape.age()
                : Math.clamp((Util.getMillis() - releaseAt) / 50f, 0, 60);
    }

    public static float darkness() {
        if (phase == 5) {
            Minecraft mc = Minecraft.getInstance();
            // Release darkness applies only in first person when the camera is the local player,
            // and it fades from 1 to 0 over the first 20 ticks of release age.
            return mc.options.getCameraType().isFirstPerson() && mc.getCameraEntity() == mc.player
                    ? 1 - smooth(0, 20, releaseAge()) : 0;
        }
        // Seal darkness stays 0 until closing reaches 0.78 and is full at 0.94.
        if (phase == 2) return smooth(.78f, .94f, closing());
        // Phase 3 stays fully dark for 450 ms after wakeAt, then lifts to 0 by 4500 ms.
        if (phase == 3) return 1 - smooth(450, 4500, Util.getMillis() - wakeAt);
        return 0;
    }

    /**
     * Runs at LOWEST priority, after other listeners, so the cleared input is what remains.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void input(MovementInputUpdateEvent event) {
        if (phase != 2 && phase != 5) return;
        // Clearing key presses and velocity freezes the player during phases 2 and 5.
        event.getInput().keyPresses = Input.EMPTY;
        event.getEntity().setDeltaMovement(Vec3.ZERO);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level the state is reset to phase 0 and nothing else runs.
        if (mc.level == null) {
            phase = 0;
            return;
        }
        // Drains every queued click, but sends a request only when no screen is open; clicks made
        // while a screen is open are discarded.
        while (KEY.consumeClick()) {
            if (mc.gui.screen() == null) ClientPacketDistributor.sendToServer(new PrisonActionPayload(
                    0, ""), new CustomPacketPayload[0]);
        }
        if (phase == 3 && mc.gui.screen() instanceof LevelLoadingScreen) wakeAt = Util.getMillis();
        // Local move from 3 to 4 once the fade has had its full 4500 ms.
        if (phase == 3 && Util.getMillis() - wakeAt > 4500) phase = 4;
        // A release ends locally only when packets have stopped for 2500 ms and the release age
        // has reached its 60-tick cap.
        if (phase == 5 && Util.getMillis() - lastPacket > 2500
                && releaseAge() >= 60) phase = 0;
        // Phases 1, 2 and 6 expire after 1500 ms without packets, but a seal past 0.9 closing gets
        // 10000 ms instead.
        if ((phase == 1 || phase == 2 || phase == 6)
                && Util.getMillis() - lastPacket > (phase == 2 && closing() > .9f ? 10_000 : 1500)) {
            phase = 0;
        }
        if (phase == 2 || phase == 5) {
            // Keep the player still while sealing or releasing.
            if (mc.player != null) mc.player.setDeltaMovement(Vec3.ZERO);
        }
    }

    /** Replaces the loading screen with a dark fill during the prison transitions. */
    @SubscribeEvent
    public static void loading(ScreenEvent.Render.Pre event) {
        // Only a LevelLoadingScreen is replaced, and only in phase 3, in phase 5, or in phase 2
        // past 0.9 closing.
        if (!(event.getScreen() instanceof LevelLoadingScreen) || phase != 3
                && phase != 5 && !(phase == 2 && closing() > .9f)) return;
        // Stops the phase 3 fade from starting while loading is still shown.
        if (phase == 3) wakeAt = Util.getMillis();
        Minecraft mc = Minecraft.getInstance();
        event.getGuiGraphics().fill(0, 0, mc.getWindow().getGuiScaledWidth(),
                mc.getWindow().getGuiScaledHeight(), 0xFF040203);
        // Cancelling suppresses the loading screen's own drawing, leaving only the dark fill.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        if (phase == 0) return;
        Minecraft mc = Minecraft.getInstance();
        GuiGraphicsExtractor g = event.getGuiGraphics();
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        if (phase == 1 || phase == 2) {
            // Dark gradients over the top and bottom fifths of the screen.
            g.fillGradient(0, 0, w, h / 5, 0x9022070B, 0x00100000);
            g.fillGradient(0, h * 4 / 5, w, h, 0x00100000, 0x9022070B);
        }
        if (phase == 1 || phase == 2) {
            MutableComponent text = Component.translatable(phase == 1
                    ? "screen.valmetra.prison.suppressed" : "screen.valmetra.prison.sealing");
            g.centeredText(mc.font, text, w / 2, h - 108, 0xFFFFDCDD);
        }
        if (phase == 6) g.centeredText(mc.font, Component.translatable("screen.valmetra.prison.field"),
                w / 2, h - 108, 0xFFD9CDD9);
        if (phase == 5) g.centeredText(mc.font, Component.translatable("screen.valmetra.prison.releasing"),
                w / 2, h - 108, 0xFFE8DDC5);
        if (phase == 4) {
            g.centeredText(mc.font, Component.translatable("screen.valmetra.prison.confined"), w / 2, 20, 0xB0D6CDD0);
        }
        // The overlay colour packs alpha into the top byte over RGB 0x040203; darkness 0.5 gives
        // alpha 128, i.e. 0x80040203.
        int alpha = Math.round(darkness() * 255);
        if (alpha > 0) g.fill(0, 0, w, h, alpha << 24 | 0x40203);
    }
}
