/*
 * Hides the native cursor through GLFW and draws a small arrow at the scaled mouse position, but
 * only while a menu screen is open with no overlay, the window has focus, the mouse is not grabbed
 * and the config option is on. When those conditions fail, it restores the normal cursor if it was
 * the one that hid it. The hidingNative flag records that ownership between calls.
 */
package com.valmetra.client;

import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.platform.cursor.CursorType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;

/** Draws a pixel arrow in place of the hidden native cursor while a menu screen is open. */
public final class SoftwareMenuCursor {
    /**
     * True once this class has hidden the native cursor, so restoring it happens only after a hide
     * it made itself.
     */
    private static boolean hidingNative;
    /**
     * Each string is one pixel row of the arrow: 'B' is drawn black, 'W' white and '.' is left
     * transparent.
     */
    private static final String[] ARROW = { "B", "BB", "BWB", "BWWB", "BWWWB", "BWWWWB", "BWWWWWB", "BWWWWWWB", "BWWWWWWWB", "BWWWWWBBBB", "BWWBWWB", "BWB.BWWB", "BB..BWWB", "B....BWWB", ".....BWWB", "......BB" };

    public static void finishGui(GuiGraphicsExtractor graphics) {
        Minecraft mc = Minecraft.getInstance();
        Window window = mc.getWindow();
        boolean active = ClientConfig.softwareMenuCursor() && mc.gui.screen() != null && mc.gui.overlay() == null
                && mc.isWindowActive() && !mc.mouseHandler.isMouseGrabbed();
        if (!active) {
            if (hidingNative) {
                // Restores the cursor only if the mouse is still not grabbed and the mode is still
                // HIDDEN, so a cursor mode set by other code is not overwritten.
                if (!mc.mouseHandler.isMouseGrabbed() && GLFW.glfwGetInputMode(window.handle(), GLFW.GLFW_CURSOR) == GLFW.GLFW_CURSOR_HIDDEN) { GLFW.glfwSetInputMode(window.handle(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL); CursorType.DEFAULT.select(window); window.selectCursor(CursorType.DEFAULT); }
                hidingNative = false;
            } return;
        }
        if (GLFW.glfwGetInputMode(window.handle(), GLFW.GLFW_CURSOR) != GLFW.GLFW_CURSOR_HIDDEN) GLFW.glfwSetInputMode(window.handle(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN);
        hidingNative = true;
        float x = (float) mc.mouseHandler.getScaledXPos(window), y = (float) mc.mouseHandler.getScaledYPos(window);
        // The native cursor stays hidden even when the pointer is outside the GUI area; only the
        // drawing is skipped.
        if (x < 0 || y < 0 || x >= graphics.guiWidth() || y >= graphics.guiHeight()) return;
        graphics.nextStratum();
        graphics.pose().pushMatrix();
        try {
            // Resetting to identity drops any transform the screen left on the pose, so the arrow
            // sits exactly at the mouse.
            graphics.pose().identity(); graphics.pose().translate(x, y);
            // Keeps each grid cell at 1.25 screen pixels at any GUI scale: with a GUI scale of 2,
            // a cell is 0.625 GUI units, which is 1.25 pixels.
            float scale = (float) (1.25 / window.getGuiScale()); graphics.pose().scale(scale, scale);
            for (int row = 0; row < ARROW.length; row++) {
                String line = ARROW[row]; int start = 0;
                // Merges runs of equal characters into a single fill: "BWWB" becomes one black
                // cell, one two-cell white fill and one black cell.
                while (start < line.length()) { char code = line.charAt(start); int end = start + 1; while (end < line.length() && line.charAt(end) == code) end++; if (code != '.') graphics.fill(start, row, end, row + 1, code == 'B' ? 0xff000000 : 0xffffffff); start = end; }
            }
        } finally { graphics.pose().popMatrix(); }
    }
    private SoftwareMenuCursor() {}
}
