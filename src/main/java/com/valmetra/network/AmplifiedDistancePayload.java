/*
 * Carries one float from server to client. The codec maps it directly onto the record's single
 * component, so the payload is exactly four bytes on the wire.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: the current amplified distance.
 */
public record AmplifiedDistancePayload(float distance) implements CustomPacketPayload {
    public static final Type<AmplifiedDistancePayload> TYPE =
            new Type<>(ValmeTra.id("amplified_distance"));

    /**
     * map wraps the float codec: decoding builds the record from the float, and encoding reads it
     * back through distance().
     */
    public static final StreamCodec<ByteBuf, AmplifiedDistancePayload> STREAM_CODEC = ByteBufCodecs.FLOAT
            .map(AmplifiedDistancePayload::new, AmplifiedDistancePayload::distance);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
