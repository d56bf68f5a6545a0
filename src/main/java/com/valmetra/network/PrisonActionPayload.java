/*
 * Pairs an action code with a target string, written as a VarInt and then a UTF-8 string.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PrisonActionPayload(int action, String target) implements CustomPacketPayload {
    public static final Type<PrisonActionPayload> TYPE = new Type<>(ValmeTra.id("prison_action"));
    public static final StreamCodec<ByteBuf, PrisonActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PrisonActionPayload::action,
            ByteBufCodecs.stringUtf8(36), PrisonActionPayload::target,
            PrisonActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
