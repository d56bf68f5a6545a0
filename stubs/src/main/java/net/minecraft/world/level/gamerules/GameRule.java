// Stand-in for Minecraft's GameRule: plain, not the game.
package net.minecraft.world.level.gamerules;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.serialization.Codec;
import java.util.function.ToIntFunction;
import net.minecraft.world.flag.FeatureFlagSet;

public final class GameRule<T> {
    private final GameRuleCategory category;
    private final GameRuleType type;
    private final ArgumentType<T> argument;
    private final VisitorCaller<T> visitorCaller;
    private final Codec<T> valueCodec;
    private final ToIntFunction<T> commandResult;
    private final T defaultValue;
    private final FeatureFlagSet requiredFeatures;

    public GameRule(GameRuleCategory category, GameRuleType type, ArgumentType<T> argument, VisitorCaller<T> visitorCaller,
                    Codec<T> valueCodec, ToIntFunction<T> commandResult, T defaultValue, FeatureFlagSet requiredFeatures) {
        this.category = category; this.type = type; this.argument = argument; this.visitorCaller = visitorCaller;
        this.valueCodec = valueCodec; this.commandResult = commandResult; this.defaultValue = defaultValue; this.requiredFeatures = requiredFeatures;
    }
    public GameRuleCategory category() { return category; }
    public ArgumentType<T> argument() { return argument; }
    public Codec<T> valueCodec() { return valueCodec; }
    public T defaultValue() { return defaultValue; }
    /** What /gamerule returns for a value. */
    public int commandResult(T value) { return commandResult.applyAsInt(value); }
    public FeatureFlagSet requiredFeatures() { return requiredFeatures; }

    public interface VisitorCaller<T> { void call(GameRuleTypeVisitor visitor, GameRule<T> rule); }
}
