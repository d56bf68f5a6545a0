package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: a target under Blue's compression. {@code target} is the target's
 * uuid, {@code targetId} its entity id, {@code sourceId} the source entity id and
 * {@code amount} the compression magnitude.
 */
public record BlueCompressionPayload(UUID target, int targetId, int sourceId, float amount)
        implements CustomPacketPayload {
    public static final Type<BlueCompressionPayload> TYPE = new Type<>(ValmeTra.id("blue_compression"));

    /**
     * target goes as a 16-byte uuid while targetId is the VarInt network id, and both are written
     * in this order. amount is a 4-byte float.
     */
    public static final StreamCodec<ByteBuf, BlueCompressionPayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, BlueCompressionPayload::target,
            ByteBufCodecs.VAR_INT, BlueCompressionPayload::targetId,
            ByteBufCodecs.VAR_INT, BlueCompressionPayload::sourceId,
            ByteBufCodecs.FLOAT, BlueCompressionPayload::amount,
            BlueCompressionPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
