// Stand-in for Minecraft's DimensionDataStorage: plain, not the game (kept in memory).
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        // Minecraft's version first loads stored data from disk; this stub only constructs.
        return (T) cache.computeIfAbsent(type, t -> type.constructor().get());
    }
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) { return (T) cache.get(type); }
    public <T extends SavedData> void set(SavedDataType<T> type, T data) { cache.put(type, data); }
    public Map<SavedDataType<?>, SavedData> all() { return cache; }
}
