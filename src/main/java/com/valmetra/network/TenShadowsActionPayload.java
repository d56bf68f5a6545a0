/*
 * Carries one Ten Shadows command as a single integer; the codec writes kind as a VarInt and
 * rebuilds the record from it on decode.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Ten Shadows command; {@code kind} is the command id. */
public record TenShadowsActionPayload(int kind) implements CustomPacketPayload {
    public static final Type<TenShadowsActionPayload> TYPE = new Type<>(ValmeTra.id("ten_shadows_action"));
    /**
     * Small non-negative kinds are cheap: kind 5 encodes to one byte, while any negative kind
     * takes five.
     */
    public static final StreamCodec<ByteBuf, TenShadowsActionPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, TenShadowsActionPayload::kind, TenShadowsActionPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
