/*
 * Signals a Six Eyes toggle with an empty body; the packet type alone says what happened.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Toggles Six Eyes; no payload. */
public record ToggleSixEyesPayload() implements CustomPacketPayload {
    public static final ToggleSixEyesPayload INSTANCE = new ToggleSixEyesPayload();
    public static final Type<ToggleSixEyesPayload> TYPE = new Type<>(ValmeTra.id("toggle_six_eyes"));
    /**
     * Writes zero bytes and decodes to INSTANCE; encoding compares against INSTANCE, which any
     * empty instance equals.
     */
    public static final StreamCodec<ByteBuf, ToggleSixEyesPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
