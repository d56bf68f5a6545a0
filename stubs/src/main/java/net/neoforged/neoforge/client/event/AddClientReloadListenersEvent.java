// Stand-in for NeoForge's AddClientReloadListenersEvent: plain, not the game. Collects reload listeners by id.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class AddClientReloadListenersEvent extends Event implements IModBusEvent {
    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    public AddClientReloadListenersEvent() {}

    public void addListener(Identifier id, PreparableReloadListener listener) {
        // Entries are kept only in insertion order here, whereas NeoForge's event also lets mods
        // declare ordering dependencies between listener ids.
        if (listeners.containsKey(id)) throw new IllegalArgumentException("Duplicate reload listener " + id);
        listeners.put(id, listener);
    }

    public Map<Identifier, PreparableReloadListener> getListeners() { return listeners; }
}
