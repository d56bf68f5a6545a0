/*
 * Carries a phase number, a tick count and an anchor position, written as two VarInts followed by
 * a Vec3.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

public record PrisonStatusPayload(int phase, int ticks, Vec3 anchor) implements CustomPacketPayload {
    public static final Type<PrisonStatusPayload> TYPE = new Type<>(ValmeTra.id("prison_status"));
    /**
     * The Vec3 is written as three doubles, 24 bytes. With phase and ticks below 128 the message
     * is 26 bytes. Phase is not range-checked here.
     */
    public static final StreamCodec<ByteBuf, PrisonStatusPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PrisonStatusPayload::phase,
            ByteBufCodecs.VAR_INT, PrisonStatusPayload::ticks,
            Vec3.STREAM_CODEC, PrisonStatusPayload::anchor,
            PrisonStatusPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
