/*
 * Signals a fist toggle with no data; only the packet type carries meaning.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Toggles the fists; no payload. */
public record ToggleFistsPayload() implements CustomPacketPayload {
    public static final ToggleFistsPayload INSTANCE = new ToggleFistsPayload();
    public static final Type<ToggleFistsPayload> TYPE = new Type<>(ValmeTra.id("toggle_fists"));
    /**
     * Encodes to zero bytes and always decodes to INSTANCE; a freshly built ToggleFistsPayload
     * also encodes, because empty records compare equal.
     */
    public static final StreamCodec<ByteBuf, ToggleFistsPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
