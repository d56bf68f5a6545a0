/*
 * Ties an amplification on/off flag to a player by UUID rather than by entity id. The player is
 * therefore named by a value that stays the same across sessions and worlds.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Per-player Domain Amplification state. */
public record DomainAmplificationStatePayload(UUID playerId, boolean enabled)
        implements CustomPacketPayload {
    public static final Type<DomainAmplificationStatePayload> TYPE =
            new Type<>(ValmeTra.id("domain_amplification_state"));
    /**
     * Writes the UUID as two longs, sixteen bytes, followed by one BOOL byte. Decode reads the
     * same seventeen bytes in that order.
     */
    public static final StreamCodec<ByteBuf, DomainAmplificationStatePayload> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, DomainAmplificationStatePayload::playerId,
                    ByteBufCodecs.BOOL, DomainAmplificationStatePayload::enabled,
                    DomainAmplificationStatePayload::new);
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
