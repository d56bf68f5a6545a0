package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * One shrine's slash volley. Strokes are packed as seven floats each into a flat array;
 * {@link #shrineId} identifies the shrine the volley belongs to.
 */
public record ShrineSlashPayload(int shrineId, float[] strokes) implements CustomPacketPayload {
    /** Floats per stroke. */
    public static final int FLOATS = 7;
    /** Most strokes sent in one payload. */
    public static final int MAX_STROKES = 64;

    public static final Type<ShrineSlashPayload> TYPE = new Type<>(ValmeTra.id("shrine_slashes"));
    public static final StreamCodec<ByteBuf, ShrineSlashPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ShrineSlashPayload decode(final ByteBuf b) {
                    // Wire layout is an int shrine id, one unsigned count byte, then count times 7
                    // floats. For example, 3 strokes take 4 + 1 + 84 = 89 bytes.
                    final int id = b.readInt();
                    // A count above MAX_STROKES is trimmed to 64 rather than rejected, so at most
                    // 448 floats are read.
                    final int count = Math.min(MAX_STROKES, b.readUnsignedByte());
                    final float[] data = new float[count * FLOATS];
                    for (int i = 0; i < data.length; i++) data[i] = b.readFloat();
                    return new ShrineSlashPayload(id, data);
                }

                @Override
                public void encode(final ByteBuf b, final ShrineSlashPayload p) {
                    // Integer division drops a partial trailing stroke, so 15 floats send 2
                    // strokes. The cap keeps the count within one byte.
                    final int count = Math.min(MAX_STROKES, p.strokes().length / FLOATS);
                    b.writeInt(p.shrineId());
                    b.writeByte(count);
                    for (int i = 0; i < count * FLOATS; i++) b.writeFloat(p.strokes()[i]);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Flattens a list of seven-float strokes into one payload, keeping at most {@link #MAX_STROKES}. */
    public static ShrineSlashPayload of(final int shrineId, final List<float[]> strokes) {
        // An empty list gives an empty array. Each stroke needs at least seven floats or arraycopy
        // throws, and extra floats are ignored.
        final int count = Math.min(MAX_STROKES, strokes.size());
        final float[] data = new float[count * FLOATS];
        for (int i = 0; i < count; i++)
            System.arraycopy(strokes.get(i), 0, data, i * FLOATS, FLOATS);
        return new ShrineSlashPayload(shrineId, data);
    }
}
