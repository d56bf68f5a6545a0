/*
 * Sends a single int action code from client to server. The record itself gives no names or range
 * for the values.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: a Choso blood-art action. */
public record BloodArtActionPayload(int action) implements CustomPacketPayload {
    /**
     * The channel string is "choso_action", not one derived from the class name, so anything
     * matching on this identifier must use that exact string.
     */
    public static final Type<BloodArtActionPayload> TYPE = new Type<>(ValmeTra.id("choso_action"));
    public static final StreamCodec<ByteBuf, BloodArtActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BloodArtActionPayload::action,
            BloodArtActionPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
