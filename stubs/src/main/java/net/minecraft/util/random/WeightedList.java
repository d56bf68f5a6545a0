// Stand-in for Minecraft's WeightedList: plain, not the game.
package net.minecraft.util.random;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.util.RandomSource;

public final class WeightedList<E> {
    private final List<Weighted<E>> items;
    private final int totalWeight;

    private WeightedList(List<Weighted<E>> items) {
        this.items = List.copyOf(items);
        int sum = 0;
        // Sums the weights in an int with no overflow check, unlike the game, which throws when
        // the total passes Integer.MAX_VALUE.
        for (Weighted<E> w : items) sum += w.weight();
        this.totalWeight = sum;
    }

    public static <E> WeightedList<E> of() { return new WeightedList<>(List.of()); }

    public static <E> WeightedList<E> of(E value) { return new WeightedList<>(List.of(new Weighted<>(value, 1))); }

    @SafeVarargs
    public static <E> WeightedList<E> of(Weighted<E>... items) { return new WeightedList<>(List.of(items)); }

    public static <E> WeightedList<E> of(List<Weighted<E>> items) { return new WeightedList<>(items); }

    public static <E> Builder<E> builder() { return new Builder<>(); }

    public boolean isEmpty() { return items.isEmpty(); }

    public List<Weighted<E>> unwrap() { return items; }

    public Optional<E> getRandom(RandomSource random) {
        if (totalWeight == 0) return Optional.empty();
        int pick = random.nextInt(totalWeight);
        for (Weighted<E> w : items) {
            pick -= w.weight();
            if (pick < 0) return Optional.of(w.value());
        }
        return Optional.empty();
    }

    public static class Builder<E> {
        private final List<Weighted<E>> list = new ArrayList<>();

        public Builder<E> add(E value) { return add(value, 1); }

        public Builder<E> add(E value, int weight) {
            list.add(new Weighted<>(value, weight));
            return this;
        }

        public List<Weighted<E>> getList() { return list; }

        public boolean removeIf(Predicate<Weighted<E>> filter) { return list.removeIf(filter); }

        public WeightedList<E> build() { return new WeightedList<>(list); }
    }
}
