/*
 * Holds a single boolean, characters, encoded as one byte. True and false each produce a message,
 * so the flag is the only content that tells two sends apart.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record OpenGuidePayload(boolean characters) implements CustomPacketPayload {
    public static final Type<OpenGuidePayload> TYPE =
            new Type<>(ValmeTra.id("open_guide"));
    /**
     * This one-field composite is the whole wire format: exactly one byte per message.
     */
    public static final StreamCodec<ByteBuf, OpenGuidePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, OpenGuidePayload::characters,
            OpenGuidePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
