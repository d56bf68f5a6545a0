/*
 * Supplies stream codecs for primitives, vectors, UUIDs, bounded strings and bounded lists over
 * Netty buffers. Fixed-width codecs call ByteBuf directly, while the variable-length, UUID and
 * string codecs go through a FriendlyByteBuf view of the same buffer. list returns a transform
 * meant for StreamCodec.apply.
 */
package com.valmetra.compat.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class ByteBufCodecs {
    private ByteBufCodecs() {
    }

    /**
     * Reuses the buffer when it already is a FriendlyByteBuf; otherwise it wraps it, so reads and
     * writes still land in the underlying buffer.
     */
    private static FriendlyByteBuf friendly(ByteBuf buffer) {
        return buffer instanceof FriendlyByteBuf packet ? packet : new FriendlyByteBuf(buffer);
    }

    public static final StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((b, v) -> b.writeByte(v), ByteBuf::readByte);
    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    public static final StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    /**
     * Variable-length, unlike the four bytes INT always takes.
     */
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((b, v) -> friendly(b).m_130130_(v),
            b -> friendly(b).m_130242_());
    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of((b, v) -> friendly(b).m_130103_(v),
            b -> friendly(b).m_130258_());
    public static final StreamCodec<ByteBuf, UUID> UUID_CODEC = StreamCodec.of((b, v) -> friendly(b).m_130077_(v),
            b -> friendly(b).m_130259_());
    /**
     * Components go out and come back in the constructor's argument order; each double is eight
     * bytes, 24 in all.
     */
    public static final StreamCodec<ByteBuf, Vec3> VEC3 = StreamCodec.of((b, v) -> b.writeDouble(v.f_82479_)
            .writeDouble(v.f_82480_).writeDouble(v.f_82481_),
            b -> new Vec3(b.readDouble(), b.readDouble(), b.readDouble()));
    public static final StreamCodec<ByteBuf, Vector3fc> VECTOR3F = StreamCodec.of((b, v) -> b.writeFloat(v.x())
            .writeFloat(v.y()).writeFloat(v.z()), b -> new Vector3f(b.readFloat(), b.readFloat(), b.readFloat()));
    /**
     * The same maxLength bounds both writing and reading.
     */
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buffer, value) -> friendly(buffer).m_130072_(value, maxLength),
                buffer -> friendly(buffer).m_130136_(maxLength));
    }

    /**
     * Used as codec.apply(ByteBufCodecs.list(16)); the limit is checked on both the encode and the
     * decode side.
     */
    public static <T> Function<StreamCodec<ByteBuf, T>, StreamCodec<ByteBuf, List<T>>> list(int limit) {
        return element -> StreamCodec.of((buffer, values) -> {
            if (values.size() > limit) {
                throw new EncoderException("List exceeds " + limit);
            }
            // The length prefix comes first so the decoder knows how many elements to read.
            VAR_INT.encode(buffer, values.size());
            for (T value : values) {
                element.encode(buffer, value);
            }
        }, buffer -> {
            int size = VAR_INT.decode(buffer);
            // Checked before allocating, so a bad length from the wire fails here rather than
            // sizing a huge ArrayList; a negative value cannot pass.
            if (size < 0 || size > limit) {
                throw new DecoderException("Invalid list length " + size);
            }
            ArrayList<T> values = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                values.add(element.decode(buffer));
            }
            // The result is immutable, and List.copyOf throws if any decoded element is null.
            return List.copyOf(values);
        });
    }
}
