/*
 * Shows a radial menu with one sector per Shikigami value. Left-clicking a sector summons or
 * recalls that shikigami, and a centre button summons all at once when the garden flag is on.
 * Three pieces share the same geometry: hit maps the cursor to a sector index, cacheRing turns the
 * ring into per-row pixel spans keyed by that index, and the icon loop places sector 0 at the top
 * going clockwise. All three must keep that top-centred, clockwise layout in step. State is read
 * from ClientTenShadows and ClientProgression every frame, and enabled decides whether a click
 * sends a selection or only shows details. The red key binding closes the screen, gated by
 * toggleReady so that a press still held when the screen appears is ignored until it is released.
 */
package com.valmetra.client;

import com.valmetra.client.guide.PixelIcons;
import com.valmetra.megumi.Shikigami;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;

/** Radial ring for summoning and recalling shikigami. */
public final class TenShadowsScreen extends AnimatedModScreen {
    /**
     * Number of sectors; each Shikigami ordinal is its sector index.
     */
    private static final int COUNT = Shikigami.values().length;
    /**
     * Sector whose details are shown below the ring, or -1 before any has been hovered or clicked;
     * it keeps the last hovered sector after the cursor leaves the ring.
     */
    private int selected = -1;
    /**
     * Per-sector hover amount eased between 0 and 1, used to brighten that sector's fill.
     */
    private final float[] hover = new float[COUNT];
    /**
     * Time of the previous frame in ms; it is 0 until the first frame, which then assumes a 16 ms
     * step.
     */
    private long last;
    /**
     * Radius the spans were built for; it starts at 0, below radius()'s minimum of 62, so the
     * first frame always builds them.
     */
    private int cachedRadius;
    /**
     * Each entry is {startX, y, endX, code} relative to the ring centre, with endX exclusive; code
     * is a sector index, or that index plus COUNT for outer rim pixels.
     */
    private final List<int[]> spans = new ArrayList<>();
    private boolean toggleReady;
    public TenShadowsScreen() { super(Component.translatable("screen.valmetra.ten_shadows")); }
    @Override public void added() {
        super.added();
        InputConstants.Key key = ModKeyBindings.RED_KEY.getKey();
        // If the binding is a keyboard key that is already held when the screen appears, presses
        // are ignored until a release sets toggleReady; a mouse-bound key is ready at once.
        this.toggleReady = key.getType() != InputConstants.Type.KEYSYM
            || !InputConstants.isKeyDown(minecraft.getWindow(), key.getValue());
    }
    @Override public boolean keyReleased(KeyEvent event) { if (ModKeyBindings.RED_KEY.matches(event)) { toggleReady = true; return true; } return super.keyReleased(event); }
    @Override public boolean keyPressed(KeyEvent event) {
        // The binding's press is reported as handled even when not yet ready, so it never reaches
        // the superclass.
        if (ModKeyBindings.RED_KEY.matches(event)) { if (toggleReady) onClose(); return true; }
        return super.keyPressed(event);
    }
    @Override public void onClose() {
        // Clears the held state and drains queued clicks so the press that closed the screen is
        // not picked up again once the screen is gone.
        ModKeyBindings.RED_KEY.setDown(false);
        while (ModKeyBindings.RED_KEY.consumeClick()) { }
        super.onClose();
    }
    @Override public boolean isPauseScreen() { return false; }
    private int cy() { return this.height / 2 - 17; }
    /**
     * Clamps (height - 90) / 2 to 62..100; for example, height 240 gives 75 and height 180 gives
     * 62.
     */
    private int radius() { return Math.min(100, Math.max(62, (this.height - 90) / 2)); }
    private int hit(double x, double y) {
        double dx = x - this.width / 2.0;
        double dy = y - cy();
        double d = Math.hypot(dx, dy);
        // A cursor inside the 30 px hub or more than 4 px past the rim selects nothing.
        if (d < 30 || d > radius() + 4) return -1;
        // The quarter turn puts angle 0 at the top, and the half sector centres each sector on its
        // icon; a point straight above the centre gives half a sector width, which floors to 0.
        double a = Math.atan2(dy, dx) + Math.PI / 2 + Math.PI / COUNT;
        // floorMod folds the negative values from the upper-left quadrant back into 0..COUNT-1.
        return Math.floorMod((int) Math.floor(a / (Math.PI * 2 / COUNT)), COUNT);
    }
    private boolean enabled(Shikigami k) {
        // A shikigami mid-recall is never clickable; an active one is, so it can be recalled; any
        // other needs its technique, no cooldown and a free slot under the limit.
        return !ClientTenShadows.recalling(k) && (ClientTenShadows.active(k)
            || (ClientProgression.has(k.technique) && ClientTenShadows.cooldown(k) == 0 && ClientTenShadows.count() < ClientTenShadows.limit()));
    }
    private boolean summonAllHit(double x, double y) {
        // This matches the 58 by 22 px button drawn in extractRenderState, centred 7 px below the
        // ring centre, and exists only while garden is on.
        return ClientTenShadows.garden() && Math.abs(x - this.width / 2.0) < 29 && Math.abs(y - (cy() + 7)) < 11;
    }
    private void cacheRing(int r) {
        // Rebuilds only when the radius changes.
        if (cachedRadius == r) return;
        cachedRadius = r; spans.clear();
        for (int y = -r; y <= r; y++) {
            int start = -r, previous = -1;
            // Running x to r + 1 forces a final code of -1, so the last run in each row is
            // flushed.
            for (int x = -r; x <= r + 1; x++) {
                double d = Math.hypot(x + .5, y + .5);
                int code = -1;
                // Pixels within 34 px of the centre or beyond r stay blank; hit still accepts from
                // 30 px.
                if (x <= r && d >= 34 && d <= r) {
                    double a = Math.atan2(y + .5, x + .5) + Math.PI / 2;
                    a = (a + Math.PI * 2) % (Math.PI * 2);
                    int k = (int) Math.floor((a + Math.PI / COUNT) / (Math.PI * 2 / COUNT)) % COUNT;
                    double center = k * Math.PI * 2 / COUNT;
                    // Wrapping through atan2(sin, cos) gives the signed distance to the sector
                    // centre in -PI..PI, so sector 0, which straddles the top, is handled.
                    double diff = Math.abs(Math.atan2(Math.sin(a - center), Math.cos(a - center)));
                    // Pixels within 3 degrees of a sector border stay blank to leave gaps; the
                    // outermost 1.2 px get code k + COUNT and form the rim line.
                    if (diff < Math.PI / COUNT - Math.toRadians(3)) code = k + (d > r - 1.2 ? COUNT : 0);
                }
                // A code change closes the current run if it was a sector and starts a new one at
                // x.
                if (code != previous) { if (previous >= 0) spans.add(new int[]{start, y, x, previous}); start = x; previous = code; }
            }
        }
    }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean b) {
        if (event.button() > 1 && ModKeyBindings.RED_KEY.matchesMouse(event)) { onClose(); return true; }
        if (event.button() == 1) { onClose(); return true; }
        // Summon-all is tested before the sectors, though its box lies inside the 30 px hub where
        // hit returns -1 anyway.
        if (event.button() == 0 && summonAllHit(event.x(), event.y())) {
            ClientTenShadows.summonAll(); minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1)); onClose(); return true;
        }
        int hit = hit(event.x(), event.y());
        // A left click on a sector always selects it; it is sent and the screen closes only when
        // enabled, so a disabled sector leaves the screen open showing why.
        if (event.button() == 0 && hit >= 0) {
            Shikigami k = Shikigami.values()[hit];
            selected = hit;
            if (enabled(k)) {
                ClientTenShadows.select(k);
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1));
                onClose();
            }
            return true;
        }
        return super.mouseClicked(event, b);
    }
    /**
     * Closes when the technique is lost, or when there is no player or the player is dead.
     */
    @Override public void tick() { if (!ClientProgression.megumi() || minecraft.player == null || !minecraft.player.isAlive()) onClose(); }
    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { MonochromeUi.backdrop(graphics, width, height); }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        long now = Util.getMillis();
        // Step in seconds, capped at 50 ms so a stall cannot jump the easing.
        float dt = last == 0 ? .016f : Math.min(.05f, (now - last) / 1000.0f);
        last = now;
        int hovered = hit(mouseX, mouseY);
        if (hovered >= 0) selected = hovered;
        int cx = width / 2, cy = cy(), r = radius();
        appearance();
        graphics.centeredText(font, title, cx, Math.max(8, cy - r - 25), MonochromeUi.color(0xFFF6F6F6));
        cacheRing(r);
        // Exponential easing toward 1 for the hovered sector and 0 elsewhere; at 16 ms per frame
        // each step closes about 23% of the gap.
        for (int i = 0; i < COUNT; i++) hover[i] += ((hovered == i ? 1 : 0) - hover[i]) * (1 - (float) Math.exp(-dt * 16));
        for (int[] span : spans) {
            int i = span[3] % COUNT;
            Shikigami k = Shikigami.values()[i];
            int color;
            // Rim lines are brighter for active shikigami. Fills are grey, darker when disabled
            // (base 21 vs 34), and lightened by up to 30 and made more opaque (alpha 210 to 235)
            // with hover; a fully hovered enabled sector is 0xEB404347.
            if (span[3] >= COUNT) color = ClientTenShadows.active(k) ? 0xD3C7D9D0 : 0x75D7DFE5;
            else { int g = (int) (hover[i] * 30), base = enabled(k) ? 34 : 21, alpha = (int) (210 + hover[i] * 25); color = (alpha << 24) | ((base + g) << 16) | ((base + 3 + g) << 8) | (base + 7 + g); }
            graphics.fill(cx + span[0], cy + span[1], cx + span[2], cy + span[1] + 1, MonochromeUi.color(color));
        }
        for (int i = 0; i < COUNT; i++) {
            Shikigami k = Shikigami.values()[i];
            boolean active = ClientTenShadows.active(k), usable = enabled(k);
            // Uses the same top-start clockwise angle as hit, placing icons at 66% of the radius.
            double a = -Math.PI / 2 + Math.PI * 2 * i / COUNT;
            int x = cx + (int) (Math.cos(a) * (r * .66)), y = cy + (int) (Math.sin(a) * (r * .66));
            // r = 75 gives a 25 px icon.
            int icon = Math.min(34, r / 3);
            PixelIcons.draw(graphics, k.icon, x - icon / 2, y - icon / 2, icon, usable ? 0xFFFFFFFF : 0x77808080);
            // Only the first matching status shows; cooldown is in ticks at 20 per second, so 30
            // reads 1.5 s.
            if (ClientTenShadows.recalling(k)) graphics.centeredText(font, Component.translatable("screen.valmetra.shadows.recalling"), x, y + icon / 2 + 2, MonochromeUi.color(0xFFC4B5D4));
            else if (active) graphics.centeredText(font, Component.translatable("screen.valmetra.shadows.active"), x, y + icon / 2 + 2, MonochromeUi.color(0xFFD3E5DF));
            else if (ClientTenShadows.cooldown(k) > 0) graphics.centeredText(font, String.format(Locale.ROOT, "%.1f s", ClientTenShadows.cooldown(k) / 20f), x, y + icon / 2 + 2, MonochromeUi.color(0xFFB6B6BA));
        }
        if (ClientTenShadows.garden()) {
            graphics.centeredText(font, ClientTenShadows.count() + " / " + ClientTenShadows.limit(), cx, cy - 16, MonochromeUi.color(0xFFAFAFAF));
            int button = summonAllHit(mouseX, mouseY) ? 0xFF443A57 : 0xFF24212C;
            graphics.fill(cx - 29, cy - 4, cx + 29, cy + 18, MonochromeUi.color(button));
            MutableComponent label = Component.translatable("screen.valmetra.shadows.summon_all");
            // Shrinks the label, never enlarges it, to fit 52 px inside the 58 px button; Math.max
            // avoids dividing by zero on an empty label.
            float scale = Math.min(1, 52f / Math.max(1, font.width(label)));
            graphics.pose().pushMatrix();
            // Puts the label's vertical centre at cy + 7, the button's centre.
            graphics.pose().translate(cx, cy + 7 - font.lineHeight * scale / 2);
            graphics.pose().scale(scale, scale);
            graphics.centeredText(font, label, 0, 0, MonochromeUi.color(0xFFF6F6F6));
            graphics.pose().popMatrix();
        } else graphics.centeredText(font, ClientTenShadows.count() + " / " + ClientTenShadows.limit(), cx, cy - 4, MonochromeUi.color(0xFFF6F6F6));
        if (selected >= 0) {
            Shikigami k = Shikigami.values()[selected];
            int y = cy + r + 9;
            // Inheritance above 0 appends a note with the value times 20, for example 2 gives 40.
            MutableComponent name = Component.translatable(k.technique.key())
                .append(ClientTenShadows.inheritance(k) > 0 ? Component.translatable("screen.valmetra.shadows.inherited", ClientTenShadows.inheritance(k) * 20) : Component.empty());
            graphics.centeredText(font, name, cx, y, MonochromeUi.color(0xFFF6F6F6));
            // Checks states in the same order as enabled, so the line names the reason a click
            // would do nothing; the technique cost is passed to whichever key is chosen.
            Component detail = Component.translatable(ClientTenShadows.recalling(k) ? "screen.valmetra.shadows.recalling" : ClientTenShadows.active(k) ? "screen.valmetra.shadows.recall"
                : !ClientProgression.has(k.technique) ? "screen.valmetra.shadows.research" : ClientTenShadows.cooldown(k) > 0 ? "screen.valmetra.shadows.recovering"
                : ClientTenShadows.count() >= ClientTenShadows.limit() ? "message.valmetra.shadows.limit" : "screen.valmetra.shadows.summon", k.technique.cost);
            graphics.centeredText(font, detail, cx, y + 15, MonochromeUi.color(0xFFAFAFAF));
        }
        graphics.centeredText(font, Component.translatable("screen.valmetra.shadows.hint", ModKeyBindings.RED_KEY.getTranslatedKeyMessage()),
            cx, height - 13, MonochromeUi.color(0xFF898989));
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
