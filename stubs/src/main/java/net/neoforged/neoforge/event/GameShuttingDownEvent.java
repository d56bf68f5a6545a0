// Stand-in for NeoForge's GameShuttingDownEvent: plain, not the game.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class GameShuttingDownEvent extends Event {
    public GameShuttingDownEvent() {}
}
