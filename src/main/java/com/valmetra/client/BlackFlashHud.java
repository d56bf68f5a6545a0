/*
 * Draws a HUD bar for the local player's remaining black flash ticks, hidden when the HUD is
 * hidden, the player is a spectator or no ticks remain. It reserves a 6-unit row on the right HUD
 * column and fills a share of an 81-column, 3-row bar, with per-column colors from hash and mix. A
 * scaled seconds label is then drawn to the bar's left.
 */
package com.valmetra.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.joml.Matrix3x2fStack;

/** Glitchy countdown bar for the local player's black flash window, stacked on the right side of the HUD. */
public final class BlackFlashHud {
    private static final int WIDTH = 81;
    private static final int HEIGHT = 3;
    private BlackFlashHud() {}

    public static void render(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.gui.hud.isHidden() || player.isSpectator()) return;
        int ticks = ClientBlackFlash.ticksLeft(player.getId());
        if (ticks <= 0) return;

        Hud hud = mc.gui.hud;
        int x = g.guiWidth() / 2 + 10;
        int y = g.guiHeight() - hud.rightHeight + 2;
        // Raising rightHeight pushes later right-side HUD elements above this bar.
        hud.rightHeight += 6;

        // A full bar is 400 ticks; 200 ticks gives 0.5 and 41 filled columns.
        float f = Mth.clamp(ticks / 400f, 0f, 1f);
        int fill = Math.round(WIDTH * f);
        // tt counts 50 ms steps, and the modulo keeps the float precise; jitter changes every 100
        // ms.
        float tt = Util.getMillis() % 1_000_000L / 50f;
        int jitter = (int) (tt / 2f);

        g.fill(x - 1, y - 1, x + WIDTH + 1, y + HEIGHT + 1, 0xE0120000);
        g.fill(x, y, x + WIDTH, y + HEIGHT, 0xD0060000);     // drained track

        for (int i = 0; i < fill; i++) {
            // Roughly one column in ten draws bright, reshuffled whenever jitter changes.
            boolean outer = hash(i * 131 + jitter * 7919) > 0.9f;
            // A sine wave that travels along the bar over time.
            float leadHot = 0.5f + 0.5f * Mth.sin(i * 0.4f - tt * 0.5f);
            int c = outer ? 0xFFFF4A52 : mix(0x8A0008, 0xFF1A28, leadHot);
            g.fill(x + i, y, x + i + 1, y + 1, 0xFF000000 | c);            // top rim
            g.fill(x + i, y + 1, x + i + 1, y + 2, outer ? 0xFFFFA0A8 : 0xFF050000); // core
            g.fill(x + i, y + 2, x + i + 1, y + 3, 0xFF000000 | mix(c, 0x200000, 0.5f)); // shadow
        }

        Font font = mc.font;
        // Rounds ticks up to whole seconds: 21 ticks shows 2.
        String label = Component.translatable("hud.valmetra.seconds", (ticks + 19) / 20).getString();
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x - 2f, y - 1.5f);
        pose.scale(0.6f, 0.6f);
        // Negative x right-aligns the label so it ends just left of the bar.
        g.text(font, label, -font.width(label), 0, 0xFFFF3A48, true);
        pose.popMatrix();
    }

    /**
     * Linearly blends each channel; the result has no alpha byte, so callers OR in 0xFF000000.
     */
    private static int mix(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        int r = (int) (((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * t);
        int gr = (int) (((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * t);
        int bl = (int) ((a & 255) + ((b & 255) - (a & 255)) * t);
        return (r << 16) | (gr << 8) | bl;
    }

    private static float hash(int i) {
        i *= 0x9E3779B9;
        i ^= i >>> 15;
        i *= 0x85EBCA6B;
        i ^= i >>> 13;
        // The top 24 bits over 2^24 give a value in [0, 1).
        return (i >>> 8) / 16_777_216f;
    }
}
