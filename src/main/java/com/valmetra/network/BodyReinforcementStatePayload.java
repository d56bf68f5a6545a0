package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: this player entered/left Body Reinforcement. {@code blue} selects
 * the blue rendition; {@code tint} carries the RGB tint to paint.
 */
public record BodyReinforcementStatePayload(UUID playerId, boolean enabled, boolean blue, int tint)
        implements CustomPacketPayload {
    /** Uses the default tint for the blue or the normal rendition. */
    public BodyReinforcementStatePayload(UUID playerId, boolean enabled, boolean blue) {
        // Default tints as 0xRRGGBB: 0x46B9FF for the blue rendition, 0xFF385C otherwise.
        this(playerId, enabled, blue, blue ? 0x46B9FF : 0xFF385C);
    }

    /**
     * Shorthand for the normal rendition with its default tint.
     */
    public BodyReinforcementStatePayload(UUID playerId, boolean enabled) {
        this(playerId, enabled, false);
    }

    public static final Type<BodyReinforcementStatePayload> TYPE =
            new Type<>(ValmeTra.id("body_reinforcement_state"));

    /**
     * tint uses a fixed 4-byte INT rather than a VarInt. A 24-bit RGB value such as 0xFF385C would
     * need four VarInt bytes anyway, so nothing is lost.
     */
    public static final StreamCodec<ByteBuf, BodyReinforcementStatePayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, BodyReinforcementStatePayload::playerId,
            ByteBufCodecs.BOOL, BodyReinforcementStatePayload::enabled,
            ByteBufCodecs.BOOL, BodyReinforcementStatePayload::blue,
            ByteBufCodecs.INT, BodyReinforcementStatePayload::tint,
            BodyReinforcementStatePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
