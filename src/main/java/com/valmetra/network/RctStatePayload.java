/*
 * Pairs an entity id with an active flag, so the state belongs to one entity; written as a VarInt
 * and then a byte.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RctStatePayload(int entityId, boolean active) implements CustomPacketPayload {
    public static final Type<RctStatePayload> TYPE =
            new Type<>(ValmeTra.id("rct_state"));
    /**
     * The entity id comes first. Ids under 128 make a two-byte message, and larger ids add one
     * byte per further seven bits.
     */
    public static final StreamCodec<ByteBuf, RctStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RctStatePayload::entityId,
            ByteBufCodecs.BOOL, RctStatePayload::active,
            RctStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
