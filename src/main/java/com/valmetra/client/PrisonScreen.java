/*
 * Lets the player pick one target from a server-supplied list for the Prison Realm and sends the
 * choice back. The constructor parses the payload's JSON into candidates once; init lays out one
 * page of candidate buttons plus paging and confirm buttons, and every click that changes the page
 * or the selection calls rebuildWidgets so init runs again with the new state. Rendering draws the
 * panel and headings first, then lets the superclass draw the widgets on top.
 */
package com.valmetra.client;

import com.valmetra.network.PrisonActionPayload;
import com.valmetra.network.PrisonMenuPayload;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Target choice for the Prison Realm. */
public final class PrisonScreen extends AnimatedModScreen {
	/**
	 * One selectable entry: id is parsed as a player UUID for the head lookup and is what gets
	 * sent on confirm; name is only shown.
	 */
	private record Candidate(String id, String name) {}

	private final List<Candidate> candidates = new ArrayList<>();
	/**
	 * Chooses both the title key and the subtitle between the release and choose variants.
	 */
	private final boolean back;
	private int x;
	private int y;
	private int w;
	private int h;
	/**
	 * Zero-based page index; init uses it to pick which slice of candidates gets buttons.
	 */
	private int page;
	private Candidate selected;

	public PrisonScreen(PrisonMenuPayload payload) {
		super(Component.translatable("item.valmetra." + (payload.back() ? "prison_realm_back" : "prison_realm")));
		back = payload.back();
		// Rows are read in order until one is malformed; a parse or shape error stops there and
		// keeps the rows already added, so bad input yields a shorter or empty list rather than a
		// crash.
		try {
			JsonArray rows = JsonParser.parseString(payload.candidates()).getAsJsonArray();
			for (JsonElement row : rows) {
				JsonObject object = row.getAsJsonObject();
				candidates.add(new Candidate(object.get("id").getAsString(), object.get("name").getAsString()));
			}
		} catch (RuntimeException ignored) {
		}
	}

	@Override
	protected void init() {
		// The panel is at most 350x278 and shrinks to leave 14 and 13 pixel margins on small
		// screens; it is then centred.
		w = Math.min(350, width - 28);
		h = Math.min(278, height - 26);
		x = (width - w) / 2;
		y = (height - h) / 2;
		// Rows per page come from the height left after the header and footer, at least one: with
		// h = 278, (278 - 105) / 31 = 5 rows.
		int rows = Math.max(1, (h - 105) / 31);
		for (int i = 0; i < rows && page * rows + i < candidates.size(); i++) {
			Candidate candidate = candidates.get(page * rows + i);
			int row = i;
			addRenderableWidget(new MonochromeUi.UiButton(x + 16, y + 52 + i * 31, w - 32, 27,
					Component.literal(candidate.name()), button -> {
				selected = candidate;
				// Rebuilding reruns init so the highlight and the confirm button's active state
				// follow the new selection.
				rebuildWidgets();
			}) {
				@Override
				protected void drawContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
					MonochromeUi.button(graphics, this, selected != null && selected.id.equals(candidate.id), false);
					drawHead(graphics, candidate, PrisonScreen.this.x + 21, PrisonScreen.this.y + 55 + row * 31);
					graphics.text(PrisonScreen.this.font,
							MonochromeUi.fit(PrisonScreen.this.font, candidate.name, PrisonScreen.this.w - 83),
							PrisonScreen.this.x + 51, PrisonScreen.this.y + 62 + row * 31,
							MonochromeUi.color(MonochromeUi.buttonText(this, selected != null
							&& selected.id.equals(candidate.id), false)), false);
				}
			});
		}
		MonochromeUi.UiButton previous = addRenderableWidget(new MonochromeUi.UiButton(x + 16, y + h - 40, 24, 22,
				Component.literal("‹"), button -> {
			page = Math.max(0, page - 1);
			rebuildWidgets();
		}));
		previous.active = page > 0;
		MonochromeUi.UiButton next = addRenderableWidget(new MonochromeUi.UiButton(x + w - 40, y + h - 40, 24, 22,
				Component.literal("›"), button -> {
			page++;
			rebuildWidgets();
		}));
		// Next is enabled only if candidates remain past this page: 12 candidates with 5 rows
		// enable it on pages 0 and 1 but not on page 2.
		next.active = (page + 1) * rows < candidates.size();
		MonochromeUi.UiButton confirm = addRenderableWidget(new MonochromeUi.UiButton(x + 49, y + h - 40, w - 98, 22,
				Component.translatable("screen.valmetra.prison.confirm"), button -> {
			if (selected != null) {
				ClientPacketDistributor.sendToServer(new PrisonActionPayload(1, selected.id()));
				// The screen closes only after a send; with nothing selected the click does
				// nothing, matching the disabled button.
				onClose();
			}
		}, true));
		confirm.active = selected != null;
	}

	private void drawHead(GuiGraphicsExtractor graphics, Candidate candidate, int headX, int headY) {
		// Uses the connection's player list, so only players currently known to the client get a
		// skin face.
		PlayerInfo info = minecraft.getConnection().getPlayerInfo(UUID.fromString(candidate.id));
		if (info != null) {
			PlayerFaceExtractor.extractRenderState(graphics, info.getSkin().body().texturePath(), headX, headY, 20,
					true, false, -1);
			return;
		}
		// Fallback when the player is not in the tab list: the name's initial.
		graphics.fill(headX, headY, headX + 20, headY + 20, 0xFF3B3539);
		graphics.centeredText(font, candidate.name.isEmpty() ? "?" : candidate.name.substring(0, 1),
				headX + 10, headY + 6, 0xFFF8EEEE);
	}

	@Override
	public boolean isPauseScreen() {
		// Keeps the game running behind the screen instead of pausing it.
		return false;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		MonochromeUi.backdrop(graphics, width, height);
		beginContent(graphics);
		MonochromeUi.panel(graphics, x, y, w, h);
		graphics.text(font, title, x + 16, y + 14, MonochromeUi.color(0xFFF6F6F6), false);
		graphics.text(font, Component.translatable(back ? "screen.valmetra.prison.release_target"
				: "screen.valmetra.prison.choose_target"), x + 16, y + 31,
				MonochromeUi.color(0xFFAFAFAF), false);
		// With no candidates only this message is shown, and next and confirm stay disabled.
		if (candidates.isEmpty()) {
			graphics.centeredText(font, Component.translatable("screen.valmetra.prison.empty"),
					x + w / 2, y + 72, MonochromeUi.color(0xFFAFAFAF));
		}
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
	}
}
