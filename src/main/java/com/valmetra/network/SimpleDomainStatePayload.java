/*
 * Carries one player's simple domain state, keyed by UUID, with an active flag and a durability
 * and maximum pair. The composite codec writes the four fields in declaration order and decode
 * rebuilds the record through its canonical constructor.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SimpleDomainStatePayload(UUID playerId, boolean active, float durability, float maximum) implements CustomPacketPayload {
    /**
     * For callers that only know on or off: an active domain gets durability and maximum of 1.0
     * and an inactive one gets 0.0 for both, so the two always match.
     */
    public SimpleDomainStatePayload(UUID playerId, boolean active) {
        this(playerId, active, active ? 1.0f : 0.0f, active ? 1.0f : 0.0f);
    }
    public static final Type<SimpleDomainStatePayload> TYPE = new Type<>(ValmeTra.id("simple_domain_state"));
    public static final StreamCodec<ByteBuf, SimpleDomainStatePayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, SimpleDomainStatePayload::playerId,
            ByteBufCodecs.BOOL, SimpleDomainStatePayload::active,
            ByteBufCodecs.FLOAT, SimpleDomainStatePayload::durability,
            ByteBufCodecs.FLOAT, SimpleDomainStatePayload::maximum, SimpleDomainStatePayload::new);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
