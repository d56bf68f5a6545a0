// Stand-in for Minecraft's ByteBufCodecs: plain, not the game. Real encodings on a netty ByteBuf.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of((b, v) -> b.writeBoolean(v), ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((b, v) -> b.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of((b, v) -> b.writeInt(v), ByteBuf::readInt);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of((b, v) -> b.writeLong(v), ByteBuf::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of((b, v) -> b.writeFloat(v), ByteBuf::readFloat);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(ByteBufCodecs::writeVarLong, ByteBufCodecs::readVarLong);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);
    StreamCodec<ByteBuf, Vector3fc> VECTOR3F = StreamCodec.of(
            (b, v) -> { b.writeFloat(v.x()); b.writeFloat(v.y()); b.writeFloat(v.z()); },
            b -> new Vector3f(b.readFloat(), b.readFloat(), b.readFloat()));

    /**
     * Strings that are too long fail with IllegalArgumentException here, where Minecraft throws
     * netty's EncoderException when writing and DecoderException when reading.
     */
    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((b, s) -> {
            if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            writeVarInt(b, bytes.length);
            b.writeBytes(bytes);
        }, b -> {
            int length = readCount(b, maxLength * 3);
            byte[] bytes = new byte[length];
            b.readBytes(bytes);
            String s = new String(bytes, StandardCharsets.UTF_8);
            if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
            return s;
        });
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return element -> StreamCodec.of((b, list) -> {
            if (list.size() > maxSize) throw new IllegalArgumentException("List too big: " + list.size() + " > " + maxSize);
            writeVarInt(b, list.size());
            for (V v : list) element.encode(b, v);
        }, b -> {
            int n = readCount(b, maxSize);
            List<V> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) out.add(element.decode(b));
            return out;
        });
    }

    private static int readCount(ByteBuf b, int max) {
        int n = readVarInt(b);
        // This throws IllegalArgumentException here, where Minecraft throws netty's
        // DecoderException for a count outside the range.
        if (n < 0 || n > max) throw new IllegalArgumentException("Count " + n + " out of range (max " + max + ")");
        return n;
    }

    static void writeVarInt(ByteBuf b, Integer boxed) {
        int value = boxed;
        while ((value & ~0x7F) != 0) {
            b.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        b.writeByte(value);
    }

    static Integer readVarInt(ByteBuf b) {
        int value = 0;
        int shift = 0;
        byte in;
        do {
            in = b.readByte();
            value |= (in & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new IllegalArgumentException("VarInt too big");
        } while ((in & 0x80) != 0);
        return value;
    }

    static void writeVarLong(ByteBuf b, Long boxed) {
        long value = boxed;
        while ((value & ~0x7FL) != 0) {
            b.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        b.writeByte((int) value);
    }

    static Long readVarLong(ByteBuf b) {
        long value = 0;
        int shift = 0;
        byte in;
        do {
            in = b.readByte();
            value |= (long) (in & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw new IllegalArgumentException("VarLong too big");
        } while ((in & 0x80) != 0);
        return value;
    }
}
