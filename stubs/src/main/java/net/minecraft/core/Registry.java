// Stand-in for Minecraft's Registry: plain, not the game.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    T getValue(Identifier id);

    default T getValue(ResourceKey<T> key) { return key == null ? null : getValue(key.identifier()); }



    boolean containsKey(Identifier id);

    default boolean containsKey(ResourceKey<T> key) { return containsKey(key.identifier()); }

    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    Optional<Holder.Reference<T>> get(Identifier id);

    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
    }

    Holder<T> wrapAsHolder(T value);

    Stream<Holder.Reference<T>> listElements();

    default Stream<T> stream() { return listElements().map(Holder.Reference::value); }

    Set<Identifier> keySet();

    int getId(T value);

    T byId(int id);

    int size();

    Stream<Holder<T>> getTagOrEmpty(TagKey<T> tag);

    /** Adds a value; the stand-in's registration path (the game fills registries at boot). */
    Holder.Reference<T> register(ResourceKey<T> key, T value);

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.register(ResourceKey.create(registry.key(), id), value);
        return value;
    }

    /**
     * The string is parsed, so a namespaced name such as mymod:thing keeps its own namespace here;
     * the game puts the whole string into the default namespace.
     */
    static <V, T extends V> T register(Registry<V> registry, String name, T value) {
        return register(registry, Identifier.parse(name), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.register(ResourceKey.create(registry.key(), id), value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return registry.register(key, value);
    }
}
