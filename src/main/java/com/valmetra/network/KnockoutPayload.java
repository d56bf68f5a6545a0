/*
 * Carries an entity id and a tick count as one custom payload, written as two VarInts in that
 * order and read back into a new record by the same codec.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record KnockoutPayload(int entityId, int ticks) implements CustomPacketPayload {
    public static final Type<KnockoutPayload> TYPE = new Type<>(ValmeTra.id("knockout"));
    /**
     * Negative ids or tick counts still round-trip, but each costs five bytes on the wire instead
     * of one or two.
     */
    public static final StreamCodec<ByteBuf, KnockoutPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, KnockoutPayload::entityId,
            ByteBufCodecs.VAR_INT, KnockoutPayload::ticks,
            KnockoutPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
