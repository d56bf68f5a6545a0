// Stand-in for Minecraft's ScreenRectangle: plain, not the game.
package net.minecraft.client.gui.navigation;
public record ScreenRectangle(int left, int top, int width, int height) {
    public int right() { return left + width; }
    public int bottom() { return top + height; }
    public boolean containsPoint(int x, int y) { return x >= left && x < right() && y >= top && y < bottom(); }
    public ScreenRectangle intersection(ScreenRectangle o) {
        int l = Math.max(left, o.left), t = Math.max(top, o.top), r = Math.min(right(), o.right()), b = Math.min(bottom(), o.bottom());
        return l >= r || t >= b ? null : new ScreenRectangle(l, t, r - l, b - t);
    }
}
