/*
 * Reports whether one player's Six Eyes are switched on, as a UUID followed by a single boolean on
 * the wire.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Whether a player's Six Eyes are enabled.
 */
public record SixEyesStatePayload(UUID playerId, boolean enabled) implements CustomPacketPayload {
    public static final Type<SixEyesStatePayload> TYPE = new Type<>(ValmeTra.id("six_eyes_state"));
    /**
     * Field order here fixes the wire layout: the UUID comes first, then the flag, and decode
     * hands both to the canonical constructor.
     */
    public static final StreamCodec<ByteBuf, SixEyesStatePayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, SixEyesStatePayload::playerId,
            ByteBufCodecs.BOOL, SixEyesStatePayload::enabled,
            SixEyesStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
