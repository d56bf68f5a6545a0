/*
 * Names a target entity by id and a duration in ticks for showing its scorch, both as integers.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A scorched entity and for how many ticks to show the scorch on it. */
public record JogoScorchPayload(int targetId, int ticks) implements CustomPacketPayload {
    public static final Type<JogoScorchPayload> TYPE =
            new Type<>(ValmeTra.id("jogo_scorch"));
    /**
     * Target id, then tick count, each a VAR_INT. A 60-tick scorch on entity 42 encodes as two
     * bytes, while a 200-tick one needs a second byte for the count.
     */
    public static final StreamCodec<ByteBuf, JogoScorchPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, JogoScorchPayload::targetId,
                    ByteBufCodecs.VAR_INT, JogoScorchPayload::ticks,
                    JogoScorchPayload::new);
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
