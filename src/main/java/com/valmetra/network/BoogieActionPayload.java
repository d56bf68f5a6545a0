/*
 * Signals a Boogie Woogie cast with an empty body. The unit codec writes nothing and decodes to
 * the shared instance.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: cast Boogie Woogie. Carries no data. */
public record BoogieActionPayload() implements CustomPacketPayload {
    public static final BoogieActionPayload INSTANCE = new BoogieActionPayload();

    public static final Type<BoogieActionPayload> TYPE = new Type<>(ValmeTra.id("boogie_action"));

    /**
     * The record has no components, so every instance equals INSTANCE, and reusing that one object
     * loses nothing.
     */
    public static final StreamCodec<ByteBuf, BoogieActionPayload> STREAM_CODEC =
            StreamCodec.unit(BoogieActionPayload.INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
