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

    public static <T, R> Function<T, R> memoize(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return key -> cache.computeIfAbsent(key, function);
    }

    public static <T, U, R> BiFunction<T, U, R> memoize(BiFunction<T, U, R> function) {
        Map<java.util.List<Object>, R> cache = new ConcurrentHashMap<>();
        return (a, b) -> cache.computeIfAbsent(java.util.Arrays.asList(a, b), k -> function.apply(a, b));
    }
}
