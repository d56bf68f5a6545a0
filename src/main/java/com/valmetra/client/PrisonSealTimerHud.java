/*
 * Shows a small countdown box for Prison Realm seals from timers the server pushes per vessel.
 * Each payload replaces that vessel's timer, measured in the client level's game time; a timer
 * counts only while it belongs to the current level, has not expired and was refreshed within the
 * last 20 ticks. The tick handler prunes timers that fail these checks, next picks the one to
 * show, and render draws it above the HUD stack, offset by the heights reserved by the Mahoraga
 * and Sukuna HUDs.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.network.PrisonSealTimerPayload;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/** Local countdown HUD for Prison Realm seals. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class PrisonSealTimerHud {
	private static final int ACTION_BAR_GAP = 44;

	/**
	 * lastUpdate is the game time the payload arrived; level ties the timer to the world it was
	 * received in, so a dimension change invalidates it.
	 */
	private record Timer(ClientLevel level, long deadline, long lastUpdate, boolean inRange) {}

	private static final Map<Integer, Timer> TIMERS = new HashMap<>();

	public static void handle(PrisonSealTimerPayload payload) {
		ClientLevel level = Minecraft.getInstance().level;
		// A non-positive tick count cancels that vessel's timer, as does receiving it with no
		// loaded level.
		if (level == null || payload.ticks() <= 0) {
			TIMERS.remove(payload.vesselId());
			return;
		}
		long now = level.getGameTime();
		TIMERS.put(payload.vesselId(), new Timer(level, now + payload.ticks(), now, payload.inRange()));
	}

	private static boolean current(Timer timer, ClientLevel level, long now) {
		// A timer not refreshed for 20 ticks is dropped even if its deadline is far off, so the
		// server has to resend it at least that often to keep it visible.
		return timer.level() == level && now < timer.deadline() && now - timer.lastUpdate() < 20L;
	}

	/** In-range timers first, then the earliest deadline. */
	private static Timer next() {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			return null;
		}
		long now = level.getGameTime();
		Timer selected = null;
		for (Timer timer : TIMERS.values()) {
			if (!current(timer, level, now)) {
				continue;
			}
			if (selected == null || (timer.inRange() && !selected.inRange())
					|| (timer.inRange() == selected.inRange() && timer.deadline() < selected.deadline())) {
				selected = timer;
			}
		}
		return selected;
	}

	public static int reservedHeight() {
		// Reports 18 plus the 44-pixel gap, 62 pixels, while a timer would be drawn, and 0
		// otherwise.
		return next() != null ? 18 + ACTION_BAR_GAP : 0;
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			TIMERS.clear();
			return;
		}
		long now = level.getGameTime();
		TIMERS.values().removeIf(timer -> !current(timer, level, now));
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		TIMERS.clear();
	}

	@SubscribeEvent
	public static void register(RegisterGuiLayersEvent event) {
		event.registerAboveAll(ValmeTra.id("prison_seal_timer"), PrisonSealTimerHud::render);
	}

	private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		var minecraft = Minecraft.getInstance();
		Timer timer = next();
		if (minecraft.player == null || minecraft.gui.hud.isHidden() || timer == null) {
			return;
		}
		// Subtracting the partial tick makes the count fall smoothly between ticks; the clamp
		// stops it going negative past the deadline.
		float ticks = Math.max(0.0F, timer.deadline() - minecraft.level.getGameTime()
				- delta.getGameTimeDeltaPartialTick(false));
		// Remaining time in seconds, rounded up to the next tenth.
		String value = String.format(Locale.ROOT, "%.1f", Math.ceil(ticks / 2.0D) / 10.0D);
		if (minecraft.options.languageCode.startsWith("ru")) {
			value = value.replace('.', ',');
		}
		MutableComponent text = Component.translatable(timer.inRange()
				? "hud.valmetra.prison.seal_timer"
				: "hud.valmetra.prison.outside", value);
		int width = 152;
		int height = 16;
		int left = graphics.guiWidth() - width - 8;
		// Stacks above the action bar and any space the Mahoraga and Sukuna HUDs reserve, so the
		// boxes do not overlap.
		int top = graphics.guiHeight() - 74 - ACTION_BAR_GAP - MahoragaAdaptationHud.reservedHeight()
				- SukunaFormHud.reservedHeight();
		graphics.fill(left, top, left + width, top + height, 0xCF171717);
		graphics.fill(left, top + 2, left + 1, top + height - 2, 0xFFDEDEDE);
		drawCube(graphics, left + 5, top + 3);
		int available = width - 24;
		int textWidth = minecraft.font.width(text);
		// Text wider than the 128 pixels left beside the icon is shrunk to fit, never enlarged: a
		// 160-pixel line is drawn at 0.8; the max guards against an empty text width of zero.
		float scale = Math.min(1.0F, (float) available / Math.max(1, textWidth));
		graphics.pose().pushMatrix();
		graphics.pose().translate(left + 20, top + 4);
		graphics.pose().scale(scale, scale);
		graphics.text(minecraft.font, text, 0, 0, 0xFFF6F6F6, true);
		graphics.pose().popMatrix();
	}

	/**
	 * Draws a 10x10 icon: a light frame, a dark interior, a light cross and square, and a dark
	 * centre.
	 */
	private static void drawCube(GuiGraphicsExtractor graphics, int left, int top) {
		graphics.fill(left, top, left + 10, top + 10, 0xFFDEDEDE);
		graphics.fill(left + 1, top + 1, left + 9, top + 9, 0xFF151515);
		graphics.fill(left + 2, top + 4, left + 8, top + 6, 0xFFF6F6F6);
		graphics.fill(left + 3, top + 3, left + 7, top + 7, 0xFFF6F6F6);
		graphics.fill(left + 4, top + 4, left + 6, top + 6, 0xFF151515);
	}

	private PrisonSealTimerHud() {}
}
