// Stand-in for Minecraft's MappedRegistry: plain, not the game.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byNumber = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * This registry is never frozen, so entries can be added at any time; the game's registry
     * throws on register once it has been frozen.
     */
    @Override public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (byId.containsKey(entryKey.identifier())) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.identifier());
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.identifier());
        Holder.Reference<T> ref = new Holder.Reference<>(entryKey, value);
        byId.put(entryKey.identifier(), ref);
        byValue.put(value, ref);
        byNumber.add(ref);
        return ref;
    }

    @Override public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    @Override public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override public T getValue(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref == null ? null : ref.value();
    }

    @Override public boolean containsKey(Identifier id) { return byId.containsKey(id); }

    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) { return Optional.ofNullable(byId.get(entryKey.identifier())); }

    @Override public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }

    @Override public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override public Stream<Holder.Reference<T>> listElements() { return List.copyOf(byNumber).stream(); }

    @Override public Set<Identifier> keySet() { return java.util.Collections.unmodifiableSet(byId.keySet()); }

    @Override public int getId(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? -1 : byNumber.indexOf(ref);
    }

    @Override public T byId(int id) { return id >= 0 && id < byNumber.size() ? byNumber.get(id).value() : null; }

    @Override public int size() { return byNumber.size(); }

    @Override public Stream<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return listElements().filter(ref -> ref.tags().contains(tag)).map(ref -> (Holder<T>) ref);
    }

    /** Puts the entry with this id into the tag (how a loaded tag file is applied). */
    public void addToTag(TagKey<T> tag, Identifier id) {
        Holder.Reference<T> ref = byId.get(id);
        if (ref != null) ref.tags().add(tag);
    }

    @Override public Iterator<T> iterator() { return stream().iterator(); }

    @Override public String toString() { return "Registry[" + key.identifier() + " (" + byId.size() + ")]"; }
}
