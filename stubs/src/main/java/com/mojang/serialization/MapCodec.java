// Stand-in for DataFixerUpper's MapCodec: plain, not the library. Reads and writes named fields of a map.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Fields are read from and written to a plain Map here, not through DynamicOps, MapLike and
 * RecordBuilder as in DataFixerUpper.
 */
public abstract class MapCodec<A> {
    public abstract void encode(A value, Map<String, Object> out);

    public abstract A decode(Map<String, Object> in);

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override public void encode(A v, Map<String, Object> out) {}
            @Override public A decode(Map<String, Object> in) { return value.get(); }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override public void encode(S v, Map<String, Object> out) { self.encode(from.apply(v), out); }
            @Override public S decode(Map<String, Object> in) { return to.apply(self.decode(in)); }
        };
    }

    @SuppressWarnings("unchecked")
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return Codec.of(v -> { Map<String, Object> out = new LinkedHashMap<>(); self.encode(v, out); return out; },
                o -> self.decode((Map<String, Object>) o));
    }
}
