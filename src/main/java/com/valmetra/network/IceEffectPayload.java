/*
 * Describes one stage of an ice effect: a technique number, a stage from the constants below, the
 * acting entity's id, and start and end points.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** Ice Formation effect event; {@code stage} is one of the constants below. */
public record IceEffectPayload(int technique, int stage, int actor, Vec3 start, Vec3 end)
        implements CustomPacketPayload {
    /**
     * Stage codes for the stage field; each fits in one VAR_INT byte.
     */
    public static final int GATHER = 0, RELEASE = 1, IMPACT = 2, CANCEL = 3;
    public static final Type<IceEffectPayload> TYPE =
            new Type<>(ValmeTra.id("ice_formation"));
    /**
     * Three VAR_INTs, then two Vec3 values of three doubles each. With small codes the payload is
     * three bytes plus forty-eight for the two points.
     */
    public static final StreamCodec<ByteBuf, IceEffectPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, IceEffectPayload::technique,
                    ByteBufCodecs.VAR_INT, IceEffectPayload::stage,
                    ByteBufCodecs.VAR_INT, IceEffectPayload::actor,
                    Vec3.STREAM_CODEC, IceEffectPayload::start,
                    Vec3.STREAM_CODEC, IceEffectPayload::end,
                    IceEffectPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
