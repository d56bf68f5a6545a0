/*
 * Supplies the mod's shared palette, a fade-aware color function, and drawing helpers for
 * backdrops, panels, cards, scroll bars, truncated text and button plates. While an
 * AnimatedModScreen is open, two event handlers cancel HUD and hand rendering. In the same case,
 * color scales every alpha by that screen's appearance() value, so all drawing fades together.
 * UiButton measures frame time and eases its hover and press values in extractContents, then draws
 * through button and buttonText. button eases the selection value and writes it back before
 * buttonText reads it, so that call order matters.
 */
package com.valmetra.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

/**
 * Shared monochrome drawing helpers and button styling for the mod's screens.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class MonochromeUi {
    /**
     * Packed ARGB values. QUIET is also the label color of inactive buttons.
     */
    public static final int TEXT = 0xFFF6F6F6;
    public static final int BODY = 0xFFDEDEDE;
    public static final int MUTED= 0xFFAFAFAF;
    public static final int QUIET= 0xFF898989;
    public static final int LINE = 0x32FFFFFF;
    public static final int SELECTED = 0xDDEBEBEB;
    public static final int INK = 0xFF151515;

    private MonochromeUi() {}

    /** Hides the in-game HUD while an animated mod screen is open. */
    @SubscribeEvent
    public static void clearReadingSurface(RenderGuiEvent.Pre event) {
        if (Minecraft.getInstance().gui.screen() instanceof AnimatedModScreen) event.setCanceled(true);
    }

    /** Hides the first-person hands while an animated mod screen is open. */
    @SubscribeEvent
    public static void clearReadingHands(RenderHandEvent event) {
        if (Minecraft.getInstance().gui.screen() instanceof AnimatedModScreen) event.setCanceled(true);
    }

    /**
     * Example: with appearance 0.5, 0x80000000 becomes alpha 64, giving 0x40000000. While fading,
     * the result alpha never drops below 4, even for a transparent input.
     */
    public static int color(int argb) {
        float a = Minecraft.getInstance().gui.screen() instanceof AnimatedModScreen ui
                ? ui.appearance() : 1F;
        if (a >= 1F) return argb;
        int alpha = Math.round((argb >>> 24) * a);
        return Math.max(4, alpha) << 24 | (argb & 0xFFFFFF);
    }

    /** Full-screen darkening gradient. */
    public static void backdrop(GuiGraphicsExtractor graphics, int width, int height) {
        // A vertical gradient that darkens from alpha 0x51 at the top to 0x80 at the bottom.
        graphics.fillGradient(0, 0, width, height, color(0x51000000), color(0x80000000));
    }

    public static void panel(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        // The shadow is offset 3 px right and 5 px down and drawn first so the body covers most of
        // it. A bright top line and a faint bottom line follow.
        graphics.fill(x + 3, y + 5, x + w + 3, y + h + 5, color(0x35000000));
        graphics.fill(x, y, x + w, y + h, color(0xCE111111));
        graphics.fill(x, y, x + w, y + 1, color(0x68FFFFFF));
        graphics.fill(x, y + h - 1, x + w, y + h, color(0x22FFFFFF));
    }

    public static void card(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, color(0x55000000));
        graphics.fill(x, y, x + w, y + 1, color(0x1AFFFFFF));
    }

    /** Truncates to a pixel width, including the shared overflow glyph. */
    public static String fit(Font font, String value, int width) {
        // Returns the string unchanged when it fits. Otherwise it cuts to the width minus the
        // ellipsis width, and Math.max keeps that width non-negative.
        if (font.width(value) <= width) return value;
        String ellipsis = "\u2026";
        return font.plainSubstrByWidth(value, Math.max(0, width - font.width(ellipsis))) + ellipsis;
    }

    public static void scrollBar(GuiGraphicsExtractor graphics, int x, int top, int height, int value, int max, int visible) {
        // max is the scroll range and value its position. The thumb scales with visible / (max +
        // visible) and is at least 8 px. For height 100, visible 50 and max 150, size is 25; value
        // 75 places it at top + 37.
        if (max <= 0 || height < 8) return;
        graphics.fill(x, top, x + 2, top + height, color(0x24FFFFFF));
        int size = Math.max(8, height * visible / (max + visible));
        int at = top + (height - size) * value / max;
        graphics.fill(x, at, x + 2, at + size, color(0xB8FFFFFF));
    }

    /**
     * Draws a button plate with hover glow, highlight edges, a periodic
     * shimmer and a selection bar. Keyboard focus counts as hover.
     */
    public static void button(GuiGraphicsExtractor graphics, Button button, boolean selected, boolean accent) {
        // Plain Buttons get an instant 0-or-1 hover and selection. A UiButton supplies its eased
        // values.
        UiButton ui = button instanceof UiButton value ? value : null;
        float hover = ui == null ? (button.isHoveredOrFocused() ? 1 : 0) : ui.hover;
        float pick = selected ? 1F : 0F;
        if (ui != null) {
            // Writes the eased selection back onto the button at 18 per second, using the frame
            // delta the button measured.
            ui.selection = approach(ui.selection, pick, ui.delta, 18F);
            pick = ui.selection;
        }
        int face = accent ? mix(0xDFEEEEEE, 0xFFFFFFFF, hover)
                : mix(0x1CFFFFFF, 0x40FFFFFF, hover);
        // Inactive buttons get a flat faint plate that ignores hover and selection.
        int surface = !button.active ? 0x17FFFFFF : mix(face, SELECTED, pick);
        int x = button.getX(), y = button.getY(), w = button.getWidth(), h = button.getHeight();
        if (button.active && hover > 0.01F) {
            // Soft exterior glow, strongest nearest the plate.
            for (int band = 3; band >= 1; band--) {
                // The outermost band is faintest. With a non-accent button at full hover, band 3
                // gets 0.035 and band 1 gets 0.105.
                float a = hover * (accent ? 0.018F : 0.035F) * (4 - band);
                graphics.outline(x - band, y - band, w + band * 2, h + band * 2, color(alpha(0xFFFFFF, a)));
            }
        }
        graphics.fill(x, y, x + w, y + h, color(surface));
        if (button.active) {
            graphics.fill(x, y, x + w, y + 1, color(alpha(0xFFFFFF, 0.10F + 0.50F * hover)));
            graphics.fill(x, y + h - 1, x + w, y + h, color(alpha(0xFFFFFF, 0.04F + 0.22F * hover)));
            // A narrow white shimmer sweeps across, pausing between sweeps;
            // the phase is offset by position so buttons don't sweep in unison.
            long now = Util.getMillis();
            // The cycle is 4700 ms. Phase is below 1 only during the first 850 ms, which is the
            // sweep, and the remaining 3850 ms are idle.
            float phase = ((now + x * 11L + y * 7L) % 4700L) / 850F;
            if (phase < 1F) {
                // During a sweep, at moves from 18 px left of the plate to 18 px past its right
                // edge.
                int at = x - 18 + (int) ((w + 36) * phase);
                // Nine 3 px strips, clipped to the plate interior. Their alpha falls off with |i|,
                // so the outer strips get one fifth of the centre.
                for (int i = -4; i <= 4; i++) {
                    int left = Math.max(x + 1, at + i * 3);
                    int right = Math.min(x + w - 1, at + i * 3 + 3);
                    if (left < right) graphics.fill(left, y + 2, right, y + h - 2,
                            color(alpha(0xFFFFFF, (0.035F + 0.075F * hover) * (1F - Math.abs(i) / 5F))));
                }
            }
        }
        if (pick > 0.01F) {
            // A 2 px selection bar on the left edge. Its opacity equals the eased selection.
            graphics.fill(x, y + 3, x + 2, y + h - 3, color(alpha(0xFFFFFF, pick)));
        }
    }

    private static int alpha(int rgb, float alpha) {
        // Clamps to 0..1 and puts the result in the top byte. rgb is expected to carry no alpha
        // bits.
        return Math.round(Math.clamp(alpha, 0F, 1F) * 255F) << 24 | rgb;
    }

    private static float approach(float value, float target, float dt, float rate) {
        // Moves a frame-rate-independent fraction of the gap each frame. With dt 0.05 and rate 18,
        // 1 − e^-0.9 closes about 59% of the remaining distance.
        return value + (target - value) * (1F - (float)Math.exp(-dt * rate));
    }

    private static int mix(int from, int to, float t) {
        t = Math.clamp(t, 0F, 1F);
        int out = 0;
        // Interpolates each of the four bytes separately. For example, mix(0x1CFFFFFF, 0x40FFFFFF,
        // 0.5) takes the alpha from 28 and 64 to 46.
        for (int s = 0; s <= 24; s += 8) {
            int a = from >>> s & 255, b = to >>> s & 255;
            out |= Math.round(a * (1F - t) + b * t) << s;
        }
        return out;
    }

    /**
     * Label color for a button: ink on accent plates, otherwise light text
     * blending toward ink as the button becomes selected.
     */
    public static int buttonText(Button button, boolean selected, boolean accent) {
        if (!button.active) return QUIET;
        // Reads the selection that button eased in the same draw, so button must run first.
        float pick = button instanceof UiButton ui ? ui.selection : (selected ? 1F : 0F);
        return accent ? INK : mix(TEXT, INK, pick);
    }

    /**
     * Button with animated hover and selection, and a brief shrink when
     * pressed.
     */
    public static class UiButton extends Button {
        private final boolean accent;
        private long lastFrame = Util.getMillis();
        /**
         * Starts 1000 ms in the past, so no press animation plays before the first click.
         */
        private long clickedAt = -1_000;
        private float hover;
        private float selection;
        private float press;
        /**
         * Seconds since the previous frame, set in extractContents and read by button for
         * selection easing.
         */
        private float delta;

        public UiButton(int x, int y, int w, int h, Component text, OnPress action) {
            this(x, y, w, h, text, action, false);
        }

        public UiButton(int x, int y, int w, int h, Component text, OnPress action, boolean accent) {
            super(x, y, w, h, text, action, DEFAULT_NARRATION);
            this.accent = accent;
            updateTooltip(text);
        }

        @Override
        public void setMessage(Component message) {
            super.setMessage(message);
            updateTooltip(message);
        }

        private void updateTooltip(Component message) {
            // Show the full label as a tooltip when it doesn't fit.
            setTooltip(Minecraft.getInstance().font.width(message) > getWidth() - 12
                    ? Tooltip.create(message) : null);
        }

        @Override
        public void onPress(InputWithModifiers input) {
            // A press on an inactive button records no time, so it neither animates nor runs the
            // action.
            if (!isActive()) return;
            clickedAt = Util.getMillis();
            super.onPress(input);
        }

        public void playDownSound(SoundManager manager) {
            // Quieter, slightly higher-pitched click.
            manager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.08F, 0.6F));
        }

        protected final void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            long now = Util.getMillis();
            // Capped at 0.05 s, so after a long gap the easing advances at most one capped step. A
            // negative difference is treated as zero.
            delta = Math.clamp((now - lastFrame) / 1000F, 0F, 0.05F);
            lastFrame = now;
            hover = MonochromeUi.approach(hover, active && isHoveredOrFocused() ? 1F : 0F, delta,
                    (active && isHoveredOrFocused()) ? 16F : 11F);
            // Press targets 1 for 85 ms after a click, rising at rate 35 and releasing at rate 18.
            press = MonochromeUi.approach(press, now - clickedAt < 85L ? 1F : 0F, delta,
                    now - clickedAt < 85L ? 35F : 18F);
            // Shrink slightly around the center and dip down while pressed.
            float scale = 1F - 0.025F * press;
            // Translating to the centre, scaling, then translating back shrinks the button around
            // its middle. At full press it also moves down 0.85 px.
            float cx = getX() + getWidth() / 2F, cy = getY() + getHeight() / 2F;
            graphics.pose().pushMatrix();
            graphics.pose().translate(cx, cy + 0.85F * press);
            graphics.pose().scale(scale, scale);
            graphics.pose().translate(-cx, -cy);
            // extractContents is final, so every subclass keeps the press animation and customizes
            // only drawContents.
            drawContents(graphics, mouseX, mouseY, partialTick);
            graphics.pose().popMatrix();
        }

        protected void drawContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            MonochromeUi.button(graphics, this, false, accent);
            Font font = Minecraft.getInstance().font;
            String text = fit(font, getMessage().getString(), getWidth() - 12);
            graphics.text(font, text, getX() + (getWidth() - font.width(text)) / 2,
                    getY() + (getHeight() - 8) / 2, color(buttonText(this, false, accent)), false);
        }
    }
}
