/*
 * Bundles an entity id, a tick count and a yaw angle so that receiving clients can play the
 * bisection effect. All three travel through one composite codec.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Broadcast so nearby clients play the bisection effect on {@code entityId}.
 */
public record BisectPayload(int entityId, int ticks, float fallYaw) implements CustomPacketPayload {
    public static final Type<BisectPayload> TYPE = new Type<>(ValmeTra.id("bisect"));

    /**
     * Reordering these entries changes the wire layout. Both the id and the tick count are
     * var-ints, and the yaw is a four-byte float.
     */
    public static final StreamCodec<ByteBuf, BisectPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BisectPayload::entityId,
            ByteBufCodecs.VAR_INT, BisectPayload::ticks,
            ByteBufCodecs.FLOAT, BisectPayload::fallYaw,
            BisectPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
