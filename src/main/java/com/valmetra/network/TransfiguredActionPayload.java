/*
 * Carries one action id for a transfigured human as a single VarInt, which the codec reads
 * straight back into the record.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Action request for a transfigured human; {@code action} is the action id. */
public record TransfiguredActionPayload(int action) implements CustomPacketPayload {
    public static final Type<TransfiguredActionPayload> TYPE = new Type<>(ValmeTra.id("transfigured_action"));
    /**
     * The codec places no limit on action; ids 0 to 127 fit in one byte and negatives take five.
     */
    public static final StreamCodec<ByteBuf, TransfiguredActionPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, TransfiguredActionPayload::action, TransfiguredActionPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
