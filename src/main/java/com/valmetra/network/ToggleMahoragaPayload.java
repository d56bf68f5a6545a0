/*
 * Signals a Mahoraga toggle carrying no fields, so the message is the packet type alone.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Toggles Mahoraga; no payload. */
public record ToggleMahoragaPayload() implements CustomPacketPayload {
    public static final ToggleMahoragaPayload INSTANCE = new ToggleMahoragaPayload();
    public static final Type<ToggleMahoragaPayload> TYPE = new Type<>(ValmeTra.id("toggle_mahoraga"));
    /**
     * Zero-byte codec: decode yields the shared INSTANCE, and encode accepts any instance since
     * fieldless records are equal.
     */
    public static final StreamCodec<ByteBuf, ToggleMahoragaPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
