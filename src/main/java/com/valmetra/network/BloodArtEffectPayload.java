/*
 * Describes one step of a blood-art presentation: a technique code, a stage from the constants
 * below, the acting entity's id, and start and end points. One composite codec encodes them in
 * field order.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * Server → visible clients: a Choso blood-art presentation packet.
 */
public record BloodArtEffectPayload(int technique, int stage, int actor, Vec3 start, Vec3 end)
        implements CustomPacketPayload {
    /**
     * Stage values for the stage component. The record does not check them, so any int decodes.
     */
    public static final int GATHER = 0;
    public static final int RELEASE = 1;
    public static final int IMPACT = 2;
    public static final int CANCEL = 3;
    public static final int CONTACT = 4;

    public static final Type<BloodArtEffectPayload> TYPE = new Type<>(ValmeTra.id("choso_effect"));
    /**
     * Both points use Vec3's codec, which writes three doubles each, so the two vectors alone take
     * 48 bytes.
     */
    public static final StreamCodec<ByteBuf, BloodArtEffectPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BloodArtEffectPayload::technique,
            ByteBufCodecs.VAR_INT, BloodArtEffectPayload::stage,
            ByteBufCodecs.VAR_INT, BloodArtEffectPayload::actor,
            Vec3.STREAM_CODEC, BloodArtEffectPayload::start,
            Vec3.STREAM_CODEC, BloodArtEffectPayload::end,
            BloodArtEffectPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
