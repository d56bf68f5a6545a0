/*
 * Reports, for one entity keyed by id, whether it is flying and whether the light variant of
 * flight is in use.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Whether an entity is flying, and whether its flight uses the light form. */
public record FlightStatePayload(int entityId, boolean flying, boolean light)
        implements CustomPacketPayload {
    public static final Type<FlightStatePayload> TYPE = new Type<>(ValmeTra.id("flight_state"));
    /**
     * Entity id as a VAR_INT, then the two flags as one byte each, read back in the same order.
     * The codec allows light to be true while flying is false.
     */
    public static final StreamCodec<ByteBuf, FlightStatePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, FlightStatePayload::entityId,
                    ByteBufCodecs.BOOL, FlightStatePayload::flying,
                    ByteBufCodecs.BOOL, FlightStatePayload::light,
                    FlightStatePayload::new);
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
