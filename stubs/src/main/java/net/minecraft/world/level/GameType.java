// Stand-in for Minecraft's GameType: plain, not the game.
package net.minecraft.world.level;

import java.util.Locale;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;
    public int getId() { return ordinal(); }
    public String getName() { return name().toLowerCase(Locale.ROOT); }
    public boolean isCreative() { return this == CREATIVE; }
    public static GameType byId(int id) { GameType[] v = values(); return id >= 0 && id < v.length ? v[id] : SURVIVAL; }
    public static GameType byName(String name) { for (GameType t : values()) if (t.getName().equals(name)) return t; return SURVIVAL; }
}
