// Stand-in for Minecraft's TimeCommand: plain, not the game. /time set <ticks>: the day time of every level.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public class TimeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Unlike the game, only set with a bare tick count is registered: no add, query, day or
        // night words, or d, s, t units.
        dispatcher.register(Commands.literal("time").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("set").then(Commands.argument("time", StringArgumentType.greedyString())
                        .executes(c -> set(c.getSource(), StringArgumentType.getString(c, "time"))))));
    }

    private static int set(CommandSourceStack source, String text) {
        long time;
        try { time = Long.parseLong(text.trim()); } catch (NumberFormatException e) {
            source.sendFailure(Component.literal("Invalid time: " + text.trim()));
            return 0;
        }
        if (time < 0) { source.sendFailure(Component.literal("Time must not be less than 0, found " + time)); return 0; }
        for (ServerLevel level : source.getServer().getAllLevels()) level.setDayTime(time);
        source.sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return (int) Math.floorMod(time, 24000L);
    }
}
