/*
 * Shows a radial menu of stored entries from ClientTransfiguredHumans. Left-clicking an occupied
 * sector sends its slot and closes the screen unless that entry is already being recalled. The
 * layout is fixed at construction: the geto flag gives 10 sectors over 20 slots split into pages,
 * otherwise there are 5 sectors and 5 slots on one page. Sector indices are page-local and map to
 * slots through page, so hit, the per-frame rows array and the click handler all depend on the
 * current page. Red-key closing, span caching, hover easing and hit testing follow the same scheme
 * as the shikigami ring, with an inner gap of 32 px.
 */
package com.valmetra.client;

import com.valmetra.client.guide.PixelIcons;
import com.valmetra.network.TransfiguredStatusPayload;
import com.valmetra.progression.Technique;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;

/** Radial ring for sending out or recalling stored transfigured humans or cursed spirits, paged for Geto. */
public final class TransfiguredScreen extends AnimatedModScreen {
    /**
     * selected is a sector on the current page or -1; cachedRadius is 0 until the first build;
     * page counts from 0.
     */
    private int selected = -1, cachedRadius, page;
    /**
     * Sized for the largest layout of 10 sectors; only the first sectors entries are used.
     */
    private final float[] hover = new float[10];
    private long last;
    private final List<int[]> spans = new ArrayList<>();
    /**
     * Read once, so sectors and capacity stay fixed while the screen is open.
     */
    private final boolean geto = ClientProgression.geto();
    private final int sectors = geto ? 10 : 5;
    private final int capacity = geto ? 20 : 5;
    /**
     * Whole values print without decimals and others with one, so 3.0 gives 3 and 2.5 gives 2.5.
     */
    private static String formatUpkeep(float value) {
        return value == Math.rint(value) ? Integer.toString((int) value) : String.format(Locale.ROOT, "%.1f", value);
    }
    private boolean toggleReady;
    public TransfiguredScreen() { super(Component.translatable((ClientProgression.geto() ? Technique.CURSED_SPIRIT_MANIPULATION : Technique.TRANSFIGURED_HUMANS).key())); }
    /**
     * Ceiling of capacity / sectors, giving 2 pages for 20 slots in 10 sectors and 1 page for 5 in
     * 5.
     */
    private int pages() { return (capacity + sectors - 1) / sectors; }
    /**
     * The arrow boxes are 17 by 15 px, centred 20 px either side of the centre at cy + 11, over
     * the glyphs drawn from cy + 7; they exist only in the paged layout.
     */
    private boolean pageArrow(double x, double y, int side) { return geto && Math.abs(y - (cy() + 11)) <= 7 && Math.abs(x - (width / 2 + side * 20)) <= 8; }
    /**
     * The page is clamped, so stepping past either end keeps it; selection and hover are reset
     * because the same sectors now point at other slots.
     */
    private void advance(int direction) { page = Math.clamp(page + direction, 0, pages() - 1); selected = -1; Arrays.fill(hover, 0f); }
    /**
     * For example, sector 3 on page 1 with 10 sectors is slot 13.
     */
    private int slot(int sector) { return page * sectors + sector; }
    private TransfiguredStatusPayload.Entry entry(int sector) { return ClientTransfiguredHumans.entry(slot(sector)); }
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Scrolling up goes back a page and scrolling down goes forward; the single-page layout
        // ignores it.
        if (geto && vertical != 0) { advance(vertical > 0 ? -1 : 1); return true; }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }
    @Override public void added() {
        super.added();
        InputConstants.Key key = ModKeyBindings.RED_KEY.getKey();
        // A keyboard key already held when the screen appears cannot close it until it has been
        // released once.
        this.toggleReady = key.getType() != InputConstants.Type.KEYSYM
            || !InputConstants.isKeyDown(minecraft.getWindow(), key.getValue());
    }
    @Override public boolean keyReleased(KeyEvent event) { if (ModKeyBindings.RED_KEY.matches(event)) { toggleReady = true; return true; } return super.keyReleased(event); }
    @Override public boolean keyPressed(KeyEvent event) {
        if (ModKeyBindings.RED_KEY.matches(event)) { if (toggleReady) onClose(); return true; }
        return super.keyPressed(event);
    }
    @Override public void onClose() {
        ModKeyBindings.RED_KEY.setDown(false);
        // Drains queued clicks so the closing press is not picked up again after the screen is
        // gone.
        while (ModKeyBindings.RED_KEY.consumeClick()) { }
        super.onClose();
    }
    @Override public boolean isPauseScreen() { return false; }
    private int cy() { return this.height / 2 - 23; }
    /**
     * Clamps (height - 110) / 2 to 56..96; height 240 gives 65.
     */
    private int radius() { return Math.min(96, Math.max(56, (this.height - 110) / 2)); }
    private int hit(double x, double y) {
        double dx = x - this.width / 2.0, dy = y - cy(), d = Math.hypot(dx, dy);
        if (d < 30 || d > radius() + 4) return -1;
        // Quarter turn plus half a sector puts sector 0 centred at the top, and floorMod folds
        // negative angles into 0..sectors-1.
        return Math.floorMod((int) Math.floor((Math.atan2(dy, dx) + Math.PI / 2 + Math.PI / sectors) / (Math.PI * 2 / sectors)), sectors);
    }
    private void cacheRing(int r) {
        // Rebuilds the {startX, y, endX, code} spans only when the radius changes; code is a
        // sector index, or that index plus sectors for the outer rim.
        if (cachedRadius == r) return; cachedRadius = r; spans.clear();
        for (int y = -r; y <= r; y++) { int start = -r, previous = -1; for (int x = -r; x <= r + 1; x++) {
            double d = Math.hypot(x + .5, y + .5); int code = -1;
            // Leaves a 32 px hole and 3-degree gaps between sectors; the outermost 1.2 px become
            // rim codes.
            if (x <= r && d >= 32 && d <= r) { double a = Math.atan2(y + .5, x + .5) + Math.PI / 2; a = (a + Math.PI * 2) % (Math.PI * 2); int k = (int) Math.floor((a + Math.PI / sectors) / (Math.PI * 2 / sectors)) % sectors; double center = k * Math.PI * 2 / sectors, diff = Math.abs(Math.atan2(Math.sin(a - center), Math.cos(a - center))); if (diff < Math.PI / sectors - Math.toRadians(3)) code = k + (d > r - 1.2 ? sectors : 0); }
            // x reaches r + 1, so the last run of each row is flushed.
            if (code != previous) { if (previous >= 0) spans.add(new int[]{start,y,x,previous}); start = x; previous = code; } } }
    }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean b) {
        if (event.button() > 1 && ModKeyBindings.RED_KEY.matchesMouse(event)) { onClose(); return true; }
        if (event.button() == 1) { onClose(); return true; }
        if (event.button() == 0 && pageArrow(event.x(), event.y(), -1)) { advance(-1); return true; }
        if (event.button() == 0 && pageArrow(event.x(), event.y(), 1)) { advance(1); return true; }
        // Left click selects the sector; only an occupied slot is sent, with a click sound and
        // closing, so an empty slot just shows its details.
        int hit = hit(event.x(), event.y());
        // phase 2 means the entry is already being recalled
        if (event.button() == 0 && hit >= 0) { selected = hit; TransfiguredStatusPayload.Entry row = entry(hit); if (row != null && row.phase() != 2) { ClientTransfiguredHumans.send(slot(hit)); minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1)); onClose(); } return true; }
        return super.mouseClicked(event, b);
    }
    /**
     * Closes when neither technique is held, or when there is no player or the player is dead.
     */
    @Override public void tick() { if ((!ClientProgression.mahito() && !ClientProgression.geto()) || minecraft.player == null || !minecraft.player.isAlive()) onClose(); }
    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { MonochromeUi.backdrop(graphics, width, height); }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Step capped at 50 ms, with 16 ms on the first frame, feeding the hover easing.
        long now = Util.getMillis(); float dt = last == 0 ? .016f : Math.min(.05f, (now - last) / 1000f); last = now;
        int hovered = hit(mouseX, mouseY); if (hovered >= 0) selected = hovered;
        int cx = width / 2, cy = cy(), r = radius();
        graphics.centeredText(font, title, cx, Math.max(8, cy - r - 23), MonochromeUi.color(0xFFF6F6F6));
        cacheRing(r); for (int i = 0; i < sectors; i++) hover[i] += ((hovered == i ? 1 : 0) - hover[i]) * (1 - (float) Math.exp(-dt * 16));
        // Looks up the visible page's entries once per frame and shares them between the fill and
        // icon passes.
        TransfiguredStatusPayload.Entry[] rows = new TransfiguredStatusPayload.Entry[sectors]; for (int i = 0; i < sectors; i++) rows[i] = entry(i);
        // The rim is highlighted for a phase above 0; fills use base 21 when empty and 34 when
        // occupied, plus up to 30 on hover, with alpha fixed at 230.
        for (int[] span : spans) { int i = span[3] % sectors; TransfiguredStatusPayload.Entry row = rows[i]; int color; if (span[3] >= sectors) color = row != null && row.phase() > 0 ? 0xD3DBBDD9 : 0x75D7DFE5; else { int g = (int) (hover[i] * 30), base = row == null ? 21 : 34; color = (230 << 24) | ((base + g) << 16) | ((base + 3 + g) << 8) | (base + 7 + g); } graphics.fill(cx + span[0], cy + span[1], cx + span[2], cy + span[1] + 1, MonochromeUi.color(color)); }
        // Icons go clockwise from the top at 66% of the radius, capped at 22 px with 10 sectors
        // and 32 with 5; empty slots are drawn faded.
        for (int i = 0; i < sectors; i++) { TransfiguredStatusPayload.Entry row = rows[i]; double a = -Math.PI / 2 + Math.PI * 2 * i / sectors; int x = cx + (int) (Math.cos(a) * (r * .66)), y = cy + (int) (Math.sin(a) * (r * .66)); int icon = Math.min(sectors == 10 ? 22 : 32, r / 3); PixelIcons.draw(graphics, geto ? 93 : 83, x - icon / 2, y - icon / 2, icon, row == null ? 0x44777777 : 0xFFFFFFFF);
            // Shows upkeep or a dash under each icon; names appear only in the 5-sector layout,
            // trimmed to max(46, r - 12) px, and a small bar above the icon marks a phase above 0.
            graphics.centeredText(font, row == null ? Component.literal("—") : Component.translatable("screen.valmetra.transfigured.upkeep", formatUpkeep(row.upkeep())), x, y + icon / 2 + 2, MonochromeUi.color(0xFFD3CBD9)); if (row != null && sectors == 5) graphics.centeredText(font, font.plainSubstrByWidth(row.name(), Math.max(46, r - 12)), x, y + icon / 2 + 13, MonochromeUi.color(0xFFAFA8B5)); if (row != null && row.phase() > 0) graphics.fill(x - 3, y - icon / 2 - 5, x + 3, y - icon / 2 - 3, MonochromeUi.color(0xFFE4BDE8)); }
        // In the paged layout the count sits 10 px above centre, leaving room for the page row.
        graphics.centeredText(font, ClientTransfiguredHumans.count() + " / " + capacity, cx, cy - (geto ? 10 : 4), MonochromeUi.color(0xFFF6F6F6));
        if (geto) {
            // The page is shown counting from 1.
            graphics.centeredText(font, (page + 1) + "/" + pages(), cx, cy + 7, MonochromeUi.color(0xFFAFAFAF));
            // Each arrow is dimmed when there is no page in its direction.
            graphics.centeredText(font, "‹", cx - 20, cy + 7, MonochromeUi.color(page > 0 ? 0xFFF6F6F6 : 0xFF898989));
            graphics.centeredText(font, "›", cx + 20, cy + 7, MonochromeUi.color(page + 1 < pages() ? 0xFFF6F6F6 : 0xFF898989));
        }
        // Health and maximum are halved for display, so 20 shows as 10.0; the last line reads
        // phase 2 as recalling, 1 as recall and anything else as summon.
        if (selected >= 0) { TransfiguredStatusPayload.Entry row = entry(selected); int y = cy + r + 8; graphics.centeredText(font, row == null ? Component.translatable("screen.valmetra.transfigured.empty") : Component.literal(row.name()), cx, y, MonochromeUi.color(0xFFF6F6F6)); if (row != null) { graphics.centeredText(font, Component.translatable("screen.valmetra.transfigured.stats", String.format(Locale.ROOT, "%.1f / %.1f", row.health() / 2f, row.maximum() / 2f), formatUpkeep(row.upkeep())), cx, y + 13, MonochromeUi.color(0xFFAFAFAF)); graphics.centeredText(font, Component.translatable(row.phase() == 2 ? "screen.valmetra.shadows.recalling" : row.phase() == 1 ? "screen.valmetra.shadows.recall" : "screen.valmetra.shadows.summon"), cx, y + 26, MonochromeUi.color(0xFFAFAFAF)); } }
        // The hint names both the blue and red key bindings.
        graphics.centeredText(font, Component.translatable("screen.valmetra.transfigured.hint", ModKeyBindings.BLUE_KEY.getTranslatedKeyMessage(), ModKeyBindings.RED_KEY.getTranslatedKeyMessage()), cx, height - 12, MonochromeUi.color(0xFF898989));
        super.extractRenderState(graphics, mouseX, mouseY, partial);
    }
}
