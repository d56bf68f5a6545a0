/*
 * Carries a void eye bleed as the target entity's id and a duration in ticks, both written as
 * VarInts in that order.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Void eye bleed on {@code entityId} lasting {@code ticks}. */
public record VoidEyeBleedPayload(int entityId, int ticks) implements CustomPacketPayload {
    public static final Type<VoidEyeBleedPayload> TYPE = new Type<>(ValmeTra.id("void_eye_bleed"));
    /**
     * Entity 1000 with 60 ticks encodes as two bytes plus one, three bytes in all.
     */
    public static final StreamCodec<ByteBuf, VoidEyeBleedPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, VoidEyeBleedPayload::entityId,
                    ByteBufCodecs.VAR_INT, VoidEyeBleedPayload::ticks, VoidEyeBleedPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
