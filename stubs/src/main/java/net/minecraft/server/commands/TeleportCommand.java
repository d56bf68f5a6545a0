// Stand-in for Minecraft's TeleportCommand: plain, not the game. `/tp` and `/teleport`: <x y z>, <destination>,
// <targets> <x y z>, <targets> <destination> (targets and destination as a selector, player name or UUID; ~ for relative).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

public final class TeleportCommand {
    private TeleportCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : List.of("tp", "teleport"))
            dispatcher.register(Commands.literal(name).requires(Commands.hasPermission(2))
                .then(Commands.argument("args", StringArgumentType.greedyString()).executes(c -> teleport(c.getSource(), StringArgumentType.getString(c, "args")))));
    }

    private static int teleport(CommandSourceStack source, String args) throws CommandSyntaxException {
        String[] a = args.trim().split("\\s+");
        if (a.length != 1 && a.length != 2 && a.length != 3 && a.length != 4) { source.sendFailure(Component.literal("Usage: /tp [targets] <x y z | destination>")); return 0; }
        List<? extends Entity> targets = a.length == 2 || a.length == 4 ? entities(source, a[0]) : source.getEntity() == null ? List.of() : List.of(source.getEntity());
        if (targets.isEmpty()) throw EntityArgument.NO_ENTITIES_FOUND.create();
        ServerLevel level = source.getLevel();
        Vec3 to;
        String where;
        if (a.length <= 2) {
            List<? extends Entity> found = entities(source, a[a.length - 1]);
            if (found.size() != 1) throw found.isEmpty() ? EntityArgument.NO_ENTITIES_FOUND.create() : EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
            Entity destination = found.get(0);
            level = (ServerLevel) destination.level();
            to = destination.position();
            where = destination.getName().getString();
        } else {
            int i = a.length - 3;
            Vec3 base = source.getPosition();
            try {
                to = new Vec3(coord(a[i], base.x), coord(a[i + 1], base.y), coord(a[i + 2], base.z));
            } catch (NumberFormatException e) {
                source.sendFailure(Component.literal("Invalid position: " + String.join(" ", a[i], a[i + 1], a[i + 2])));
                return 0;
            }
            where = String.format(java.util.Locale.ROOT, "%.2f, %.2f, %.2f", to.x, to.y, to.z);
        }
        int moved = 0;
        for (Entity e : targets) {
            // NeoForge's hook: the teleport may be cancelled or sent elsewhere
            EntityTeleportEvent.TeleportCommand event = NeoForge.EVENT_BUS.post(new EntityTeleportEvent.TeleportCommand(e, level, to));
            if (event.isCanceled()) continue;
            Vec3 at = event.getTarget();
            if (!e.teleportTo(level, at.x, at.y, at.z, Set.of(), e.getYRot(), e.getXRot(), true)) continue;
            // the game's /tp: the teleport left no motion, and the entity stands where it arrives (a glider glides on)
            if (!(e instanceof LivingEntity living && living.isFallFlying())) e.setOnGround(true);
            moved++;
        }
        if (moved == 0) { source.sendFailure(Component.literal("Could not teleport " + targets.get(0).getName().getString())); return 0; }
        String who = moved == 1 ? targets.get(0).getName().getString() : moved + " entities";
        source.sendSuccess(() -> Component.literal("Teleported " + who + " to " + where), true);
        return moved;
    }

    private static List<? extends Entity> entities(CommandSourceStack source, String text) throws CommandSyntaxException {
        return new EntitySelector(text, false).findEntities(source);
    }

    /** A coordinate word: a number, or ~ / ~n relative to base. */
    public static double coord(String s, double base) {
        return s.startsWith("~") ? base + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0) : Double.parseDouble(s);
    }
}
