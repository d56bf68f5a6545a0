/*
 * Packs a burst of Slash Storm cuts for one entity into a flat float array, seven floats per cut.
 * The of factory flattens a list of cut arrays, the codec writes the owner id, a one-byte count
 * and the floats, and decode rebuilds the array.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A Slash Storm burst of cuts by the entity {@code ownerId}, packed as seven floats per cut.
 */
public record SlashStormPayload(int ownerId, float[] strokes) implements CustomPacketPayload {
    /** Floats per stroke. */
    public static final int FLOATS = 7;
    /**
     * Caps cuts per payload, and fits within the unsigned byte used for the count.
     */
    public static final int MAX_STROKES = 64;

    public static final Type<SlashStormPayload> TYPE = new Type<>(ValmeTra.id("slash_storm"));
    public static final StreamCodec<ByteBuf, SlashStormPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public SlashStormPayload decode(final ByteBuf b) {
                    final int owner = b.readInt();
                    final int count = b.readUnsignedByte();
                    // Counts above 64 are refused rather than clamped, since clamping would leave
                    // the extra floats unread in the buffer.
                    if (count > MAX_STROKES) throw new IllegalArgumentException("Too many Slash Storm cuts");
                    final float[] data = new float[count * FLOATS];
                    for (int i = 0; i < data.length; i++) data[i] = b.readFloat();
                    return new SlashStormPayload(owner, data);
                }

                @Override
                public void encode(final ByteBuf b, final SlashStormPayload p) {
                    // Floats that do not make up a whole cut are dropped: 20 floats give 20 / 7 =
                    // 2 cuts, so 14 floats are written.
                    final int count = Math.min(MAX_STROKES, p.strokes.length / FLOATS);
                    b.writeInt(p.ownerId);
                    b.writeByte(count);
                    for (int i = 0; i < count * FLOATS; i++) b.writeFloat(p.strokes[i]);
                }
            };

    /** Flattens a list of seven-float cuts into one payload, keeping at most {@link #MAX_STROKES}. */
    public static SlashStormPayload of(final int owner, final List<float[]> cuts) {
        final int count = Math.min(MAX_STROKES, cuts.size());
        final float[] data = new float[count * FLOATS];
        // Each source array needs at least seven floats or arraycopy throws, and any floats past
        // the seventh are ignored.
        for (int i = 0; i < count; i++)
            System.arraycopy(cuts.get(i), 0, data, i * FLOATS, FLOATS);
        return new SlashStormPayload(owner, data);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
