/*
 * Describes one punch impact: attacker id, a tint value, an impact point and a direction. These
 * are written as two VarInts followed by two vectors.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

public record PunchImpactPayload(int attackerId, int tint, Vec3 point, Vec3 direction) implements CustomPacketPayload {
    public static final Type<PunchImpactPayload> TYPE = new Type<>(ValmeTra.id("punch_impact"));
    /**
     * tint goes through VAR_INT, so a value with the top bit set is a negative int and takes five
     * bytes, while small values take one. The direction is sent as given, not normalised here.
     */
    public static final StreamCodec<ByteBuf, PunchImpactPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PunchImpactPayload::attackerId,
            ByteBufCodecs.VAR_INT, PunchImpactPayload::tint,
            Vec3.STREAM_CODEC, PunchImpactPayload::point,
            Vec3.STREAM_CODEC, PunchImpactPayload::direction,
            PunchImpactPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
