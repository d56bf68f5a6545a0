// Stand-in for Minecraft's GameRules: plain, not the game. Values per level; unset rules read their default.
// The vanilla rules are entries of the game-rule registry, as the mods' are.
package net.minecraft.world.level.gamerules;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.serialization.Codec;
import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.flag.FeatureFlagSet;

public class GameRules {
    public static final GameRule<Boolean> KEEP_INVENTORY = bool("keep_inventory", GameRuleCategory.PLAYER, false);
    public static final GameRule<Boolean> MOB_GRIEFING = bool("mob_griefing", GameRuleCategory.MOBS, true);
    public static final GameRule<Boolean> SPAWN_MOBS = bool("spawn_mobs", GameRuleCategory.SPAWNING, true);
    public static final GameRule<Boolean> ADVANCE_TIME = bool("advance_time", GameRuleCategory.UPDATES, true);
    public static final GameRule<Boolean> NATURAL_HEALTH_REGENERATION = bool("natural_health_regeneration", GameRuleCategory.PLAYER, true);
    public static final GameRule<Boolean> PVP = bool("pvp", GameRuleCategory.PLAYER, true);

    private static GameRule<Boolean> bool(String name, GameRuleCategory category, boolean dflt) {
        return Registry.register(BuiltInRegistries.GAME_RULE, Identifier.withDefaultNamespace(name),
                new GameRule<>(category, GameRuleType.BOOL, BoolArgumentType.bool(), GameRuleTypeVisitor::visitBoolean, Codec.BOOL, b -> b ? 1 : 0, dflt, FeatureFlagSet.of()));
    }

    private final Map<GameRule<?>, Object> values = new IdentityHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) { Object v = values.get(rule); return v == null ? rule.defaultValue() : (T) v; }
    /**
     * The server argument is ignored, so setting a rule here notifies nothing, unlike the game.
     */
    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) { values.put(rule, value); }
    public <T> void set(GameRule<T> rule, T value) { values.put(rule, value); }
}
