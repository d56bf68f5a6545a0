/*
 * A teleport request with no fields: the unit codec writes no bytes and each decode returns the
 * shared INSTANCE, so one object stands for every request.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record TeleportActionPayload() implements CustomPacketPayload {
    public static final TeleportActionPayload INSTANCE = new TeleportActionPayload();
    public static final Type<TeleportActionPayload> TYPE = new Type<>(ValmeTra.id("teleport_action"));
    public static final StreamCodec<ByteBuf, TeleportActionPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
