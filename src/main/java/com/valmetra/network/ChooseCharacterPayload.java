/*
 * Sends the chosen character's string id from client to server through a one-field composite
 * codec.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: the player chose a character; {@code character} is its id (at most 32 characters). */
public record ChooseCharacterPayload(String character) implements CustomPacketPayload {
    public static final Type<ChooseCharacterPayload> TYPE = new Type<>(ValmeTra.id("choose_character"));
    /**
     * The UTF-8 codec caps the string at 32 characters. A longer id fails to encode, and a longer
     * one arriving fails to decode, so ids must stay within the cap.
     */
    public static final StreamCodec<ByteBuf, ChooseCharacterPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(32), ChooseCharacterPayload::character,
            ChooseCharacterPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
