/*
 * Draws the cursed energy HUD for a player who has power when the HUD is visible and the player is
 * not spectating. It draws a hotbar frame tinted by character, then a meter with its number and
 * floating gain popups above the right-hand status rows. render reads ClientCursedEnergy only
 * after calling animate, and takes its row from hud.rightHeight, then raises it by 8 for rows
 * stacked after it. drawMeter builds the bar one pixel column at a time from a MeterColors
 * palette. mix, argb and hash are the packed colour and noise helpers it uses.
 */
package com.valmetra.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.joml.Matrix3x2fStack;

/** The cursed energy meter above the health row, the tinted hotbar frame, and floating gain popups. */
public final class CursedEnergyHud {
    /**
     * Meter width in pixels; the fill and ghost lengths are rounded to this many columns.
     */
    private static final int WIDTH = 81;
    private static final int HEIGHT = 5;

    private CursedEnergyHud() {
    }

    /** Draws the tinted hotbar frame, then the energy meter, its value and popups beside the health row. */
    public static void render(final GuiGraphicsExtractor g, final DeltaTracker deltaTracker) {
        final Minecraft mc = Minecraft.getInstance();
        final LocalPlayer player = mc.player;
        if (!ClientCursedEnergy.hasPower() || player == null
                || mc.gui.hud.isHidden() || player.isSpectator()) {
            return;
        }
        // Advances the animated values before shown and ghost are read below.
        ClientCursedEnergy.animate();
        // The tinted frame is drawn only while viewing from the player and once a character is
        // known; drawHotbar depends on this non-null check.
        if (mc.getCameraEntity() == player && ClientProgression.character() != null) {
            drawHotbar(g, player.getInventory().getSelectedSlot());
        }
        final Hud hud = mc.gui.hud;
        final int x = g.guiWidth() / 2 + 10;
        final int y = g.guiHeight() - hud.rightHeight + 3;
        // Reserves 8 rows so HUD rows added after this one stack above the meter.
        hud.rightHeight += 8;

        final float max = ClientCursedEnergy.max();
        // The divisor is at least 1, so a zero max cannot divide by zero: 50 shown of 200 gives
        // 0.25 and a fill of round(20.25) = 20 columns.
        final float frac = Mth.clamp(ClientCursedEnergy.shown() / Math.max(1f, max), 0f, 1f);
        final float ghostFrac = Mth.clamp(ClientCursedEnergy.ghost() / Math.max(1f, max), 0f, 1f);
        final int fill = Math.round(WIDTH * frac);
        final int ghost = Math.round(WIDTH * ghostFrac);
        // 20 clock units per second, wrapping every 1,000,000 ms.
        final float t = Util.getMillis() % 1_000_000L / 50f; // frame clock
        final boolean sukuna = ClientProgression.sukuna();
        final boolean yuta = ClientProgression.yuta();

        // Low energy pulses alpha and brightness between 0.1 and 1, except for Toji.
        final boolean low = !ClientProgression.toji() && ClientCursedEnergy.energy() < 20f;
        final float lowPulse = low ? 0.55f + 0.45f * Mth.sin(t * 0.45f) : 1f;
        // Boosted while crouching below max; it speeds up and brightens the sweep band.
        final boolean boosted = player.isCrouching() && ClientCursedEnergy.energy() < max;
        final MeterColors colors = sukuna ? RED : yuta || ClientProgression.mahito() ? VIOLET : BLUE;
        drawMeter(g, x, y, HEIGHT, fill, ghost, t, boosted, lowPulse, colors);

        final Font font = mc.font;
        // The 0.001 nudge keeps a value like 49.9995 from showing as 49.
        final String text = String.valueOf((int) Math.floor(ClientCursedEnergy.energy() + 0.001f));
        final float scale = 0.65f;
        final float right = x - 2;
        final Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(right, y - 0.5f);
        pose.scale(scale, scale);
        // Drawing at minus the text width right-aligns the number just left of the meter.
        g.text(font, text, -font.width(text), 0,
                low ? argb(lowPulse, sukuna ? 0x00FF9FAF : yuta ? 0x00C99FFF : 0x009FC8FF)
                        : sukuna ? 0xFFFFAEBB : yuta ? 0xFFE0BDFF : 0xFFAEE2FF, true);
        pose.popMatrix();

        final long now = Util.getMillis();
        for (final ClientCursedEnergy.Popup popup : ClientCursedEnergy.popups()) {
            // Popups age in units of 1.1 s. Alpha 1 − age² drops below the 0.02 cutoff just before
            // age 0.99, and each popup rises 9 px per unit.
            final float age = (now - popup.born()) / 1_100f;
            final float alpha = 1f - age * age;
            if (alpha <= 0.02f) continue;
            pose.pushMatrix();
            pose.translate(right, y - 2 - age * 9f);
            pose.scale(scale, scale);
            g.text(font, popup.text(), -font.width(popup.text()), -9,
                    argb(alpha, sukuna ? 0x00FF7F98 : yuta ? 0x00C88AFF : 0x007FD0FF), true);
            pose.popMatrix();
        }
    }

    /**
     * background carries its own alpha; the other colours are bare RGB that get alpha where they
     * are used.
     */
    record MeterColors(int background, int ghost, int base, int peak, int highlight,
                       int shadow, int bottom, int tip) {
    }

    private static final MeterColors RED = new MeterColors(0xD035101A, 0xFFFFBDC5, 0x009A102F,
            0x00FF304D, 0x00FF8796, 0x00400B18, 0x00660818, 0x00FFE6EC);
    private static final MeterColors VIOLET = new MeterColors(0xD027123F, 0x00E0C2FF,
            0x00652CC9, 0x00A45FFF, 0x00DBB4FF, 0x0025103E, 0x0038115C, 0x00F0E1FF);
    private static final MeterColors BLUE = new MeterColors(0xD0101A3A, 0x00B4DCFF,
            0x001A3CD8, 0x002FA8FF, 0x008FDCFF, 0x000A1440, 0x00081A66, 0x00E6F8FF);
    static final MeterColors STRAIN = new MeterColors(0xD01E1B32, 0x00DFDCFF,
            0x006556A5, 0x0091A4EA, 0x00D6DCFF, 0x0017152B, 0x0028203E, 0x00F5EFFF);
    static final MeterColors WARNING = new MeterColors(0xD0321621, 0x00FFD3CE,
            0x00B12F4A, 0x00FF7168, 0x00FFD7C2, 0x0036141D, 0x005E1725, 0x00FFEACF);

    // ---- the hotbar frame: a character-tinted ribbon over the vanilla hotbar position ----
    // Placement matches vanilla's (centred bottom, y - 22), with the selected slot outlined.

    private static void drawHotbar(final GuiGraphicsExtractor g, final int slot) {
        final int tint = switch (ClientProgression.character()) {
            case SUKUNA -> 0x00ED3155;
            case YUTA -> 0x00A45FFF;
            case MAHITO -> 0x00B561F0;
            case TOJI -> 0x00A1A8AC;
            default -> 0x0046B9FF;
        };
        // Spans 182 by 22 pixels, centred at the bottom of the screen.
        final int x = g.guiWidth() / 2 - 91;
        final int y = g.guiHeight() - 22;
        // rim and shade blend the dark base 67% and 45% toward the tint, for the top and bottom
        // edges.
        final int rim = mix(0x00090917, tint, 0.67f);
        final int shade = mix(0x00090917, tint, 0.45f);
        g.fillGradient(x, y, x + 182, y + 22, 0x22000000 | rim, 0x14000000 | shade);
        g.fill(x, y, x + 182, y + 1, 0xDD000000 | rim);
        g.fill(x, y + 21, x + 182, y + 22, 0xDD000000 | shade);
        // Slots step 20 px while the outline is 22 wide, so it covers one pixel past the slot on
        // each side.
        final int selected = x + slot * 20;
        g.fill(selected, y, selected + 22, y + 1, 0xFF000000 | mix(tint, 0x00FFFFFF, 0.42f));
        g.fill(selected, y + 21, selected + 22, y + 22, 0xFF000000 | mix(tint, 0x00FFFFFF, 0.18f));
        g.fill(selected, y, selected + 1, y + 22, 0xEE000000 | tint);
        g.fill(selected + 21, y, selected + 22, y + 22, 0xEE000000 | tint);
    }

    static void drawMeter(final GuiGraphicsExtractor g, final int x, final int y, final int height,
                          final int fill, final int ghost, final float t, final boolean boosted,
                          final float lowPulse, final MeterColors colors) {
        g.fill(x - 1, y - 1, x + WIDTH + 1, y + height + 1, 0xE0050816);
        g.fill(x, y, x + WIDTH, y + height, colors.background);
        // The ghost segment only shows when the ghost value is ahead of the fill.
        if (ghost > fill) {
            g.fill(x + fill, y, x + ghost, y + height, argb(0.8f, colors.ghost));
        }
        // A highlight band sweeps across the fill, faster while boosted.
        final float band = t * (boosted ? 3.6f : 1.7f) % (WIDTH + 50) - 25;
        // Re-rolls the sparkles every 3 clock units, that is every 150 ms.
        final int sparkFrame = (int) (t / 3f);
        for (int i = 0; i < fill; i++) {
            // The colour ramp depends on column position over the full width, not on how full the
            // bar is.
            final float u = i / (WIDTH - 1f);
            int c = mix(colors.base, colors.peak, u);
            final float wave = 0.5f + 0.5f * Mth.sin(i * 0.22f - t * 0.38f);
            c = mix(c, colors.highlight, 0.28f * wave);
            // A Gaussian highlight about 5 columns wide around the band centre.
            final float shine = (float) Math.exp(-sq((i - band) / 5f));
            c = mix(c, 0x00FFFFFF, (boosted ? 0.8f : 0.6f) * shine);
            // hash lies in [0, 1), so only columns hashing above 0.96 sparkle in a given frame.
            if (hash(i * 31 + sparkFrame * 977) > 0.96f) {
                c = mix(c, 0x00FFFFFF, 0.55f); // sporadic micro-sparkles
            }
            // lowPulse below 1 darkens the column toward the palette shadow; at 1 the colour is
            // unchanged.
            c = mix(colors.shadow, c, lowPulse);
            g.fill(x + i, y, x + i + 1, y + 1, 0xFF000000 | mix(c, 0x00FFFFFF, 0.38f));
            g.fill(x + i, y + 1, x + i + 1, y + height - 1, 0xFF000000 | c);
            g.fill(x + i, y + height - 1, x + i + 1, y + height,
                    0xFF000000 | mix(c, colors.bottom, 0.4f));
        }
        // The pulsing tip marker appears only on a partly filled meter.
        if (fill > 0 && fill < WIDTH) {
            final float pulse = 0.55f + 0.45f * Mth.sin(t * 0.6f);
            g.fill(x + fill - 1, y - 1, x + fill, y + height + 1, argb(pulse, colors.tip));
        }
    }

    private static int argb(final float alpha, final int rgb) {
        // Clamps alpha to 0–1, scales it to 0–255 and puts it in the top byte; any alpha already
        // in rgb is dropped.
        final int a = Math.round(Mth.clamp(alpha, 0f, 1f) * 255f);
        return a << 24 | rgb & 0x00FFFFFF;
    }

    /**
     * Blends each RGB channel linearly and truncates, leaving alpha zero: mixing black and white
     * at 0.5 gives 127 per channel.
     */
    private static int mix(final int a, final int b, final float t) {
        final float f = Mth.clamp(t, 0f, 1f);
        final int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * f);
        final int gr = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * f);
        final int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * f);
        return r << 16 | gr << 8 | bl;
    }

    private static float sq(final float v) {
        return v * v;
    }

    /**
     * Scrambles the seed with multiply and xor-shift steps and keeps the top 24 bits as a float in
     * [0, 1).
     */
    private static float hash(final int seed) {
        int h = seed * 0x9E3779B9;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        return (h >>> 8) / 16_777_216f;
    }
}
