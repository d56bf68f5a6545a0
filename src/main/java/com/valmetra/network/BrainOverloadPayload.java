/*
 * Broadcasts one player's strain level and two flags, active and locked, keyed by an int id. The
 * composite codec writes them in declaration order.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → clients: a player's brain overload strain and lockout state. */
public record BrainOverloadPayload(int player, int strain, boolean active, boolean locked)
        implements CustomPacketPayload {
    public static final Type<BrainOverloadPayload> TYPE = new Type<>(ValmeTra.id("brain_overload"));

    /**
     * Strain is sent as a var-int: values up to 127 fit in one byte, and larger ones grow by a
     * byte per seven bits. Each flag takes one byte.
     */
    public static final StreamCodec<ByteBuf, BrainOverloadPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BrainOverloadPayload::player,
            ByteBufCodecs.VAR_INT, BrainOverloadPayload::strain,
            ByteBufCodecs.BOOL, BrainOverloadPayload::active,
            ByteBufCodecs.BOOL, BrainOverloadPayload::locked,
            BrainOverloadPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
