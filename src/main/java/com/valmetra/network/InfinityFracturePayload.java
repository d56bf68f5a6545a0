/*
 * Places one fracture at a position with a surface normal and a seed, all in one message.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** Infinity fracture at a position with a surface normal. */
public record InfinityFracturePayload(Vec3 position, Vec3 normal, int seed)
        implements CustomPacketPayload {
    public static final Type<InfinityFracturePayload> TYPE =
            new Type<>(ValmeTra.id("infinity_fracture"));
    /**
     * Two Vec3 values of three doubles each, then the seed as a VAR_INT. Seeds 0 to 127 take one
     * byte, but a negative seed takes five, unlike the fixed four-byte seed of
     * CombatImpactPayload.
     */
    public static final StreamCodec<ByteBuf, InfinityFracturePayload> STREAM_CODEC =
            StreamCodec.composite(
                    Vec3.STREAM_CODEC, InfinityFracturePayload::position,
                    Vec3.STREAM_CODEC, InfinityFracturePayload::normal,
                    ByteBufCodecs.VAR_INT, InfinityFracturePayload::seed,
                    InfinityFracturePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
