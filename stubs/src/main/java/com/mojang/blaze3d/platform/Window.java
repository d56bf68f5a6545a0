// Stand-in for Blaze3D's Window: plain, not the game (no native window; sizes are stored).
package com.mojang.blaze3d.platform;
import com.mojang.blaze3d.platform.cursor.CursorType;
public class Window {
    private int width = 854, height = 480;
    private double guiScale = 2;
    private CursorType cursor = CursorType.DEFAULT;
    /**
     * This is always 0 here, where the game returns the native window handle.
     */
    public long handle() { return 0L; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
    public void setSize(int w, int h) { width = w; height = h; }
    public void selectCursor(CursorType type) { cursor = type; }
    public CursorType cursor() { return cursor; }
}
