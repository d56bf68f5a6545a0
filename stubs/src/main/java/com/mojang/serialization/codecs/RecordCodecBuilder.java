// Stand-in for DataFixerUpper's RecordCodecBuilder: plain, not the library.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function14;
import com.mojang.datafixers.util.Function6;
import com.mojang.datafixers.util.Function8;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** One field of a record codec (a map codec plus its getter), or a whole record when built by apply. */
public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> field;
    private final Function<O, F> getter;

    private RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
        this.field = field;
        this.getter = getter;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(codec, getter);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> built = builder.apply(new Instance<>());
        return built.field;
    }

    public static final class Instance<O> {
        static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> factory) {
            MapCodec<O> codec = new MapCodec<>() {
                @Override public void encode(O value, Map<String, Object> out) {
                    for (RecordCodecBuilder<O, ?> f : fields) write(f, value, out);
                }
                @Override public O decode(Map<String, Object> in) {
                    Object[] values = new Object[fields.size()];
                    // Fields decode in group order, and the first failing field throws; the
                    // library reports the failure in a DataResult instead.
                    for (int i = 0; i < values.length; i++) values[i] = fields.get(i).field.decode(in);
                    return factory.apply(values);
                }
            };
            return new RecordCodecBuilder<>(codec, Function.identity());
        }

        private static <O, F> void write(RecordCodecBuilder<O, F> f, O value, Map<String, Object> out) {
            f.field.encode(f.getter.apply(value), out);
        }

        public <A> RecordCodecBuilder<O, A> point(A value) {
            return new RecordCodecBuilder<>(MapCodec.unit(() -> value), o -> value);
        }

        /**
         * Only groups of 6, 8 and 14 fields exist in this stub, while DataFixerUpper's Instance
         * offers group for every size from 1 to 16.
         */
        public <F1, F2, F3, F4, F5, F6> P6<O, F1, F2, F3, F4, F5, F6> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6) { return new P6<>(f1, f2, f3, f4, f5, f6); }
        public <F1, F2, F3, F4, F5, F6, F7, F8> P8<O, F1, F2, F3, F4, F5, F6, F7, F8> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8) { return new P8<>(f1, f2, f3, f4, f5, f6, f7, f8); }
        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14> P14<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9, RecordCodecBuilder<O, F10> f10, RecordCodecBuilder<O, F11> f11, RecordCodecBuilder<O, F12> f12, RecordCodecBuilder<O, F13> f13, RecordCodecBuilder<O, F14> f14) { return new P14<>(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14); }
    }

    /** The fields a group collects, in order. */
    public static class Fields<O> {
        final List<RecordCodecBuilder<O, ?>> fields;
        Fields(RecordCodecBuilder<O, ?>[] fields) { this.fields = List.of(fields); }
    }

    public static final class P6<O, F1, F2, F3, F4, F5, F6> extends Fields<O> {
        @SafeVarargs P6(RecordCodecBuilder<O, ?>... fields) { super(fields); }
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function6<F1, F2, F3, F4, F5, F6, O> factory) {
            return Instance.build(fields, v -> factory.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5]));
        }
    }

    public static final class P8<O, F1, F2, F3, F4, F5, F6, F7, F8> extends Fields<O> {
        @SafeVarargs P8(RecordCodecBuilder<O, ?>... fields) { super(fields); }
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function8<F1, F2, F3, F4, F5, F6, F7, F8, O> factory) {
            return Instance.build(fields, v -> factory.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7]));
        }
    }

    public static final class P14<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14> extends Fields<O> {
        @SafeVarargs P14(RecordCodecBuilder<O, ?>... fields) { super(fields); }
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function14<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, O> factory) {
            return Instance.build(fields, v -> factory.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8], (F10) v[9], (F11) v[10], (F12) v[11], (F13) v[12], (F14) v[13]));
        }
    }
}
