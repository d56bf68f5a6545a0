/*
 * Draws a ring of ten sectors around the screen centre holding one page of the client's
 * copied-technique entries, and turns clicks on it into select or delete library actions or page
 * changes. Ring pixels are turned into horizontal runs once per radius by cacheRing, and drawing
 * and hit-testing use the same sector test, so what is drawn is what is clickable. The page, hover
 * fades and armed delete key are screen state that tick and movePage keep matched to the shared
 * entry list. The cast binding also closes the screen, gated by closeReady.
 */
package com.valmetra.client;

import com.valmetra.client.guide.PixelIcons;
import com.valmetra.network.YutaLibraryActionPayload;
import com.valmetra.progression.Technique;
import com.valmetra.yuta.CopyEntry;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Paged radial library of copied techniques: left-click selects an entry, right-click twice deletes it. */
public final class YutaLibraryScreen extends AnimatedModScreen {
    private static final int SLOTS = 10;
    private static final int INNER = 28;
    /**
     * Each sector covers 36 degrees, and GAP trims 2.5 degrees off both edges, leaving an undrawn,
     * unclickable seam between neighbours.
     */
    private static final double STEP = Math.PI * 2 / SLOTS;
    private static final double GAP = Math.toRadians(2.5);
    /**
     * One run of ring pixels relative to the centre, from x inclusive to end exclusive on row y;
     * rim marks the outer band drawn as an outline.
     */
    private record Span(int x, int y, int end, int slot, boolean rim) {}
    private final List<Span> spans = new ArrayList<>();
    /**
     * hover holds a per-slot fade in 0..1. cachedRadius starts at 0, so the first draw builds the
     * spans.
     */
    private final float[] hover = new float[SLOTS]; private int cachedRadius; private int page; private boolean closeReady;
    /**
     * An empty string means no delete is armed; otherwise it holds the key that a second
     * right-click deletes.
     */
    private String pendingDelete = "";

    public YutaLibraryScreen() {
        super(Component.translatable("screen.valmetra.yuta_library"));
    }

    @Override
    public void added() {
        super.added();
        InputConstants.Key key = ClientYuta.CAST.getKey();
        // A keyboard binding still held from opening the screen must be released before it can
        // close it; other binding types can close it at once.
        closeReady = key.getType() != InputConstants.Type.KEYSYM
                || !InputConstants.isKeyDown(minecraft.getWindow(), key.getValue());
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        if (minecraft.player == null || !minecraft.player.isAlive()
                || !ClientProgression.yuta()) {
            onClose();
            return;
        }
        // Pulls page back into range when entries shrink, e.g. page index 1 with 11 entries
        // becomes 0 once only 10 remain.
        page = Math.min(page, pageCount() - 1);
        // Disarms a delete whose entry has vanished, so a later right-click cannot confirm a stale
        // key.
        if (!ClientYuta.entries().contains(pendingDelete)) {
            pendingDelete = "";
        }
    }

    @Override
    public boolean keyReleased(KeyEvent input) {
        if (ClientYuta.CAST.matches(input)) {
            closeReady = true;
            return true;
        }
        return super.keyReleased(input);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        if (ClientYuta.CAST.matches(input)) {
            if (closeReady) onClose();
            return true;
        }
        return super.keyPressed(input);
    }

    @Override
    public void onClose() {
        ClientYuta.CAST.setDown(false);
        // Clears the held state and drains every queued press, so none of them is handled after
        // the screen closes.
        while (ClientYuta.CAST.consumeClick()) {}
        super.onClose();
    }

    private int cx() { return width / 2; }
    private int cy() { return height / 2 - 15; }
    private int radius() {
        // Caps the radius at 108, keeps an 18-pixel side margin and leaves about 112 pixels
        // vertically for text; e.g. 400x300 gives min(108, 182, max(42, 94)) = 94.
        return Math.min(108, Math.min(width / 2 - 18, Math.max(INNER + 14, (height - 112) / 2)));
    }
    /**
     * Ceiling division with at least one page: 23 entries give (23 + 9) / 10 = 3, and none give 1.
     */
    private int pageCount() { return Math.max(1, (ClientYuta.entries().size() + SLOTS - 1) / SLOTS); }
    private String entry(int slot) {
        int index = page * SLOTS + slot; var list = ClientYuta.entries();
        // Returns the empty string for a miss (slot -1) or a slot past the list end, and callers
        // treat that as an empty slot.
        return slot >= 0 && index < list.size() ? list.get(index) : "";
    }
    private static int sector(double dx, double dy) {
        // A quarter-turn shift puts slot 0 straight up, because screen y grows downward, with
        // slots running clockwise. For 40 degrees clockwise of up, index = round(40 / 36) = 1, and
        // the 4-degree offset is within 18 - 2.5, so slot 1. At 17 degrees the offset is past
        // 15.5, which gives -1. floorMod wraps the negative indexes that angles left of up
        // produce.
        double angle = Math.atan2(dy, dx) + Math.PI / 2.0; int index = (int) Math.round(angle / STEP);
        return Math.abs(angle - index * STEP) <= STEP / 2.0 - GAP
                ? Math.floorMod(index, SLOTS) : -1;
    }
    private int hit(double mx, double my) {
        double dx = mx - cx(), dy = my - cy(), distance = Math.hypot(dx, dy);
        return distance < INNER || distance > radius() ? -1 : sector(dx, dy);
    }
    private void cacheRing(int r) {
        // Spans hold slot numbers, not entries, so page changes reuse them and only a new radius
        // rebuilds them.
        if (cachedRadius == r) return;
        cachedRadius = r;
        spans.clear();
        for (int y = -r; y <= r; y++) {
            int start = -r, previous = -1;
            // Samples pixel centres; one extra column past r lies outside the ring, which closes
            // the last run on every row.
            for (int x = -r; x <= r + 1; x++) {
                double distance = Math.hypot(x + 0.5, y + 0.5);
                int slot = distance < INNER || distance > r ? -1 : sector(x + 0.5, y + 0.5);
                // Pixels within 1.5 of the outer edge get slot + SLOTS so they form separate rim
                // runs; % SLOTS below recovers the slot.
                if (slot >= 0 && distance >= r - 1.5) slot += SLOTS;
                if (slot != previous) {
                    // Runs of -1 (hole, gap or outside) are never stored.
                    if (previous >= 0) spans.add(new Span(start, y, x, previous % SLOTS, previous >= SLOTS));
                    start = x; previous = slot;
                }
            }
        }
    }
    private void movePage(int direction) {
        page = Math.clamp(page + direction, 0, pageCount() - 1);
        pendingDelete = "";
        // Resets the fades so highlights do not carry over to the new page's entries.
        Arrays.fill(hover, 0F);
    }
    private boolean overPage(double mx, double my, int direction) {
        // Arrow hit boxes are 16 by 14 pixels, centred 20 pixels either side of the centre, around
        // the arrow glyphs.
        return Math.abs(my - (cy() + 12)) <= 7.0 && Math.abs(mx - (cx() + direction * 20)) <= 8.0;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent input, boolean doubleClick) {
        if (input.button() == 0 && pageCount() > 1) {
            for (int direction : new int[] {-1, 1}) {
                if (overPage(input.x(), input.y(), direction)) { movePage(direction); return true; }
            }
        }
        // A cast binding on a mouse button other than left or right closes the screen; left and
        // right stay free for select and delete.
        if (input.button() > 1 && ClientYuta.CAST.matchesMouse(input)) { onClose(); return true; }
        String key = entry(hit(input.x(), input.y()));
        if (key.isEmpty()) return super.mouseClicked(input, doubleClick);
        if (input.button() == 0) { pendingDelete = ""; ClientYuta.libraryAction(YutaLibraryActionPayload.SELECT, key); return true; }
        if (input.button() == 1) {
            // The first right-click arms deletion; a second on the same entry sends the delete,
            // while one on another entry re-arms for that entry.
            if (key.equals(pendingDelete)) { ClientYuta.libraryAction(YutaLibraryActionPayload.DELETE, key); pendingDelete = ""; }
            else pendingDelete = key;
            return true;
        }
        return super.mouseClicked(input, doubleClick);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        MonochromeUi.backdrop(graphics, width, height);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int cx = cx(), cy = cy(), r = radius(), hovered = hit(mouseX, mouseY);
        String current = ClientYuta.selected(); cacheRing(r);
        String[] visible = new String[SLOTS];
        for (int i = 0; i < SLOTS; i++) {
            // Eases each fade 20 percent of the way toward 1 for the hovered slot and toward 0
            // otherwise, once per drawn frame.
            visible[i] = entry(i); hover[i] += ((hovered == i ? 1 : 0) - hover[i]) * 0.20F;
        }
        graphics.centeredText(font, title, cx, Math.max(8, cy - r - 22), MonochromeUi.color(0xFFF6F6F6));
        for (Span span : spans) {
            int slot = span.slot;
            String key = visible[slot];
            // Grey level is 20 for an empty slot, 50 for the current selection and 32 otherwise,
            // plus up to 27 on hover; a fully hovered ordinary entry gives 59, filling rgb (59,
            // 62, 67).
            int base = (key.isEmpty() ? 20 : key.equals(current) ? 50 : 32) + (int) (hover[slot] * 27F);
            // Rims get an accent for the selected entry and a translucent light tone otherwise;
            // the isEmpty check stops an empty slot matching an empty selection.
            int color = span.rim ? key.equals(current) && !key.isEmpty()
                    ? 0xF4D9C1F4 : 0x73D7DFE5
                    : 0xE6000000 | base << 16 | (base + 3) << 8 | (base + 8);
            graphics.fill(cx + span.x, cy + span.y, cx + span.end,
                    cy + span.y + 1, MonochromeUi.color(color));
        }
        for (int i = 0; i < SLOTS; i++) {
            String key = visible[i];
            double angle = -Math.PI / 2 + i * STEP, distance = (INNER + r) * 0.5;
            int px = cx + (int) (Math.cos(angle) * distance), py = cy + (int) (Math.sin(angle) * distance);
            if (key.isEmpty()) {
                graphics.centeredText(font, "·", px, py - 4, 0xFFA1A1A9);
            } else {
                Technique technique = CopyEntry.technique(key);
                // Icon size is at most 24 and shrinks with the ring width, e.g. r 42 gives 10.
                int size = Math.min(24, r - INNER - 4);
                PixelIcons.draw(graphics, PixelIcons.icon(technique == null
                        ? Technique.CURSED_SPIRIT_MANIPULATION : technique), px - size / 2, py - size / 2, size);
            }
        }
        // Shows the entry count across all pages against a fixed 30.
        graphics.centeredText(font, ClientYuta.entries().size() + " / 30",
                cx, cy - 9, MonochromeUi.color(0xFFF6F6F6));
        if (pageCount() > 1) {
            graphics.centeredText(font, Integer.toString(page + 1), cx, cy + 8, MonochromeUi.color(0xFFAFAFAF));
            graphics.centeredText(font, "‹", cx - 20, cy + 8, MonochromeUi.color(page > 0 ? 0xFFF6F6F6 : 0xFF898989));
            graphics.centeredText(font, "›", cx + 20, cy + 8, MonochromeUi.color(page + 1 < pageCount() ? 0xFFF6F6F6 : 0xFF898989));
        }
        String hoverKey = entry(hovered);
        // Names the hovered entry, or the current selection when nothing is hovered.
        Component name = hoverKey.isEmpty() ? CopyEntry.name(current) : CopyEntry.name(hoverKey);
        graphics.centeredText(font, name, cx, cy + r + 10, MonochromeUi.color(0xFFF6F6F6));
        Component hint = ClientYuta.entries().isEmpty()
                ? Component.translatable("screen.valmetra.yuta_library.empty")
                : pendingDelete.isEmpty()
                ? Component.translatable("screen.valmetra.yuta_library.hint")
                : Component.translatable("screen.valmetra.yuta_library.confirm",
                        CopyEntry.name(pendingDelete));
        graphics.centeredText(font, hint, cx, cy + r + 25, MonochromeUi.color(0xFFAFAFAF));
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
