/*
 * Shows a centred, fading HUD box after Six Eyes is switched on or off. show stores the new state
 * and arms a tick countdown, the client tick counts it down and clears it when no level is loaded,
 * and render, registered as a top GUI layer, draws from that shared state. The enabled box has
 * three lines of translated text with a pulsing accent frame; the disabled box has only a heading.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/** Brief HUD notice shown when Six Eyes is toggled. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class SixEyesToast {
	/**
	 * All three durations are in client ticks.
	 */
	private static final int DURATION = 60;
	private static final int FADE_IN = 6;
	private static final int FADE_OUT = 12;
	private static int ticksLeft;
	private static boolean enabled;

	private SixEyesToast() {}

	public static void show(boolean newState) {
		enabled = newState;
		// Calling again while visible restarts the full duration with the new state.
		ticksLeft = DURATION;
	}

	@SubscribeEvent
	static void onClientTick(ClientTickEvent.Post event) {
		if (ticksLeft > 0)
			ticksLeft--;
		// Drop the toast on world exit so it can't linger into the main menu.
		if (Minecraft.getInstance().level == null)
			ticksLeft = 0;
	}

	@SubscribeEvent
	static void registerGuiLayers(RegisterGuiLayersEvent event) {
		event.registerAboveAll(ValmeTra.id("six_eyes_toast"), SixEyesToast::render);
	}

	public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		Minecraft minecraft = Minecraft.getInstance();
		// Hidden together with the HUD, and only drawn while a player exists.
		if (ticksLeft <= 0 || minecraft.player == null || minecraft.gui.hud.isHidden())
			return;

		float partial = deltaTracker.getGameTimeDeltaPartialTick(false);
		float elapsed = (DURATION - ticksLeft) + partial;
		// Takes the smaller of the fade-in and fade-out ramps: with ticksLeft 6 and partial 0,
		// fade-out gives 6/12 = 0.5 while fade-in is already 1.
		float alpha = Math.min(Mth.clamp(elapsed / FADE_IN, 0.0F, 1.0F),
				Mth.clamp((ticksLeft - partial) / FADE_OUT, 0.0F, 1.0F));
		// Smoothstep easing; 0.5 stays 0.5, but 0.25 becomes about 0.156.
		alpha = alpha * alpha * (3.0F - 2.0F * alpha);
		if (alpha <= 0.02F)
			return;

		Font font = minecraft.font;
		Component heading = Component.translatable(enabled ? "hud.valmetra.six_eyes.on" : "hud.valmetra.six_eyes.off");
		// Body and detail are both non-null exactly when enabled, so the body check below also
		// covers detail.
		Component body = enabled
				? Component.translatable("hud.valmetra.six_eyes.vision",
						Integer.valueOf(40))
				: null;
		Component detail = enabled
				? Component.translatable("hud.valmetra.six_eyes.bonuses",
						Integer.valueOf(Math.round(30.000002F)),
						Integer.valueOf(Math.round(10.000002F)),
						Integer.valueOf(Math.round(4.0F)))
				: null;

		int textWidth = font.width(heading);
		if (body != null) {
			textWidth = Math.max(textWidth, font.width(body));
			textWidth = Math.max(textWidth, font.width(detail));
		}
		int lines = enabled ? 3 : 1;
		int paddingX = 10;
		int boxWidth = textWidth + paddingX * 2;
		// Enabled gives 8 + 33 + 2 = 43 pixels; disabled gives 8 + 11 = 19.
		int boxHeight = 8 + lines * 11 + (enabled ? 2 : 0);
		int x = (graphics.guiWidth() - boxWidth) / 2;
		// Sits 16% down the screen and slides 6 pixels down into place as it fades in.
		int y = Math.round(graphics.guiHeight() * 0.16F - (1.0F - alpha) * 6.0F);

		int mainAlpha = Math.round(alpha * 255.0F);
		// The modulo keeps the float argument small; the sine runs at 3 radians per second, a
		// cycle of roughly 2.1 seconds.
		float pulse = 0.5F + 0.5F * Mth.sin((Util.getMillis() % 100_000L) / 1000.0F * 3.0F);
		int accent = enabled ? mix(0x3FA8FF, 0xBFEFFF, pulse) : 0x7C94B8;

		graphics.nextStratum();
		graphics.fill(x, y, x + boxWidth, y + boxHeight, argb(mainAlpha * 0.72F, 0x050D1E));
		// Accent bars on the top edge, the bottom edge (dimmer) and a 2-pixel left edge.
		graphics.fill(x, y, x + boxWidth, y + 1, argb(mainAlpha * 0.90F, accent));
		graphics.fill(x, y + boxHeight - 1, x + boxWidth, y + boxHeight, argb(mainAlpha * 0.45F, accent));
		graphics.fill(x, y + 1, x + 2, y + boxHeight - 1, argb(mainAlpha * 0.90F, accent));

		int textY = y + 5;
		graphics.text(font, heading, x + (boxWidth - font.width(heading)) / 2, textY,
				argb(mainAlpha, enabled ? 0x7FDCFF : 0xB8C6DA), true);
		if (enabled) {
			// The 13-pixel step after the heading is the extra 2 pixels counted in boxHeight.
			textY += 13;
			graphics.text(font, body, x + (boxWidth - font.width(body)) / 2, textY,
					argb(mainAlpha, 0xE4F4FF), true);
			textY += 11;
			graphics.text(font, detail, x + (boxWidth - font.width(detail)) / 2, textY,
					argb(mainAlpha, 0xA9D8FF), true);
		}
	}

	private static int argb(float alpha, int rgb) {
		// Alpha is on the 0 to 255 scale here, rounded and clamped; rgb is masked to 24 bits.
		return Mth.clamp(Math.round(alpha), 0, 255) << 24 | (rgb & 0x00_FF_FF_FF);
	}

	private static int mix(int color1, int color2, float amount) {
		// Linear blend per channel; amount 0 gives color1, 1 gives color2.
		int red = Math.round(Mth.lerp(amount, (color1 >> 16) & 255, (color2 >> 16) & 255));
		int green = Math.round(Mth.lerp(amount, (color1 >> 8) & 255, (color2 >> 8) & 255));
		int blue = Math.round(Mth.lerp(amount, color1 & 255, color2 & 255));
		return red << 16 | green << 8 | blue;
	}
}
