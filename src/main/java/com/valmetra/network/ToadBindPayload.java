/*
 * Carries a toad bind as two integers, the victim and the duration in ticks, which the codec
 * writes as VarInts in that order and reads back into the record.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Toad bind on {@code victim} lasting {@code ticks}. */
public record ToadBindPayload(int victim, int ticks) implements CustomPacketPayload {
    public static final Type<ToadBindPayload> TYPE = new Type<>(ValmeTra.id("toad_bind"));
    /**
     * Both sides use the same field order: victim 42 with 100 ticks encodes as one byte each, two
     * bytes in all.
     */
    public static final StreamCodec<ByteBuf, ToadBindPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, ToadBindPayload::victim,
                    ByteBufCodecs.VAR_INT, ToadBindPayload::ticks,
                    ToadBindPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
