// Stand-in for NeoForge's ServerLifecycleEvent: plain, not the game.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public abstract class ServerLifecycleEvent extends Event {
    protected final MinecraftServer server;

    protected ServerLifecycleEvent(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
}
