// Stand-in for Minecraft's Language: plain, not the game. The one place where translation keys are
// looked up; empty by default, the host injects the loaded lang file.
package net.minecraft.locale;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Language {
    private static volatile Language instance = new Language(Map.of());

    private final Map<String, String> entries;

    public Language(Map<String, String> entries) {
        this.entries = new ConcurrentHashMap<>(entries);
    }

    public static Language getInstance() { return instance; }

    public static void inject(Language language) { instance = language; }

    public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public boolean has(String key) { return entries.containsKey(key); }

    public Map<String, String> entries() { return java.util.Collections.unmodifiableMap(entries); }
}
