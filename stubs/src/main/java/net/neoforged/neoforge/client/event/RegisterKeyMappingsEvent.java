// Stand-in for NeoForge's RegisterKeyMappingsEvent: plain, not the game. Collects key mappings and categories.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> mappings = new ArrayList<>();
    private final List<KeyMapping.Category> categories = new ArrayList<>();

    public RegisterKeyMappingsEvent() {}

    public void register(KeyMapping key) {
        if (mappings.contains(key)) throw new IllegalArgumentException("Key mapping registered twice: " + key.getName());
        mappings.add(key);
    }

    public void registerCategory(KeyMapping.Category category) {
        if (categories.contains(category)) throw new IllegalArgumentException("Category registered twice: " + category);
        categories.add(category);
    }

    public List<KeyMapping> getMappings() { return mappings; }
}
