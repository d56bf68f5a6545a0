/*
 * Lays out a centered two-column book frame and draws its shared background, with helpers that
 * subclasses use to add styled buttons and draw wrapped or single-line text. init sizes the frame
 * and splits it at mid, and extractBackground reads those fields, so init must run before drawing.
 */
package com.valmetra.client.guide;

import com.valmetra.client.AnimatedModScreen;
import com.valmetra.client.MonochromeUi;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Shared base for the in-game books: backdrop, panel, card, divider. */
abstract class BookScreen extends AnimatedModScreen {
    protected int x;
    protected int y;
    protected int w;
    protected int h;
    protected int mid;

    protected int leftWidth;
    protected int rightWidth;

    protected static final int INK = 0xFFDEDEDE;
    protected static final int MUTED = 0xFFAFAFAF;
    protected static final int ACCENT = 0xFFF6F6F6;

    protected BookScreen(Component title) { super(title); }

    @Override
    protected void init() {
        // Caps the frame at 760 by 440 with margins of 10 and 8 per side; a 500-wide screen gives
        // w 480 and x 10.
        w = Math.min(760, width - 20);
        h = Math.min(440, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;

        // Integer math rounds down, so w 480 gives leftWidth 182 and rightWidth takes the
        // remaining 298, keeping the two columns summed to w.
        leftWidth = w * 38 / 100;
        mid = x + leftWidth;
        rightWidth = w - leftWidth;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float pt) {
        MonochromeUi.backdrop(g, width, height);
        beginContent(g);
        MonochromeUi.panel(g, x, y, w, h);
        MonochromeUi.card(g, mid + 6, y + 8, rightWidth - 14, h - 16);
        // One-pixel divider just left of mid, inset 14 from top and bottom.
        g.fill(mid - 1, y + 14, mid, y + h - 14, MonochromeUi.color(0x32FFFFFF));
    }

    protected Button button(int bx, int by, int bw, int bh, Component label, Button.OnPress press) {
        return addRenderableWidget(new MonochromeUi.UiButton(bx, by, bw, bh, label, press));
    }

    protected Button primary(int bx, int by, int bw, int bh, Component label, Button.OnPress press) {
        return addRenderableWidget(new MonochromeUi.UiButton(bx, by, bw, bh, label, press, true));
    }

    protected int paragraph(GuiGraphicsExtractor g, Component text, int bx, int by, int bw, int color) {
        // Each line steps 12 pixels down, and the returned y lets callers stack more text below;
        // with no lines it returns by unchanged.
        for (FormattedCharSequence line : font.split(text, bw)) {
            g.text(font, line, bx, by, MonochromeUi.color(color), false);
            by += 12;
        }
        return by;
    }

    protected void fitted(GuiGraphicsExtractor g, Component text, int bx, int by, int bw, int color) {
        // Draws one line cut to bw instead of wrapping.
        g.text(font, MonochromeUi.fit(font, text.getString(), bw), bx, by, MonochromeUi.color(color), false);
    }
}
