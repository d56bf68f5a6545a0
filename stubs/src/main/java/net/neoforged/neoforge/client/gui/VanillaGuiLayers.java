// Stand-in for NeoForge's VanillaGuiLayers: plain, not the game. The ids of the game's HUD layers,
// bottom to top.
package net.neoforged.neoforge.client.gui;

import java.util.List;
import net.minecraft.resources.Identifier;

public final class VanillaGuiLayers {
    private VanillaGuiLayers() {}

    public static final Identifier CAMERA_OVERLAYS = id("camera_overlays");
    public static final Identifier CROSSHAIR = id("crosshair");
    public static final Identifier HOTBAR = id("hotbar");
    public static final Identifier PLAYER_HEALTH = id("player_health");
    public static final Identifier ARMOR_LEVEL = id("armor_level");
    public static final Identifier FOOD_LEVEL = id("food_level");
    public static final Identifier AIR_LEVEL = id("air_level");
    public static final Identifier EXPERIENCE_BAR = id("experience_bar");
    public static final Identifier SELECTED_ITEM_NAME = id("selected_item_name");
    public static final Identifier EFFECTS = id("effects");
    public static final Identifier CHAT = id("chat");
    public static final Identifier DEBUG_OVERLAY = id("debug_overlay");

    /**
     * This stub holds twelve ids; NeoForge's class also defines other layers, such as the boss
     * overlay, scoreboard sidebar and tab list.
     */
    public static final List<Identifier> ALL = List.of(CAMERA_OVERLAYS, CROSSHAIR, HOTBAR, PLAYER_HEALTH, ARMOR_LEVEL,
            FOOD_LEVEL, AIR_LEVEL, EXPERIENCE_BAR, SELECTED_ITEM_NAME, EFFECTS, CHAT, DEBUG_OVERLAY);

    private static Identifier id(String path) { return Identifier.withDefaultNamespace(path); }
}
