/*
 * Reports a blood impact point and direction to the client, plus a flag that adds sparks. The
 * codec writes both vectors, then the flag.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** Server → client: a blood impact at {@code at} along {@code direction}; {@code sparks} adds sparks to the effect. */
public record BloodImpactPayload(Vec3 at, Vec3 direction, boolean sparks) implements CustomPacketPayload {
    /**
     * Shortcut for the common case without sparks.
     */
    public BloodImpactPayload(Vec3 at, Vec3 direction) {
        this(at, direction, false);
    }

    public static final Type<BloodImpactPayload> TYPE = new Type<>(ValmeTra.id("blood_impact"));

    /**
     * The flag is always sent, even for payloads built through the shortcut, so the receiver gets
     * an explicit false rather than a missing field.
     */
    public static final StreamCodec<ByteBuf, BloodImpactPayload> STREAM_CODEC = StreamCodec.composite(
            Vec3.STREAM_CODEC, BloodImpactPayload::at,
            Vec3.STREAM_CODEC, BloodImpactPayload::direction,
            ByteBufCodecs.BOOL, BloodImpactPayload::sparks,
            BloodImpactPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
