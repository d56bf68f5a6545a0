// Stand-in for Minecraft's Util: plain, not the game.
package net.minecraft.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class Util {
    private Util() {}

    public static long getMillis() { return getNanos() / 1_000_000L; }

    public static long getNanos() { return System.nanoTime(); }

    public static long getEpochMillis() { return System.currentTimeMillis(); }

    public static <T, R> Function<T, R> memoize(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return key -> cache.computeIfAbsent(key, function);
    }

    public static <T, U, R> BiFunction<T, U, R> memoize(BiFunction<T, U, R> function) {
        Map<java.util.List<Object>, R> cache = new ConcurrentHashMap<>();
        return (a, b) -> cache.computeIfAbsent(java.util.Arrays.asList(a, b), k -> function.apply(a, b));
    }

    public static <T> T make(T object, java.util.function.Consumer<? super T> init) {
        init.accept(object);
        return object;
    }

    public static <T> T make(java.util.function.Supplier<T> supplier) { return supplier.get(); }

    public static String makeDescriptionId(String type, net.minecraft.resources.Identifier id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
}
