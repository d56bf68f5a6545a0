// Stand-in for Minecraft's GameRuleCommand: plain, not the game. /gamerule <rule> [value]: a rule of the
// game-rule registry (vanilla's and the mods'), read, or parsed by its own argument type and set on every level.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gamerules.GameRule;

public class GameRuleCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("gamerule").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("rule", StringArgumentType.greedyString())
                        .executes(c -> run(c.getSource(), StringArgumentType.getString(c, "rule")))));
    }

    private static int run(CommandSourceStack source, String args) throws CommandSyntaxException {
        String[] a = args.trim().split("\\s+", 2);
        Identifier id = Identifier.tryParse(a[0]);
        GameRule<?> rule = id == null ? null : BuiltInRegistries.GAME_RULE.getValue(id);
        if (rule == null) { source.sendFailure(Component.literal("Unknown game rule: " + a[0])); return 0; }
        return a.length < 2 ? query(source, a[0], rule) : set(source, a[0], rule, a[1]);
    }

    private static <T> int query(CommandSourceStack source, String name, GameRule<T> rule) {
        T value = source.getLevel().getGameRules().get(rule);
        source.sendSuccess(() -> Component.literal("Gamerule " + name + " is currently set to: " + value), false);
        return rule.commandResult(value);
    }

    private static <T> int set(CommandSourceStack source, String name, GameRule<T> rule, String text) throws CommandSyntaxException {
        T value = rule.argument().parse(new StringReader(text.trim()));
        for (ServerLevel level : source.getServer().getAllLevels()) level.getGameRules().set(rule, value, source.getServer());
        source.sendSuccess(() -> Component.literal("Gamerule " + name + " is now set to: " + value), true);
        return rule.commandResult(value);
    }
}
