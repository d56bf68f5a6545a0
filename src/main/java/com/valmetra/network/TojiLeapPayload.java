/*
 * Carries whether the Toji leap is active for one entity, written as a VarInt entity id followed
 * by one boolean byte.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Toji leap state for {@code entityId}. */
public record TojiLeapPayload(int entityId, boolean active) implements CustomPacketPayload {
    public static final Type<TojiLeapPayload> TYPE = new Type<>(ValmeTra.id("toji_leap"));
    /**
     * Decode reads the same order back into the constructor; an id of 50 gives a two-byte payload.
     */
    public static final StreamCodec<ByteBuf, TojiLeapPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, TojiLeapPayload::entityId,
                    ByteBufCodecs.BOOL, TojiLeapPayload::active, TojiLeapPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
