// Stand-in for Minecraft's Button: plain, not the game (pressing runs its action).
package net.minecraft.client.gui.components;
import java.util.function.Supplier;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
public class Button extends AbstractButton {
    public static final CreateNarration DEFAULT_NARRATION = Supplier::get;
    protected final OnPress onPress;
    protected final CreateNarration createNarration;
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message); this.onPress = onPress; this.createNarration = narration;
    }
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) { this(x, y, width, height, message, onPress, DEFAULT_NARRATION); }
    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }
    @Override public void onPress(InputWithModifiers input) { onPress.onPress(this); }
    /** Presses the button the way a click on it does (the host's "click" action). */
    public void press() { if (isActive()) onPress(InputWithModifiers.NONE); }
    @FunctionalInterface public interface OnPress { void onPress(Button button); }
    @FunctionalInterface public interface CreateNarration { MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultNarration); }
    public static final class Builder {
        private final Component message; private final OnPress onPress;
        private int x, y, width = 150, height = 20; private Tooltip tooltip;
        Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }
        public Builder pos(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder size(int w, int h) { width = w; height = h; return this; }
        public Builder bounds(int x, int y, int w, int h) { return pos(x, y).size(w, h); }
        public Builder width(int w) { width = w; return this; }
        public Builder tooltip(Tooltip t) { tooltip = t; return this; }
        /**
         * Every built button gets DEFAULT_NARRATION, since this builder has no createNarration
         * setter like the game's builder.
         */
        public Button build() { Button b = new Button(x, y, width, height, message, onPress); b.setTooltip(tooltip); return b; }
    }
}
