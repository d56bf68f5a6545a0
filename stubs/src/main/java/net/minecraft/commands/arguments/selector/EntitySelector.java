// Stand-in for Minecraft's EntitySelector: plain, not the game. Supports @s, @p, @a, @r, @e,
// a player name and a UUID.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntitySelector {
    private final String text;
    private final boolean playersOnly;

    public EntitySelector(String text, boolean playersOnly) {
        this.text = text;
        this.playersOnly = playersOnly;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : findEntities(source)) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /**
     * No permission check is made: the game refuses @ selectors to a source without the needed
     * permission level, while this stub resolves them for any source.
     */
    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = new ArrayList<>(source.getServer().getPlayerList().getPlayers());
        switch (text) {
            case "@s": {
                Entity self = source.getEntity();
                return self == null || (playersOnly && !(self instanceof ServerPlayer)) ? List.of() : List.of(self);
            }
            case "@a":
                return players;
            case "@p":
                return players.stream().min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition()))).map(List::of).orElse(List.of());
            case "@r":
                if (players.isEmpty()) return List.of();
                return List.of(players.get(source.getLevel().getRandom().nextInt(players.size())));
            case "@e": {
                List<Entity> all = new ArrayList<>();
                for (ServerLevel level : source.getServer().getAllLevels()) {
                    for (Entity e : level.getAllEntities()) if (e != null && e.isAlive()) all.add(e);
                }
                return all;
            }
            default:
                break;
        }
        ServerPlayer byName = source.getServer().getPlayerList().getPlayerByName(text);
        if (byName != null) return List.of(byName);
        try {
            UUID id = UUID.fromString(text);
            for (ServerLevel level : source.getServer().getAllLevels()) {
                Entity e = level.getEntity(id);
                if (e != null) return List.of(e);
            }
        } catch (IllegalArgumentException ignored) {
        }
        return List.of();
    }
}
