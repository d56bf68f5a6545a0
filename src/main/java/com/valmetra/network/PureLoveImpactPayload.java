/*
 * Carries an impact position, a direction and a block flag, with both vectors ahead of the flag on
 * the wire.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

public record PureLoveImpactPayload(Vec3 at, Vec3 direction, boolean block) implements CustomPacketPayload {
    public static final Type<PureLoveImpactPayload> TYPE = new Type<>(ValmeTra.id("pure_love_impact"));
    /**
     * Two Vec3 codecs at 24 bytes each plus one boolean byte make every message exactly 49 bytes,
     * whatever the values.
     */
    public static final StreamCodec<ByteBuf, PureLoveImpactPayload> STREAM_CODEC = StreamCodec.composite(
            Vec3.STREAM_CODEC, PureLoveImpactPayload::at,
            Vec3.STREAM_CODEC, PureLoveImpactPayload::direction,
            ByteBufCodecs.BOOL, PureLoveImpactPayload::block,
            PureLoveImpactPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
