// Stand-in for DataFixerUpper's Codec: plain, not the library. Encodes to a plain tree of
// Map<String,Object>, List<Object>, Number, String and Boolean, and decodes from it.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Bad data or values throw IllegalArgumentException in this stub, where DataFixerUpper's Codec
 * reports an error DataResult through DynamicOps instead.
 */
public interface Codec<A> {
    Object encode(A value);

    A decode(Object data);

    static <A> Codec<A> of(Function<? super A, Object> encoder, Function<Object, ? extends A> decoder) {
        return new Codec<>() {
            @Override public Object encode(A value) { return encoder.apply(value); }
            @Override public A decode(Object data) { return decoder.apply(data); }
        };
    }

    Codec<Boolean> BOOL = of(b -> b, o -> o instanceof Number n ? n.intValue() != 0 : (Boolean) o);
    Codec<Integer> INT = of(i -> i, o -> ((Number) o).intValue());
    Codec<Long> LONG = of(l -> l, o -> ((Number) o).longValue());
    Codec<Float> FLOAT = of(f -> f, o -> ((Number) o).floatValue());
    Codec<Double> DOUBLE = of(d -> d, o -> ((Number) o).doubleValue());
    Codec<String> STRING = of(s -> s, o -> (String) o);

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max, v -> "Value " + v + " outside of range [" + min + ":" + max + "]");
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.validate(v -> v >= min && v <= max, v -> "Value " + v + " outside of range [" + min + ":" + max + "]");
    }

    default Codec<A> validate(java.util.function.Predicate<A> ok, Function<A, String> message) {
        Codec<A> self = this;
        return of(v -> { if (!ok.test(v)) throw new IllegalArgumentException(message.apply(v)); return self.encode(v); },
                o -> { A v = self.decode(o); if (!ok.test(v)) throw new IllegalArgumentException(message.apply(v)); return v; });
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return of(map -> {
            Map<String, Object> out = new LinkedHashMap<>();
            // Keys become strings through String.valueOf of their encoded form, while the library
            // encodes keys with its DynamicOps.
            map.forEach((k, v) -> out.put(String.valueOf(keyCodec.encode(k)), valueCodec.encode(v)));
            return out;
        }, o -> {
            Map<K, V> out = new LinkedHashMap<>();
            ((Map<?, ?>) o).forEach((k, v) -> out.put(keyCodec.decode(k), valueCodec.decode(v)));
            return out;
        });
    }

    default Codec<List<A>> listOf() {
        return listOf(0, Integer.MAX_VALUE);
    }

    default Codec<List<A>> listOf(int min, int max) {
        Codec<A> self = this;
        return of(list -> {
            if (list.size() < min || list.size() > max) throw new IllegalArgumentException("List size " + list.size() + " outside [" + min + ":" + max + "]");
            List<Object> out = new ArrayList<>();
            for (A a : list) out.add(self.encode(a));
            return out;
        }, o -> {
            List<?> in = (List<?>) o;
            if (in.size() < min || in.size() > max) throw new IllegalArgumentException("List size " + in.size() + " outside [" + min + ":" + max + "]");
            List<A> out = new ArrayList<>();
            for (Object e : in) out.add(self.decode(e));
            return out;
        });
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(s -> self.encode(from.apply(s)), o -> to.apply(self.decode(o)));
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public void encode(A value, Map<String, Object> out) { out.put(name, self.encode(value)); }
            @Override public A decode(Map<String, Object> in) {
                if (!in.containsKey(name)) throw new IllegalArgumentException("No key " + name);
                return self.decode(in.get(name));
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public void encode(Optional<A> value, Map<String, Object> out) { value.ifPresent(v -> out.put(name, self.encode(v))); }
            @Override public Optional<A> decode(Map<String, Object> in) {
                return in.containsKey(name) ? Optional.of(self.decode(in.get(name))) : Optional.empty();
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public void encode(A value, Map<String, Object> out) {
                if (!java.util.Objects.equals(value, defaultValue)) out.put(name, self.encode(value));
            }
            @Override public A decode(Map<String, Object> in) {
                return in.containsKey(name) ? self.decode(in.get(name)) : defaultValue;
            }
        };
    }
}
