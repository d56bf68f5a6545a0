/*
 * Screen that lists the rows from TechniqueControls.entries(), each with a key button and a reset
 * button, plus a hints toggle, a reset-all button and a done button. selected holds the mapping
 * waiting for input: while it is set, the next key press or mouse click binds it. Each change
 * calls rebuildWidgets, which runs init again, so the rows are re-read and the buttons are
 * recreated. first is the scroll offset into entries and rows is how many fit; extractRenderState
 * draws icons and text for the same window of rows that the buttons cover.
 */
package com.valmetra.client;

import com.valmetra.client.guide.PixelIcons;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Screen for rebinding the technique controls. */
public final class TechniqueControlsScreen extends AnimatedModScreen {
    private final Screen parent;
    private List<TechniqueControls.Entry> entries = List.of();
    /**
     * Null unless a key button is waiting for input.
     */
    private KeyMapping selected;
    private int x;
    private int y;
    private int w;
    private int h;
    private int rows;
    private int first;

    public TechniqueControlsScreen(Screen parent) {
        super(Component.translatable("controls.valmetra.title"));
        this.parent = parent;
    }

    protected void init() {
        entries = TechniqueControls.entries();
        // The panel is at most 600 by 430, and shrinks to leave at least 10 pixels each side
        // horizontally and 8 pixels vertically.
        w = Math.min(600, width - 20);
        h = Math.min(430, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // 124 pixels are kept for the header and footer, and each row takes 27. For h = 430, (430
        // - 124) / 27 = 11 rows; at least one row is always kept.
        rows = Math.max(1, (h - 124) / 27);
        // Re-clamped on every init because the row count or the window size may have changed. With
        // 20 entries and 11 rows, first stays between 0 and 9.
        first = Math.clamp(first, 0, Math.max(0, entries.size() - rows));
        // The toggle saves the config right away and relabels itself without a rebuild.
        addRenderableWidget(new MonochromeUi.UiButton(x + 10, y + 31, w - 20, 22, hintsLabel(), b -> {
            ClientConfig.TECHNIQUE_HINTS.set(!ClientConfig.techniqueHints());
            ClientConfig.TECHNIQUE_HINTS.save();
            b.setMessage(hintsLabel());
        }));
        for (int i = 0; i < rows && first + i < entries.size(); i++) {
            TechniqueControls.Entry entry = entries.get(first + i);
            int yy = y + 63 + i * 27;
            int bx = x + w - 132;
            var key = addRenderableWidget(new MonochromeUi.UiButton(bx, yy, 91, 22,
                    entry.key() == selected
                            ? Component.translatable("controls.valmetra.listening")
                            : entry.key().getTranslatedKeyMessage(),
                    b -> {
                // The rebuild redraws this button as "listening"; the next key press or click then
                // goes to the capture branches in keyPressed and mouseClicked.
                selected = entry.key();
                rebuildWidgets();
            }));
            // Recomputed on every init, and each call rebuilds the entry list again.
            List<Component> collisions = TechniqueControls.conflicts(entry);
            if (!collisions.isEmpty()) {
                key.setTooltip(Tooltip.create(Component.translatable("controls.valmetra.conflict",
                        Component.literal(String.join(", ", collisions.stream()
                                .map(Component::getString).toList())))));
            }
            var reset = addRenderableWidget(new MonochromeUi.UiButton(bx + 95, yy, 27, 22,
                    Component.literal("R"), b -> {
                TechniqueControls.reset(entry.key());
                selected = null;
                rebuildWidgets();
            }));
            // The reset button is greyed out while the key is already at its default.
            reset.active = !entry.key().isDefault();
        }
        addRenderableWidget(new MonochromeUi.UiButton(x + 10, y + h - 28, Math.max(82, w / 3), 20,
                Component.translatable("controls.valmetra.reset"), b -> {
            // Only the rows listed for the current character are reset.
            for (TechniqueControls.Entry e : entries) {
                TechniqueControls.reset(e.key());
            }
            selected = null;
            rebuildWidgets();
        }));
        addRenderableWidget(new MonochromeUi.UiButton(x + w - 90, y + h - 28, 80, 20,
                Component.translatable("gui.done"), b -> onClose(), true));
    }

    private static Component hintsLabel() {
        return Component.translatable("controls.valmetra.hints",
                Component.translatable(ClientConfig.techniqueHints() ? "options.on" : "options.off"));
    }

    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        selected = null;
        // The options are saved again before returning to the parent screen.
        minecraft.options.save();
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        if (selected != null) {
            if (e.key() != 256) { // Escape cancels capture; Backspace and Delete unbind.
                TechniqueControls.bind(selected, e.key() == 259 || e.key() == 261
                        ? InputConstants.UNKNOWN : InputConstants.getKey(e));
            }
            selected = null;
            rebuildWidgets();
            return true;
        }
        // This is checked after capture, so the menu key can itself be bound while capturing.
        if (ModKeyBindings.MENU_KEY.matches(e)) {
            onClose();
            return true;
        }
        return super.keyPressed(e);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean twice) {
        if (selected != null) {
            // While capturing, any mouse button is bound, left click included, so clicking another
            // button during capture binds that click instead of pressing the button.
            TechniqueControls.bind(selected, InputConstants.Type.MOUSE.getOrCreate(e.button()));
            selected = null;
            rebuildWidgets();
            return true;
        }
        return super.mouseClicked(e, twice);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (selected == null && sy != 0) {
            // Moves one row per scroll event, upward for positive sy. Scrolling is ignored while
            // capturing, so the rows do not shift under the pending capture.
            first = Math.clamp(first + (sy > 0 ? -1 : 1), 0, Math.max(0, entries.size() - rows));
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        MonochromeUi.backdrop(g, width, height);
        this.beginContent(g);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        MonochromeUi.panel(g, x, y, w, h);
        g.text(font, title, x + 12, y + 12, MonochromeUi.color(0xFFF6F6F6), false);
        // Uses the same row window and offsets as init so that the text lines up with the buttons.
        for (int i = 0; i < rows && first + i < entries.size(); i++) {
            TechniqueControls.Entry e = entries.get(first + i);
            int yy = y + 63 + i * 27;
            PixelIcons.draw(g, e.icon(), x + 10, yy + 2, 18);
            // The text starts at x + 33 and is cut to w - 178, so it ends at w - 145, which is 13
            // pixels before the key button at w - 132.
            g.text(font, MonochromeUi.fit(font, e.title().getString(), w - 178),
                    x + 33, yy + 3, MonochromeUi.color(0xFFF6F6F6), false);
            // A row with a shift form always shows that line, so its shared-key note is never
            // drawn.
            if (e.shifted() != null) {
                g.text(font, MonochromeUi.fit(font, minecraft.options.keyShift
                                .getTranslatedKeyMessage().getString() + ": "
                                + Component.translatable(e.shifted().key()).getString(), w - 178),
                        x + 33, yy + 13, MonochromeUi.color(0xFFAFAFAF), false);
            } else if (!TechniqueControls.conflicts(e).isEmpty()) {
                g.text(font, Component.translatable("controls.valmetra.shared"),
                        x + 33, yy + 13, MonochromeUi.color(0xFFFFC587), false);
            }
        }
        MonochromeUi.scrollBar(g, x + w - 5, y + 63, rows * 27 - 4, first,
                Math.max(0, entries.size() - rows), rows);
        // The footer help switches to capture instructions while a key is being captured.
        g.text(font, MonochromeUi.fit(font, Component.translatable(selected == null
                ? "controls.valmetra.help" : "controls.valmetra.capture_help").getString(), w - 20),
                x + 10, y + h - 43, MonochromeUi.color(0xFFAFAFAF), false);
        // The widgets are drawn last, on top of the panel and the row text.
        super.extractRenderState(g, mx, my, pt);
    }
}
