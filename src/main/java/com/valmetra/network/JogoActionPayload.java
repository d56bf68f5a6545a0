/*
 * Wraps one integer action code for the Jogo inputs; the codes themselves are not named here.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Jogo input action. */
public record JogoActionPayload(int action) implements CustomPacketPayload {
    public static final Type<JogoActionPayload> TYPE =
            new Type<>(ValmeTra.id("jogo_action"));
    /**
     * A one-field composite over VAR_INT. Codes below 128 cost one byte, and the record is built
     * straight from the decoded value.
     */
    public static final StreamCodec<ByteBuf, JogoActionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, JogoActionPayload::action,
                    JogoActionPayload::new);
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
