/*
 * Wraps a single integer action code; no named constants for the codes are declared here.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Ice Formation controls. */
public record IceActionPayload(int action) implements CustomPacketPayload {
    public static final Type<IceActionPayload> TYPE =
            new Type<>(ValmeTra.id("ice_action"));
    /**
     * One VAR_INT field: codes 0 to 127 take one byte, and a negative code takes five.
     */
    public static final StreamCodec<ByteBuf, IceActionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, IceActionPayload::action,
                    IceActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
