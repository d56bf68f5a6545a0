// Stand-in for Minecraft's GameRules: plain, not the game. Values per level; unset rules read their default.
package net.minecraft.world.level.gamerules;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.serialization.Codec;
import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.flag.FeatureFlagSet;

public class GameRules {
    public static final GameRule<Boolean> KEEP_INVENTORY = bool(GameRuleCategory.PLAYER, false);
    public static final GameRule<Boolean> MOB_GRIEFING = bool(GameRuleCategory.MOBS, true);
    public static final GameRule<Boolean> SPAWN_MOBS = bool(GameRuleCategory.SPAWNING, true);
    public static final GameRule<Boolean> ADVANCE_TIME = bool(GameRuleCategory.UPDATES, true);
    public static final GameRule<Boolean> NATURAL_HEALTH_REGENERATION = bool(GameRuleCategory.PLAYER, true);
    public static final GameRule<Boolean> PVP = bool(GameRuleCategory.PLAYER, true);

    private static GameRule<Boolean> bool(GameRuleCategory category, boolean dflt) {
        return new GameRule<>(category, GameRuleType.BOOL, BoolArgumentType.bool(), GameRuleTypeVisitor::visitBoolean, Codec.BOOL, b -> b ? 1 : 0, dflt, FeatureFlagSet.of());
    }

    private final Map<GameRule<?>, Object> values = new IdentityHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) { Object v = values.get(rule); return v == null ? rule.defaultValue() : (T) v; }
    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) { values.put(rule, value); }
    public <T> void set(GameRule<T> rule, T value) { values.put(rule, value); }
}
