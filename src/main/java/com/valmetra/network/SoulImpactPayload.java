package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * Server → nearby clients: {@code attacker} struck {@code target}'s soul at {@code point} along
 * {@code direction}; {@code transformed} when the hit turned a mob.
 */
public record SoulImpactPayload(int attacker, int target, Vec3 point, Vec3 direction, boolean transformed, int seed)
        implements CustomPacketPayload {
    public static final Type<SoulImpactPayload> TYPE = new Type<>(ValmeTra.id("soul_impact"));
    /** Field order is the wire order; the seed goes as a fixed four-byte int. */
    public static final StreamCodec<ByteBuf, SoulImpactPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SoulImpactPayload::attacker,
            ByteBufCodecs.VAR_INT, SoulImpactPayload::target,
            Vec3.STREAM_CODEC, SoulImpactPayload::point,
            Vec3.STREAM_CODEC, SoulImpactPayload::direction,
            ByteBufCodecs.BOOL, SoulImpactPayload::transformed,
            ByteBufCodecs.INT, SoulImpactPayload::seed,
            SoulImpactPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
