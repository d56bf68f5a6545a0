/*
 * Carries an Infinity toggle with one amplified flag, encoded as a single boolean byte.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Toggles Infinity. */
public record ToggleInfinityPayload(boolean amplified) implements CustomPacketPayload {
    public static final Type<ToggleInfinityPayload> TYPE = new Type<>(ValmeTra.id("toggle_infinity"));
    /**
     * map adapts the plain boolean codec: decoding wraps the byte's value in a new record and
     * encoding reads amplified back out.
     */
    public static final StreamCodec<ByteBuf, ToggleInfinityPayload> STREAM_CODEC =
            ByteBufCodecs.BOOL.map(ToggleInfinityPayload::new, ToggleInfinityPayload::amplified);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
