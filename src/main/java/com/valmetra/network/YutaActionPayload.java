/*
 * Carries one Yuta action as a single VarInt, mapped straight to and from the record's action
 * value.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Yuta action; {@code action} is one of the constants below. */
public record YutaActionPayload(int action) implements CustomPacketPayload {
    /**
     * Ids 0 to 5 each fit in one VarInt byte; the codec does not restrict action to these six.
     */
    public static final int RING = 0, SUMMON = 1, COPY = 2, CAST = 3, RELEASE = 4, BEAM = 5;
    public static final Type<YutaActionPayload> TYPE = new Type<>(ValmeTra.id("yuta_action"));
    public static final StreamCodec<ByteBuf, YutaActionPayload> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(YutaActionPayload::new, YutaActionPayload::action);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
