/*
 * Signals a Simple Domain toggle that holds no data; receiving the packet type is the entire
 * message.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Toggles Simple Domain; no payload. */
public record ToggleSimpleDomainPayload() implements CustomPacketPayload {
    public static final ToggleSimpleDomainPayload INSTANCE = new ToggleSimpleDomainPayload();
    public static final Type<ToggleSimpleDomainPayload> TYPE = new Type<>(ValmeTra.id("toggle_simple_domain"));
    /**
     * Nothing is written; decoding returns INSTANCE, and the encoder's equality check passes for
     * every instance of this empty record.
     */
    public static final StreamCodec<ByteBuf, ToggleSimpleDomainPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
