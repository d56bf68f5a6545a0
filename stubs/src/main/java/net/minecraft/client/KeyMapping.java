// Stand-in for Minecraft's KeyMapping (with NeoForge's key extensions): plain, not the game.
package net.minecraft.client;
import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private final IKeyConflictContext conflictContext;
    private final KeyModifier defaultModifier;
    private InputConstants.Key key;
    private KeyModifier modifier;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) { this(name, InputConstants.Type.KEYSYM, keyCode, category); }
    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) { this(name, KeyConflictContext.UNIVERSAL, type, keyCode, category); }
    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, Category category) { this(name, context, KeyModifier.NONE, type.getOrCreate(keyCode), category); }
    public KeyMapping(String name, IKeyConflictContext context, KeyModifier modifier, InputConstants.Type type, int keyCode, Category category) { this(name, context, modifier, type.getOrCreate(keyCode), category); }
    public KeyMapping(String name, IKeyConflictContext context, KeyModifier modifier, InputConstants.Key key, Category category) {
        this.name = name; this.conflictContext = context; this.defaultModifier = modifier; this.modifier = modifier;
        this.defaultKey = key; this.key = key; this.category = category;
        ALL.put(name, this);
    }

    public static KeyMapping byName(String name) { return ALL.get(name); }
    public static Collection<KeyMapping> all() { return List.copyOf(ALL.values()); }
    public static void click(InputConstants.Key key) { for (KeyMapping m : ALL.values()) if (m.key.equals(key)) m.clickCount++; }
    public static void set(InputConstants.Key key, boolean down) { for (KeyMapping m : ALL.values()) if (m.key.equals(key)) m.setDown(down); }
    /**
     * Empty here: the game rebuilds its key-to-mapping lookup, but this stub finds mappings by
     * scanning every registered one on each click or set.
     */
    public static void resetMapping() {}
    /** Every mapping let go, its queued clicks dropped (the game does this when a screen opens). */
    public static void releaseAll() { for (KeyMapping m : ALL.values()) { m.clickCount = 0; m.setDown(false); } }

    /** Presses the key once: it is held down and one click is queued. */
    public void press() { clickCount++; isDown = true; physical(true); }
    public void release() { isDown = false; physical(false); }
    private void physical(boolean down) { if (key.getType() == InputConstants.Type.KEYSYM && !isUnbound()) InputConstants.setKeyDown(key.getValue(), down); }
    public boolean consumeClick() { if (clickCount == 0) return false; clickCount--; return true; }
    public int clickCount() { return clickCount; }
    /**
     * Ignores the conflict context and modifier; NeoForge also requires both to be active before
     * it reports the key as down.
     */
    public boolean isDown() { return isDown; }
    public void setDown(boolean down) { isDown = down; }
    public String getName() { return name; }
    public Category getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }
    public void setKeyModifierAndCode(KeyModifier modifier, InputConstants.Key key) { this.modifier = modifier == null ? KeyModifier.NONE : modifier; this.key = key; }
    public boolean isDefault() { return key.equals(defaultKey) && modifier == defaultModifier; }
    public void setToDefault() { key = defaultKey; modifier = defaultModifier; }
    public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }
    public boolean same(KeyMapping other) { return key.equals(other.key); }
    public boolean matches(KeyEvent event) { return !isUnbound() && key.equals(InputConstants.getKey(event)); }
    public boolean matches(InputConstants.Key pressed) { return !isUnbound() && key.equals(pressed); }
    public boolean matchesMouse(MouseButtonEvent event) { return key.getType() == InputConstants.Type.MOUSE && key.getValue() == event.button(); }
    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }
    /**
     * Orders by name alone; the game's order groups mappings by category first.
     */
    @Override public int compareTo(KeyMapping other) { return name.compareTo(other.name); }
    @Override public String toString() { return "KeyMapping[" + name + "=" + key + "]"; }

    public record Category(Identifier id) {
        public static final Category MOVEMENT = new Category(Identifier.withDefaultNamespace("movement"));
        public static final Category GAMEPLAY = new Category(Identifier.withDefaultNamespace("gameplay"));
        public static final Category INVENTORY = new Category(Identifier.withDefaultNamespace("inventory"));
        public static final Category MISC = new Category(Identifier.withDefaultNamespace("misc"));
        public Component label() { return Component.translatable("key.category." + id.getNamespace() + "." + id.getPath()); }
    }
}
