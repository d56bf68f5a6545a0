// Stand-in for Minecraft's MouseButtonEvent: plain, not the game.
package net.minecraft.client.input;
public record MouseButtonEvent(double x, double y, int button, int modifiers) implements InputWithModifiers {
    public MouseButtonEvent(double x, double y, int button) { this(x, y, button, 0); }
}
