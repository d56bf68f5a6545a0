/*
 * Carries one direction vector and nothing else.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

public record QuickStepActionPayload(Vec3 direction) implements CustomPacketPayload {
    public static final Type<QuickStepActionPayload> TYPE =
            new Type<>(ValmeTra.id("quick_step_action"));
    /**
     * map wraps Vec3.STREAM_CODEC, so the wire format is just the vector's three doubles, 24
     * bytes. No length check or normalisation happens here.
     */
    public static final StreamCodec<ByteBuf, QuickStepActionPayload> STREAM_CODEC =
            Vec3.STREAM_CODEC.map(QuickStepActionPayload::new, QuickStepActionPayload::direction);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
