/*
 * Sends a single variant number with a boolean view on top: the boolean constructor stores 1 or 0,
 * and amplified() reads any positive variant as true.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PurpleActionPayload(int variant) implements CustomPacketPayload {
    public PurpleActionPayload(boolean amplified) {
        this(amplified ? 1 : 0);
    }

    /**
     * The test is "positive", not "equal to 1", so variant 2 also reports amplified while 0 and
     * negatives do not.
     */
    public boolean amplified() {
        return variant > 0;
    }

    /**
     * Shared variant-0 message for the non-amplified case.
     */
    public static final PurpleActionPayload INSTANCE = new PurpleActionPayload(false);
    public static final Type<PurpleActionPayload> TYPE = new Type<>(ValmeTra.id("purple_action"));
    /**
     * Only variant crosses the wire; amplified is recomputed from it after decoding.
     */
    public static final StreamCodec<ByteBuf, PurpleActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PurpleActionPayload::variant,
            PurpleActionPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
