// Stand-in for Blaze3D's InputConstants: plain, not the game (no native input; pressed keys are a stored set).
package com.mojang.blaze3d.platform;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
public final class InputConstants {
    public static final int KEY_LALT = 342, KEY_N = 78, KEY_U = 85, KEY_Y = 89, KEY_ESCAPE = 256, KEY_LSHIFT = 340, KEY_RSHIFT = 344, KEY_LCONTROL = 341;
    public static final int MOUSE_BUTTON_LEFT = 0, MOUSE_BUTTON_RIGHT = 1, MOUSE_BUTTON_MIDDLE = 2;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);
    private static final Set<Integer> DOWN = new HashSet<>();
    private InputConstants() {}
    /**
     * Ignores the window and reads the set filled by setKeyDown, where the game queries the native
     * window for the key's state.
     */
    public static boolean isKeyDown(Window window, int key) { return DOWN.contains(key); }
    public static void setKeyDown(int key, boolean down) { if (down) DOWN.add(key); else DOWN.remove(key); }
    public static Key getKey(KeyEvent event) { return event.key() == -1 ? Type.SCANCODE.getOrCreate(event.scancode()) : Type.KEYSYM.getOrCreate(event.key()); }
    public static Key getKey(String name) {
        for (Type t : Type.values()) for (Key k : t.keys.values()) if (k.getName().equals(name)) return k;
        return UNKNOWN;
    }
    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");
        final Map<Integer, Key> keys = new HashMap<>();
        final String prefix;
        Type(String prefix) { this.prefix = prefix; }
        public Key getOrCreate(int value) { return keys.computeIfAbsent(value, v -> new Key(prefix + "." + v, this, v)); }
    }
    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;
        Key(String name, Type type, int value) { this.name = name; this.type = type; this.value = value; }
        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return name; }
        /**
         * These are English names made here, where the game builds them from translation keys or
         * the platform's own key name.
         */
        public Component getDisplayName() { return Component.literal(value == -1 ? "unbound" : type == Type.MOUSE ? "Button " + (value + 1) : keyName(value)); }
        @Override public String toString() { return name; }
        private static String keyName(int v) {
            return switch (v) {
                case 32 -> "Space"; case 256 -> "Escape"; case 257 -> "Enter"; case 258 -> "Tab"; case 340 -> "Left Shift"; case 341 -> "Left Control";
                case 342 -> "Left Alt"; case 344 -> "Right Shift"; case 345 -> "Right Control"; case 346 -> "Right Alt";
                default -> v > 32 && v < 127 ? String.valueOf((char) v) : "Key " + v;
            };
        }
    }
}
