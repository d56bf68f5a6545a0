// Stand-in for Minecraft's MinecraftServer: plain, not the game. Holds the levels, the player list,
// the commands and the tick count; the host (launcher) adds levels and drives the ticks.
package net.minecraft.server;

import java.util.ArrayList;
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
    private final Thread serverThread = Thread.currentThread();
    private final List<Runnable> pending = new ArrayList<>();
    private int tickCount;
    private boolean running = true;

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

    public java.util.Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public RegistryAccess registryAccess() { return RegistryAccess.global(); }

    public DimensionDataStorage getDataStorage() { return overworld().getDataStorage(); }

    public int getTickCount() { return tickCount; }

    /** Advances the server's tick counter and runs tasks queued with execute from other threads. */
    public void advanceTick() {
        tickCount++;
        runPending();
    }

    public void runPending() {
        List<Runnable> tasks;
        synchronized (pending) {
            tasks = new ArrayList<>(pending);
            pending.clear();
        }
        tasks.forEach(Runnable::run);
    }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else synchronized (pending) { pending.add(task); }
    }

    public boolean isRunning() { return running; }

    public void halt(boolean wait) { running = false; }

    public boolean isDedicatedServer() { return false; }

    public boolean isSingleplayer() { return true; }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, Vec3.ZERO, level, Commands.LEVEL_OWNERS, "Server", Component.literal("Server"), this, null);
    }

    @Override public void sendSystemMessage(Component message) {
        System.out.println("[Server] " + message.getString());
    }
}
