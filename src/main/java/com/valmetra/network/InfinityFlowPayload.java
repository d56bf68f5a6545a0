/*
 * Carries one flow effect: a style number plus three vectors for the center, the contact point and
 * a direction.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** One Infinity flow effect. {@code style} selects how it is rendered. */
public record InfinityFlowPayload(int style, Vec3 center, Vec3 contact, Vec3 direction)
        implements CustomPacketPayload {
    public static final Type<InfinityFlowPayload> TYPE =
            new Type<>(ValmeTra.id("infinity_flow"));
    /**
     * Style is a VAR_INT and each vector is three doubles, so a style below 128 gives a payload of
     * 1 + 3 × 24 = 73 bytes. The direction is sent exactly as given, without normalizing.
     */
    public static final StreamCodec<ByteBuf, InfinityFlowPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, InfinityFlowPayload::style,
                    Vec3.STREAM_CODEC, InfinityFlowPayload::center,
                    Vec3.STREAM_CODEC, InfinityFlowPayload::contact,
                    Vec3.STREAM_CODEC, InfinityFlowPayload::direction,
                    InfinityFlowPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
