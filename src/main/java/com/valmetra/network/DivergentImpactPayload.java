/*
 * Names the target entity of an impact by its numeric id, which is the only field on the wire.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Reports the target entity of a Divergent impact. */
public record DivergentImpactPayload(int targetId) implements CustomPacketPayload {
    public static final Type<DivergentImpactPayload> TYPE =
            new Type<>(ValmeTra.id("divergent_impact"));
    /**
     * A single VAR_INT: ids below 128 take one byte, ids up to 16383 take two, and a negative id
     * takes five.
     */
    public static final StreamCodec<ByteBuf, DivergentImpactPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, DivergentImpactPayload::targetId,
                    DivergentImpactPayload::new);
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
