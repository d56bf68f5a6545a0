// Stand-in for NeoForge's DeferredHolder: plain, not the game. Bound to its value when the
// registry-fill event for its registry runs; get() before that throws, as the real one does.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) { return new DeferredHolder<>(key); }

    void bind(T value) { this.value = value; }

    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return value;
    }

    @Override
    public R value() { return get(); }

    @Override
    public boolean isBound() { return value != null; }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    @Override
    public boolean is(ResourceKey<R> other) { return key.equals(other); }
    public Identifier getId() { return key.identifier(); }
    public ResourceKey<R> getKey() { return key; }

    @Override
    public String toString() { return "DeferredHolder{" + key + "}"; }
}
