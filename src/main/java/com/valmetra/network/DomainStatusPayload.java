/*
 * Bundles a player's domain status into one payload: two flags, two tick counters and two more
 * flags. All six values travel together in a single message.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Player Domain state: stunned and casting flags, burnout and cooldown ticks,
    and whether a domain (or shrine) is active. */
public record DomainStatusPayload(boolean stunned, boolean casting, int burnoutTicks,
        int cooldownTicks, boolean active, boolean shrine) implements CustomPacketPayload {
    public static final Type<DomainStatusPayload> TYPE =
            new Type<>(ValmeTra.id("domain_status"));
    /**
     * Six fields in fixed order: two BOOL bytes, two VAR_INT tick counts, then two BOOL bytes.
     * With burnout 0 and cooldown 100, the payload is six bytes, because each count fits in one
     * VAR_INT byte.
     */
    public static final StreamCodec<ByteBuf, DomainStatusPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, DomainStatusPayload::stunned,
                    ByteBufCodecs.BOOL, DomainStatusPayload::casting,
                    ByteBufCodecs.VAR_INT, DomainStatusPayload::burnoutTicks,
                    ByteBufCodecs.VAR_INT, DomainStatusPayload::cooldownTicks,
                    ByteBufCodecs.BOOL, DomainStatusPayload::active,
                    ByteBufCodecs.BOOL, DomainStatusPayload::shrine,
                    DomainStatusPayload::new);
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
