// Stand-in for Blaze3D's CursorType: plain, not the game.
package com.mojang.blaze3d.platform.cursor;
import com.mojang.blaze3d.platform.Window;
public final class CursorType {
    public static final CursorType DEFAULT = new CursorType("default");
    private final String name;
    private CursorType(String name) { this.name = name; }
    public static CursorType create(String name) { return new CursorType(name); }
    /**
     * The cursor is only stored on the window, where the game sets the native cursor.
     */
    public void select(Window window) { window.selectCursor(this); }
    @Override public String toString() { return name; }
}
