/*
 * Sends one domain input whose only content is the quick flag, encoded as a single byte.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Domain input; {@code quick} selects the quick variant. */
public record DomainActionPayload(boolean quick) implements CustomPacketPayload {
    public static final Type<DomainActionPayload> TYPE =
            new Type<>(ValmeTra.id("domain_action"));
    /**
     * Mapping the BOOL codec turns the decoded byte straight into the record and reads quick()
     * back out when encoding.
     */
    public static final StreamCodec<ByteBuf, DomainActionPayload> STREAM_CODEC =
            ByteBufCodecs.BOOL.map(DomainActionPayload::new, DomainActionPayload::quick);
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
