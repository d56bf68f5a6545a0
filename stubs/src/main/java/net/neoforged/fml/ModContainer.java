// Stand-in for FML's ModContainer: plain, not the game. Holds the mod id, its mod bus, its configs
// and extension points.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensionPoints = new HashMap<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() { return modId; }
    public String getNamespace() { return modId; }
    public IEventBus getEventBus() { return eventBus; }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        ModConfig config = new ModConfig(type, spec, this, fileName);
        configs.add(config);
        // Loads the spec as soon as it is registered, unlike NeoForge, where registering only
        // tracks the config and its file is read later during mod loading.
        spec.load();
    }

    public List<ModConfig> getConfigs() { return configs; }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }
}
