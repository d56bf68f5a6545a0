/*
 * Reports a vessel id, a tick count and an inRange flag, written as two VarInts and then one byte.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PrisonSealTimerPayload(int vesselId, int ticks, boolean inRange) implements CustomPacketPayload {
    public static final Type<PrisonSealTimerPayload> TYPE = new Type<>(ValmeTra.id("prison_seal_timer"));
    /**
     * With small values the message is three bytes. A tick count of 200 needs two VarInt bytes
     * because 200 ≥ 128, which makes the message four bytes.
     */
    public static final StreamCodec<ByteBuf, PrisonSealTimerPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PrisonSealTimerPayload::vesselId,
            ByteBufCodecs.VAR_INT, PrisonSealTimerPayload::ticks,
            ByteBufCodecs.BOOL, PrisonSealTimerPayload::inRange,
            PrisonSealTimerPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
