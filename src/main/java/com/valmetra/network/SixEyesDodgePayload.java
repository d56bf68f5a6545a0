/*
 * Announces a Six Eyes dodge for one entity, referenced by its network id rather than a UUID,
 * together with a seed that reaches every receiver unchanged. Both fields travel as VarInts in
 * declaration order.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A Six Eyes dodge by the entity {@code ownerId}, with a {@code seed} shared by every receiver.
 */
public record SixEyesDodgePayload(int ownerId, int seed) implements CustomPacketPayload {
    public static final Type<SixEyesDodgePayload> TYPE =
            new Type<>(ValmeTra.id("six_eyes_dodge"));
    /**
     * Owner id is written first and the seed second, and decode reads them back in the same order.
     */
    public static final StreamCodec<ByteBuf, SixEyesDodgePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SixEyesDodgePayload::ownerId,
                    ByteBufCodecs.VAR_INT, SixEyesDodgePayload::seed,
                    SixEyesDodgePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
