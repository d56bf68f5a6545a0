/*
 * Carries a player's UUID and an on/off flag as a custom payload; the codec writes the UUID, then
 * one boolean, and reads them back into the record in that same order.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Whether a player's Idle Transfiguration is active.
 */
public record SoulStatePayload(UUID playerId, boolean active) implements CustomPacketPayload {
    /**
     * The id lives in the mod's namespace and is how the network layer picks this payload's codec.
     */
    public static final Type<SoulStatePayload> TYPE = new Type<>(ValmeTra.id("soul_state"));
    /** The 16-byte UUID, then the flag. */
    public static final StreamCodec<ByteBuf, SoulStatePayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, SoulStatePayload::playerId,
            ByteBufCodecs.BOOL, SoulStatePayload::active,
            SoulStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        // Returns the shared TYPE, never a new instance, so lookups by type stay consistent.
        return TYPE;
    }
}
