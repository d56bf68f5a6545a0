/*
 * Carries one active flag as the whole message.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RctActionPayload(boolean active) implements CustomPacketPayload {
    public static final Type<RctActionPayload> TYPE =
            new Type<>(ValmeTra.id("rct_action"));
    /**
     * BOOL.map makes the message a single byte. A false value is a message in its own right, just
     * as true is.
     */
    public static final StreamCodec<ByteBuf, RctActionPayload> STREAM_CODEC =
            ByteBufCodecs.BOOL.map(RctActionPayload::new, RctActionPayload::active);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
