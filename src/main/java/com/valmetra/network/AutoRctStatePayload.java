/*
 * Sends three boolean flags for an entity, keyed by its numeric id. Encoding and decoding run
 * through the composite codec in the listed field order.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AutoRctStatePayload(int entityId, boolean enabled, boolean healing, boolean accelerated) implements CustomPacketPayload {
    public static final Type<AutoRctStatePayload> TYPE = new Type<>(ValmeTra.id("auto_rct_state"));
    /**
     * The id is a var-int, so small non-negative ids take one or two bytes and any negative id
     * takes five. Each flag takes one byte.
     */
    public static final StreamCodec<ByteBuf, AutoRctStatePayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, AutoRctStatePayload::entityId,
        ByteBufCodecs.BOOL, AutoRctStatePayload::enabled,
        ByteBufCodecs.BOOL, AutoRctStatePayload::healing,
        ByteBufCodecs.BOOL, AutoRctStatePayload::accelerated,
        AutoRctStatePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
