/*
 * Reports a level and a minor value for a player identified by UUID rather than by entity id. The
 * UUID is written first as two longs, then the two ints.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Wound levels of a player. */
public record PlayerWoundsPayload(UUID playerId, int level, int minor)
        implements CustomPacketPayload {
    public static final Type<PlayerWoundsPayload> TYPE =
            new Type<>(ValmeTra.id("player_wounds"));
    /**
     * Order is UUID, level, minor, with both ints as VarInts. With values under 128 each int takes
     * one byte, so the message is 16 + 1 + 1 = 18 bytes.
     */
    public static final StreamCodec<ByteBuf, PlayerWoundsPayload> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, PlayerWoundsPayload::playerId,
                    ByteBufCodecs.VAR_INT, PlayerWoundsPayload::level,
                    ByteBufCodecs.VAR_INT, PlayerWoundsPayload::minor,
                    PlayerWoundsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
