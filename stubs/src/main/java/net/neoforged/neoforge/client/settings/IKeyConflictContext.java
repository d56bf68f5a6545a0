// Stand-in for NeoForge's IKeyConflictContext: plain, not the game.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
