// Stand-in for Minecraft's MinecraftServer: plain, not the game. Holds the levels, the player list,
// the commands and the tick count; the host (launcher) adds levels and drives the ticks.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer implements CommandSource {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private int tickCount;
    /** The loot tables the data packs loaded, by id (the host loads them at start). */
    private final Map<net.minecraft.resources.Identifier, net.minecraft.world.level.storage.loot.LootTable> lootTables = new LinkedHashMap<>();

    public MinecraftServer() {
    }

    /** Adds a level under its dimension key (the host's start-up step). */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public ServerLevel overworld() {
        ServerLevel level = levels.get(Level.OVERWORLD);
        return level != null ? level : levels.values().stream().findFirst().orElse(null);
    }

    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public Map<net.minecraft.resources.Identifier, net.minecraft.world.level.storage.loot.LootTable> lootTables() { return lootTables; }

    public RegistryAccess registryAccess() { return RegistryAccess.global(); }

    public DimensionDataStorage getDataStorage() { return overworld().getDataStorage(); }

    public int getTickCount() { return tickCount; }

    /** Advances the server's tick counter (the host posts the tick events). */
    public void advanceTick() {
        tickCount++;
    }


    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, Vec3.ZERO, level, Commands.LEVEL_OWNERS, "Server", Component.literal("Server"), this, null);
    }

    @Override public void sendSystemMessage(Component message) {
        System.out.println("[Server] " + message.getString());
    }
}
