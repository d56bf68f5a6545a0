/*
 * Packs a visibility flag and an integer height into one custom payload, and defines the codec
 * that writes and reads both fields.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Serverbound: save the player's Six Eyes appearance (shown/height). */
public record SaveSixEyesAppearancePayload(boolean visible, int height)
        implements CustomPacketPayload {

    /**
     * Single type key that every instance returns from type().
     */
    public static final Type<SaveSixEyesAppearancePayload> TYPE =
            new Type<>(ValmeTra.id("save_six_eyes_appearance"));

    /**
     * Fields go on the wire in a fixed order, flag then height, with height as a VarInt: a height
     * from 0 to 127 takes one byte, and a negative height takes five.
     */
    public static final StreamCodec<ByteBuf, SaveSixEyesAppearancePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, SaveSixEyesAppearancePayload::visible,
                    ByteBufCodecs.VAR_INT, SaveSixEyesAppearancePayload::height,
                    SaveSixEyesAppearancePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
