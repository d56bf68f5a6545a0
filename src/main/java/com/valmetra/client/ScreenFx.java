/*
 * Keeps client-side state for three full-screen overlays and draws them over the GUI each frame: a
 * decaying flash, a smoothed multiply tint and a timed inverted red "negative". Callers request
 * effects through flash, softFlash, tint and negative. onClientTick counts the timers down and
 * eases the tint toward the strongest request seen since the previous tick, then clears that
 * request, so a tint must be requested again every tick to persist. render reads the same static
 * fields and interpolates with the partial tick. It draws each layer on a new stratum in the order
 * negative, tint, flash, then sparks.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.BlendFactor;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/** Full-screen flash, tint and negative overlays drawn over the GUI. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ScreenFx {
    /**
     * The blend DST_COLOR, ZERO gives source times destination. A white fill leaves the screen
     * unchanged, and a colored fill darkens the channels it lacks. The pipeline is registered in
     * registerPipelines.
     */
    public static final RenderPipeline GUI_MULTIPLY = RenderPipeline.builder(RenderPipelines.GUI_SNIPPET)
        .withLocation(ValmeTra.id("pipeline/gui_multiply"))
        .withColorTargetState(new ColorTargetState(new BlendFunction(BlendFactor.DST_COLOR, BlendFactor.ZERO)))
        .build();

    private static int flashColor = 0xFFFFFF;
    private static float flashStrength;
    private static float flashTicks;
    /**
     * Denominator of the remaining-strength ratio. The nonzero default keeps it usable before any
     * flash has set it.
     */
    private static float flashDuration = 1F;
    private static boolean softFlash;
    private static int tintColor = 0xFFFFFF;
    private static float tint;
    private static float tintTarget;
    private static int tintTargetColor = 0xFFFFFF;
    private static float negativeTicks;

    private ScreenFx() {
    }

    @SubscribeEvent
    static void registerPipelines(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(GUI_MULTIPLY);
    }

    /** Instantly brighten/color the view, then decay quickly. */
    public static void flash(int rgb, float strength, int ticks) {
        // Remaining strength falls linearly with the ticks left. For example, strength 0.8 with 5
        // of 10 ticks left gives 0.4: a new request of 0.5 replaces it, while 0.3 is ignored.
        // Equal strength replaces.
        float current = flashTicks > 0 ? flashStrength * flashTicks / flashDuration : 0;
        if (strength >= current) {
            flashColor = rgb;
            // The raw strength is used for the comparison; only the stored value is clamped to
            // 0..1.
            flashStrength = Mth.clamp(strength, 0, 1);
            flashTicks = ticks;
            flashDuration = ticks;
            softFlash = false;
        }
    }

    /** Smoothly build up to a bright color, then decay through the same envelope. */
    public static void softFlash(int rgb, float strength, int ticks) {
        float current = flashTicks > 0 ? flashStrength * flashTicks / flashDuration : 0;
        // Repeats flash's check so a weaker request returns here. Otherwise the softFlash flag
        // below would be set on a flash that was not replaced.
        if (strength < current) return;
        flash(rgb, strength, ticks);
        // Set after the call because flash resets the flag to false.
        softFlash = true;
    }

    /** Full-screen multiply tint; the strongest request of the tick wins. */
    public static void tint(int rgb, float strength) {
        // tintTarget is cleared every tick, so the strongest request within a tick wins. On a tie
        // the first color is kept.
        if (strength > tintTarget) {
            tintTarget = Mth.clamp(strength, 0, 1);
            tintTargetColor = rgb;
        }
    }

    /** Inverts the screen colors and multiplies them with a reddish tint for the given ticks. */
    public static void negative(int ticks) {
        // Extends a running negative but never shortens it.
        negativeTicks = Math.max(negativeTicks, ticks);
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Without a level, the timers and tint drop to zero; the stored colors stay as they
            // are.
            flashTicks = negativeTicks = 0;
            tint = tintTarget = 0;
            return;
        }
        // While paused the timers and the tint easing freeze.
        if (mc.isPaused()) return;
        if (flashTicks > 0) flashTicks--;
        if (negativeTicks > 0) negativeTicks--;
        // The color only changes when a request arrived this tick, so once requests stop the tint
        // fades out in its last color.
        if (tintTarget > 0) tintColor = tintTargetColor;
        // The tint rises by 40% of the gap per tick and falls by 12%. Rising: 0 becomes 0.4, then
        // 0.64. Falling after requests stop: 1 becomes 0.88, then 0.774.
        tint += (tintTarget - tint) * (tintTarget > tint ? 0.40F : 0.12F);
        tintTarget = 0;
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        int w = g.guiWidth();
        int h = g.guiHeight();
        float pt = deltaTracker.getGameTimeDeltaPartialTick(false);

        if (negativeTicks > 0) {
            // Invert the view, then multiply it with a reddish color.
            g.nextStratum();
            g.fill(RenderPipelines.GUI_INVERT, 0, 0, w, h, 0xFFFFFFFF);
            g.nextStratum();
            g.fill(GUI_MULTIPLY, 0, 0, w, h, 0xFFFF2A34);
        }
        // Below about 1/255 the multiply would be invisible, so it is skipped.
        if (tint > 0.004F) {
            // Blends from white toward the tint color, so a weak tint multiplies by nearly white
            // and barely changes the screen.
            int color = mixRgb(0xFFFFFF, tintColor, tint);
            g.nextStratum();
            g.fill(GUI_MULTIPLY, 0, 0, w, h, 0xFF000000 | color);
        }
        if (flashTicks > 0) {
            // k is the fraction of the flash left, smoothed by the partial tick and shaped by
            // smoothstep. With duration 10, 5 ticks left and pt 0, k is 0.5 and a is half the
            // strength.
            float k = Math.max(0, (flashTicks - pt) / flashDuration);
            float a = flashStrength * k * k * (3 - 2 * k);
            if (softFlash) {
                // A soft flash ramps in over its first two ticks. With duration 10, 10 ticks left
                // and pt 0.5, rise is 0.25, and smoothstep scales a by about 0.156.
                float rise = Mth.clamp((flashDuration - flashTicks + pt) / 2F, 0, 1);
                a *= rise * rise * (3 - 2 * rise);
            }
            if (a > 0.004F) {
                g.nextStratum();
                // Alpha goes into the top byte. Any bits of flashColor above 24 would OR into it.
                g.fill(0, 0, w, h, (Math.round(a * 255) << 24) | flashColor);
            }
        }
        BlackFlashScreenSparks.render(g, deltaTracker);
    }

    /**
     * Lerps each of the three color channels separately and drops the alpha.
     */
    private static int mixRgb(int a, int b, float t) {
        int r = Math.round(Mth.lerp(t, a >> 16 & 255, b >> 16 & 255));
        int gr = Math.round(Mth.lerp(t, a >> 8 & 255, b >> 8 & 255));
        int bl = Math.round(Mth.lerp(t, a & 255, b & 255));
        return (r << 16) | (gr << 8) | bl;
    }
}
