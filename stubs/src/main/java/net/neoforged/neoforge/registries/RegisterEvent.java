// Stand-in for NeoForge's RegisterEvent (one per registry, posted on the mod bus): plain, not the game.
// Values registered through it go into the given stand-in registry (when there is one) and are kept
// in a list a launcher can read.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;
    private final Map<Identifier, Object> registered = new LinkedHashMap<>();

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }



    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> void register(ResourceKey<? extends Registry<T>> key, Identifier id, Supplier<T> valueSupplier) {
        if (!key.equals(registryKey)) return;
        if (registered.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key);
        T value = valueSupplier.get();
        registered.put(id, value);
        if (registry != null) Registry.register((Registry) registry, id, value);
    }

}
