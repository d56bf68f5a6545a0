/*
 * Sends one action byte, with START, START_AMPLIFIED and RELEASE naming three of its values.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RedActionPayload(byte action) implements CustomPacketPayload {
    /**
     * Other byte values also fit and decode unchanged, since nothing here validates the action.
     */
    public static final byte START = 0;
    public static final byte START_AMPLIFIED = 1;
    public static final byte RELEASE = 2;

    public static final Type<RedActionPayload> TYPE = new Type<>(ValmeTra.id("red_action"));
    /**
     * BYTE.map stores the action raw, so the whole message is one byte.
     */
    public static final StreamCodec<ByteBuf, RedActionPayload> STREAM_CODEC = ByteBufCodecs.BYTE.map(RedActionPayload::new, RedActionPayload::action);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
