/*
 * Ships a batch of Blue debris blocks under one entity id as two lists read index by index: packed
 * positions as longs and block states as ints.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: Blue debris blocks as parallel position/state lists (up to 64 each)
 *  under one entity id. */
public record BlueDebrisPayload(int entityId, List<Long> positions, List<Integer> states)
        implements CustomPacketPayload {
    public static final Type<BlueDebrisPayload> TYPE = new Type<>(ValmeTra.id("blue_debris"));

    /**
     * Each list gets its own length prefix and a limit of 64, and a longer list fails to encode or
     * decode. The codec handles each list separately, so callers must keep the two lengths equal.
     */
    public static final StreamCodec<ByteBuf, BlueDebrisPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BlueDebrisPayload::entityId,
            ByteBufCodecs.LONG.apply(ByteBufCodecs.list(64)), BlueDebrisPayload::positions,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(64)), BlueDebrisPayload::states,
            BlueDebrisPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
