/*
 * Carries a Yuji Awakening event as a player UUID, an entity id and a finger count; the codec
 * writes the UUID as two 8-byte longs, then the two integers as VarInts.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Yuji Awakening for {@code playerId} on {@code entityId}, with the finger count. */
public record YujiAwakeningPayload(UUID playerId, int entityId, int fingers) implements CustomPacketPayload {
    public static final Type<YujiAwakeningPayload> TYPE = new Type<>(ValmeTra.id("yuji_awakening"));
    /**
     * Decode order matches the record: with entity 5 and fingers 20 the payload is 16 + 1 + 1 = 18
     * bytes.
     */
    public static final StreamCodec<ByteBuf, YujiAwakeningPayload> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, YujiAwakeningPayload::playerId,
                    ByteBufCodecs.VAR_INT, YujiAwakeningPayload::entityId,
                    ByteBufCodecs.VAR_INT, YujiAwakeningPayload::fingers,
                    YujiAwakeningPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
