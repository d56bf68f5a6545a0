// Stand-in for NeoForge's ServerStoppedEvent: plain, not the game.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) { super(server); }
}
