/*
 * Describes how a player's Six Eyes are drawn, as a visible flag and a height value tied to the
 * player's UUID. The codec writes the UUID, the boolean and the height in that order, and the
 * canonical constructor rebuilds the record on decode.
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
 * A player's Six Eyes look: whether it is visible and its height value.
 */
public record SixEyesAppearancePayload(UUID playerId, boolean visible, int height)
        implements CustomPacketPayload {
    public static final Type<SixEyesAppearancePayload> TYPE =
            new Type<>(ValmeTra.id("six_eyes_appearance"));
    /**
     * Height travels as a VarInt, so small non-negative values take one byte, while any negative
     * height takes five.
     */
    public static final StreamCodec<ByteBuf, SixEyesAppearancePayload> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, SixEyesAppearancePayload::playerId,
                    ByteBufCodecs.BOOL, SixEyesAppearancePayload::visible,
                    ByteBufCodecs.VAR_INT, SixEyesAppearancePayload::height,
                    SixEyesAppearancePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
