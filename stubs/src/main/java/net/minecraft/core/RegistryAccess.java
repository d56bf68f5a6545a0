// Stand-in for Minecraft's RegistryAccess: plain, not the game. One shared access over the built-in
// registries and the data-driven ones (damage types, biomes, dimensions) that the host fills.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    static RegistryAccess global() {
        return Global.INSTANCE;
    }

    final class Global implements RegistryAccess {
        static final Global INSTANCE = new Global();
        private final Map<ResourceKey<?>, Registry<?>> dynamic = new ConcurrentHashMap<>();

        /**
         * Only these three data-driven registries exist beside the built-in ones, so a lookup for
         * any other data-driven key gives an empty Optional, unlike a game server, which holds
         * them all.
         */
        private Global() {
            dynamic.put(Registries.DAMAGE_TYPE, new MappedRegistry<>(Registries.DAMAGE_TYPE));
            dynamic.put(Registries.BIOME, new MappedRegistry<>(Registries.BIOME));
            dynamic.put(Registries.DIMENSION, new MappedRegistry<>(Registries.DIMENSION));
        }

        @SuppressWarnings("unchecked")
        @Override public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> builtIn = BuiltInRegistries.REGISTRY.getValue(key.identifier());
            if (builtIn != null) return Optional.of((Registry<E>) builtIn);
            return Optional.ofNullable((Registry<E>) dynamic.get(key));
        }
    }
}
