/*
 * Wraps one techniqueId as the entire message, sent as a single VarInt.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ProgressionActionPayload(int techniqueId) implements CustomPacketPayload {
    public static final Type<ProgressionActionPayload> TYPE =
            new Type<>(ValmeTra.id("progression_action"));
    /**
     * Ids 0 to 127 take one byte and 128 to 16383 take two. A negative id still decodes but takes
     * five bytes.
     */
    public static final StreamCodec<ByteBuf, ProgressionActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ProgressionActionPayload::techniqueId,
            ProgressionActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
