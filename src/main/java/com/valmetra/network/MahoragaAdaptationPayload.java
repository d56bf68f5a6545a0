/*
 * Pairs an attack name with a percentage, written as a UTF-8 string followed by a VarInt.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Notice for one Mahoraga adaptation against an attack. */
public record MahoragaAdaptationPayload(String attack, int percent) implements CustomPacketPayload {
    public static final Type<MahoragaAdaptationPayload> TYPE = new Type<>(
            ValmeTra.id("mahoraga_adaptation_notice"));
    /**
     * STRING_UTF8 applies the library default length cap on both encode and decode. Percent is not
     * clamped here, so values above 100 or below 0 pass through unchanged.
     */
    public static final StreamCodec<ByteBuf, MahoragaAdaptationPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, MahoragaAdaptationPayload::attack,
            ByteBufCodecs.VAR_INT, MahoragaAdaptationPayload::percent,
            MahoragaAdaptationPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
