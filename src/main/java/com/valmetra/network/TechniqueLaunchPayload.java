package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * Server → nearby clients: a launch ring at {@code origin} facing {@code direction}; {@code fire}
 * for Fuga, otherwise Red.
 */
public record TechniqueLaunchPayload(Vec3 origin, Vec3 direction, boolean fire, boolean amplified)
        implements CustomPacketPayload {
    public static final Type<TechniqueLaunchPayload> TYPE = new Type<>(ValmeTra.id("technique_launch"));
    /** A fixed 50 bytes: two Vec3 values of 24 bytes each plus two flag bytes. */
    public static final StreamCodec<ByteBuf, TechniqueLaunchPayload> STREAM_CODEC = StreamCodec.composite(
            Vec3.STREAM_CODEC, TechniqueLaunchPayload::origin,
            Vec3.STREAM_CODEC, TechniqueLaunchPayload::direction,
            ByteBufCodecs.BOOL, TechniqueLaunchPayload::fire,
            ByteBufCodecs.BOOL, TechniqueLaunchPayload::amplified,
            TechniqueLaunchPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
