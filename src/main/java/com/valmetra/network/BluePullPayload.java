/*
 * Tells a client that a player, identified by UUID, is being pulled toward a centre point by a
 * source entity at a given speed. The codec writes these four values in declaration order.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * Server → client: a player is being pulled toward a Blue centre by the source entity
 * {@code sourceId}, at {@code speed}.
 */
public record BluePullPayload(UUID player, int sourceId, Vec3 center, float speed)
        implements CustomPacketPayload {
    public static final Type<BluePullPayload> TYPE = new Type<>(ValmeTra.id("blue_pull"));

    /**
     * Wire layout: a 16-byte UUID, a var-int source id, three doubles for the centre and a
     * four-byte float for the speed. Changing the order breaks decoding on the other side.
     */
    public static final StreamCodec<ByteBuf, BluePullPayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, BluePullPayload::player,
            ByteBufCodecs.VAR_INT, BluePullPayload::sourceId,
            Vec3.STREAM_CODEC, BluePullPayload::center,
            ByteBufCodecs.FLOAT, BluePullPayload::speed,
            BluePullPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
