/*
 * Carries an auto RCT toggle with one flag, accelerated, encoded as a single boolean byte.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Toggles auto RCT. */
public record ToggleAutoRctPayload(boolean accelerated) implements CustomPacketPayload {
    public static final Type<ToggleAutoRctPayload> TYPE = new Type<>(ValmeTra.id("toggle_auto_rct"));
    /**
     * A composite with one field writes just the flag and decodes it straight into the
     * constructor, so the whole payload is one byte.
     */
    public static final StreamCodec<ByteBuf, ToggleAutoRctPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, ToggleAutoRctPayload::accelerated, ToggleAutoRctPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
