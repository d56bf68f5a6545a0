/*
 * Draws key hints for learned, bound techniques as labelled tiles in the bottom-left corner,
 * scaled to 0.75. A single wall-clock fade value eases the whole panel in and out, and alpha()
 * multiplies it into every color.
 */
package com.valmetra.client;

import com.valmetra.client.guide.PixelIcons;
import com.valmetra.config.ClientConfig;
import com.valmetra.progression.Technique;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public final class TechniqueHintsHud {
    /**
     * last is the previous render time in milliseconds, and fade runs from 0 to 1.
     */
    private static long last;
    private static float fade;

    public static void render(GuiGraphicsExtractor g, DeltaTracker dt) {
        var mc = Minecraft.getInstance();
        boolean show = ClientConfig.techniqueHints()
                && mc.player != null && mc.player.isAlive()
                && ClientProgression.state.power() && !mc.player.isSpectator()
                && !mc.gui.hud.isHidden() && mc.gui.screen() == null;
        long now = Util.getMillis();
        // Capping the step at 0.1 s limits one frame to about 70% of the remaining gap; a 16 ms
        // frame closes about 17.5%.
        float step = Math.min(.1f, (now - last) / 1000f);
        last = now;
        fade += ((show ? 1f : 0f) - fade) * (1f - (float) Math.exp(-step * 12f));
        // These checks return even while fading, so a fade-out is only drawn when the hints
        // config, life or power causes the hide.
        if (fade < .01f || mc.player == null || mc.gui.hud.isHidden()
                || mc.gui.screen() != null) return;
        List<TechniqueControls.Entry> entries = TechniqueControls.entries().stream()
                .filter(e -> e.hint() && e.learned() && !e.key().isUnbound()).toList();
        if (entries.isEmpty()) return;
        float scale = .75f;
        // The height is in scaled units, so the layout matches the coordinates after scale(0.75).
        int height = (int) (g.guiHeight() / scale);
        // At least 3 rows per column; a guiHeight of 240 gives 320 units and 9 rows.
        int maxRows = Math.max(3, (height - 100) / 24);
        int rows = Math.min(maxRows, entries.size());
        g.pose().pushMatrix();
        g.pose().scale(scale, scale);
        for (int i = 0; i < entries.size(); i++) {
            var e = entries.get(i);
            int x = 8 + i / rows * 142;
            // Each column fills top-down, with the last entry lowest, and columns sit 142 units
            // apart.
            int y = height - 72 - (rows - i % rows) * 24;
            g.fill(x, y, x + 136, y + 21, alpha(.55f, 0x0b1018));
            g.fill(x, y, x + 1, y + 21, alpha(.45f, 0xa8b5ca));
            PixelIcons.draw(g, e.icon(), x + 4, y + 3, 15, alpha(1f, 0xffffff));
            Component name = e.title();
            // Paired techniques show their combined label, and Copy shows the selected copied
            // technique when there is one.
            if (e.shifted() != null) name = e.label();
            if (e.normal() == Technique.COPY && !ClientYuta.selected().isEmpty()) name = ClientYuta.selectedName();
            g.text(mc.font, MonochromeUi.fit(mc.font, name.getString(), 109), x + 23, y + 3,
                    alpha(.96f, 0xf0f3f8), false);
            String key = e.binding().getString();
            if (e.key() == ClientSpatialMovement.TELEPORT_KEY)
                key = mc.options.keyShift.getTranslatedKeyMessage().getString() + " + " + key;
            g.text(mc.font, MonochromeUi.fit(mc.font, key, 109), x + 23, y + 12,
                    alpha(.8f, 0xacc2dc), false);
        }
        g.pose().popMatrix();
    }

    private static int alpha(float a, int rgb) {
        return Math.max(4, Math.round(a * fade * 255)) << 24 | rgb;
    }

    private TechniqueHintsHud() {}
}
