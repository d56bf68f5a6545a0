/*
 * Carries a back flag and a candidates string, flag first. Candidates travel as one string, so any
 * internal structure is left to the code that builds and parses it.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PrisonMenuPayload(boolean back, String candidates) implements CustomPacketPayload {
    public static final Type<PrisonMenuPayload> TYPE = new Type<>(ValmeTra.id("prison_menu"));
    public static final StreamCodec<ByteBuf, PrisonMenuPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, PrisonMenuPayload::back,
            ByteBufCodecs.stringUtf8(16384), PrisonMenuPayload::candidates,
            PrisonMenuPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
