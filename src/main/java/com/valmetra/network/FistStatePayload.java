package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Which entities are currently executing the Divergent Fist, with the color
 *  tint to render the fist in. */
public record FistStatePayload(int entityId, boolean active, int tint)
        implements CustomPacketPayload {
    /** Two-argument form using the default tint. */
    public FistStatePayload(int entityId, boolean active) {
        // Every payload built through this constructor carries the same fixed tint.
        this(entityId, active, 4635135);
    }
    public static final Type<FistStatePayload> TYPE = new Type<>(ValmeTra.id("fist_state"));
    /**
     * Tint is a fixed four-byte INT, not VAR_INT, so large or negative values never take more than
     * four bytes.
     */
    public static final StreamCodec<ByteBuf, FistStatePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, FistStatePayload::entityId,
                    ByteBufCodecs.BOOL, FistStatePayload::active,
                    ByteBufCodecs.INT, FistStatePayload::tint,
                    FistStatePayload::new);
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
