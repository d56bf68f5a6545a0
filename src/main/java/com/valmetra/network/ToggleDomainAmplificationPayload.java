/*
 * Signals a Domain Amplification toggle with no data; the payload's arrival on its channel is the
 * whole message.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Toggles Domain Amplification; no payload. */
public record ToggleDomainAmplificationPayload() implements CustomPacketPayload {
    public static final ToggleDomainAmplificationPayload INSTANCE =
            new ToggleDomainAmplificationPayload();
    public static final Type<ToggleDomainAmplificationPayload> TYPE =
            new Type<>(ValmeTra.id("toggle_domain_amplification"));
    /**
     * Writes no bytes and decodes to INSTANCE; encoding checks equality with INSTANCE, which any
     * instance of this fieldless record satisfies.
     */
    public static final StreamCodec<ByteBuf, ToggleDomainAmplificationPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
