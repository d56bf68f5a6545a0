// Stand-in for Minecraft's MouseHandler: plain, not the game (no native mouse; position and grab state stored).
package net.minecraft.client;
import com.mojang.blaze3d.platform.Window;
public class MouseHandler {
    private double x, y;
    private boolean grabbed = true;
    public boolean isMouseGrabbed() { return grabbed; }
    public void setPosition(double x, double y) { this.x = x; this.y = y; }
    public double getScaledXPos(Window window) { return x * window.getGuiScaledWidth() / window.getScreenWidth(); }
    public double getScaledYPos(Window window) { return y * window.getGuiScaledHeight() / window.getScreenHeight(); }
}
