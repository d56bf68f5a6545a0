/*
 * Pairs an encoder and a decoder for one value type over a buffer type, and builds larger codecs
 * from smaller ones. of wraps two lambdas, map converts between a wire type and a domain type,
 * apply hands the codec to a transform such as a list builder, and composite writes a fixed number
 * of fields one after another. Decoding must read fields in exactly the order encoding wrote them,
 * which each composite keeps.
 */
package com.valmetra.compat.network;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface StreamCodec<B, V> {
    /**
     * Returns an anonymous codec that simply forwards to the two lambdas; neither is checked for
     * null.
     */
    static <B, V> StreamCodec<B, V> of(BiConsumer<B, V> encoder, Function<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public void encode(B buffer, V value) {
                encoder.accept(buffer, value);
            }

            @Override
            public V decode(B buffer) {
                return decoder.apply(buffer);
            }
        };
    }

    /**
     * Writes no bytes and decodes to the same instance every time, which suits payloads that carry
     * no data.
     */
    static <B, V> StreamCodec<B, V> unit(V value) {
        return of((buffer, ignored) -> {
        }, buffer -> value);
    }

    void encode(B buffer, V value);

    V decode(B buffer);

    /**
     * Encoding applies toWire before writing; decoding reads first and then applies fromWire. For
     * an Integer codec mapped to a record, toWire extracts the int and fromWire builds the record.
     */
    default <T> StreamCodec<B, T> map(Function<V, T> fromWire, Function<T, V> toWire) {
        return of((buffer, value) -> encode(buffer, toWire.apply(value)),
                buffer -> fromWire.apply(decode(buffer)));
    }

    /**
     * Lets a transform such as ByteBufCodecs.list(limit) be chained as codec.apply(list(16)).
     */
    default <T> StreamCodec<B, T> apply(Function<StreamCodec<B, V>, StreamCodec<B, T>> transform) {
        return transform.apply(this);
    }

    /**
     * A one-field value: the getter pulls the field out for writing and the factory rebuilds the
     * value from it.
     */
    static <B, V, T1> StreamCodec<B, V> composite(
            StreamCodec<B, T1> field1, Function<V, T1> get1, Function<T1, V> factory
    ) {
        return of((buffer, value) -> field1.encode(buffer, get1.apply(value)),
                buffer -> factory.apply(field1.decode(buffer)));
    }

    /**
     * Java evaluates the factory's arguments left to right, so field1 is decoded before field2,
     * mirroring the write order.
     */
    static <B, V, T1, T2> StreamCodec<B, V> composite(
            StreamCodec<B, T1> field1, Function<V, T1> get1,
            StreamCodec<B, T2> field2, Function<V, T2> get2,
            BiFunction<T1, T2, V> factory
    ) {
        // Field order here must match the factory's argument order on decode; swapping two fields
        // of the same type would silently exchange their values.
        return of((buffer, value) -> {
            field1.encode(buffer, get1.apply(value));
            field2.encode(buffer, get2.apply(value));
        }, buffer -> factory.apply(field1.decode(buffer), field2.decode(buffer)));
    }

    /**
     * Same scheme with three fields: a value with fields a, b, c is written as a, then b, then c,
     * and read back in that order.
     */
    static <B, V, T1, T2, T3> StreamCodec<B, V> composite(
            StreamCodec<B, T1> field1, Function<V, T1> get1,
            StreamCodec<B, T2> field2, Function<V, T2> get2,
            StreamCodec<B, T3> field3, Function<V, T3> get3,
            Function3<T1, T2, T3, V> factory
    ) {
        return of((buffer, value) -> {
            field1.encode(buffer, get1.apply(value));
            field2.encode(buffer, get2.apply(value));
            field3.encode(buffer, get3.apply(value));
        }, buffer -> factory.apply(field1.decode(buffer), field2.decode(buffer),
                field3.decode(buffer)));
    }

    /**
     * Four-field form; each getter runs once per encode, in field order.
     */
    static <B, V, T1, T2, T3, T4> StreamCodec<B, V> composite(
            StreamCodec<B, T1> field1, Function<V, T1> get1,
            StreamCodec<B, T2> field2, Function<V, T2> get2,
            StreamCodec<B, T3> field3, Function<V, T3> get3,
            StreamCodec<B, T4> field4, Function<V, T4> get4,
            Function4<T1, T2, T3, T4, V> factory
    ) {
        return of((buffer, value) -> {
            field1.encode(buffer, get1.apply(value));
            field2.encode(buffer, get2.apply(value));
            field3.encode(buffer, get3.apply(value));
            field4.encode(buffer, get4.apply(value));
        }, buffer -> factory.apply(field1.decode(buffer), field2.decode(buffer),
                field3.decode(buffer), field4.decode(buffer)));
    }

    /**
     * Five-field form; if a later field codec throws, bytes already written for earlier fields
     * stay in the buffer.
     */
    static <B, V, T1, T2, T3, T4, T5> StreamCodec<B, V> composite(
            StreamCodec<B, T1> field1, Function<V, T1> get1,
            StreamCodec<B, T2> field2, Function<V, T2> get2,
            StreamCodec<B, T3> field3, Function<V, T3> get3,
            StreamCodec<B, T4> field4, Function<V, T4> get4,
            StreamCodec<B, T5> field5, Function<V, T5> get5,
            Function5<T1, T2, T3, T4, T5, V> factory
    ) {
        return of((buffer, value) -> {
            field1.encode(buffer, get1.apply(value));
            field2.encode(buffer, get2.apply(value));
            field3.encode(buffer, get3.apply(value));
            field4.encode(buffer, get4.apply(value));
            field5.encode(buffer, get5.apply(value));
        }, buffer -> factory.apply(field1.decode(buffer), field2.decode(buffer),
                field3.decode(buffer), field4.decode(buffer), field5.decode(buffer)));
    }

    /**
     * Six fields is the largest arity here; a value with more fields needs nested composites or a
     * hand-written codec built with of.
     */
    static <B, V, T1, T2, T3, T4, T5, T6> StreamCodec<B, V> composite(
            StreamCodec<B, T1> field1, Function<V, T1> get1,
            StreamCodec<B, T2> field2, Function<V, T2> get2,
            StreamCodec<B, T3> field3, Function<V, T3> get3,
            StreamCodec<B, T4> field4, Function<V, T4> get4,
            StreamCodec<B, T5> field5, Function<V, T5> get5,
            StreamCodec<B, T6> field6, Function<V, T6> get6,
            Function6<T1, T2, T3, T4, T5, T6, V> factory
    ) {
        return of((buffer, value) -> {
            field1.encode(buffer, get1.apply(value));
            field2.encode(buffer, get2.apply(value));
            field3.encode(buffer, get3.apply(value));
            field4.encode(buffer, get4.apply(value));
            field5.encode(buffer, get5.apply(value));
            // The sixth field is written last and so is decoded last, after field5.
            field6.encode(buffer, get6.apply(value));
        }, buffer -> factory.apply(field1.decode(buffer), field2.decode(buffer),
                field3.decode(buffer), field4.decode(buffer), field5.decode(buffer),
                field6.decode(buffer)));
    }
}
