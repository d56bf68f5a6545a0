/*
 * Wraps one integer action code in a custom payload, encoded on the wire as a single VarInt.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sukuna's form action: 0 toggles True Form, 1 shows and 2 hides the markings. */
public record SukunaFormActionPayload(int action) implements CustomPacketPayload {
    public static final Type<SukunaFormActionPayload> TYPE = new Type<>(ValmeTra.id("sukuna_form_action"));
    /**
     * map turns the int codec into a record codec: decoding feeds the int to the constructor,
     * encoding reads it back through action().
     */
    public static final StreamCodec<ByteBuf, SukunaFormActionPayload> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(SukunaFormActionPayload::new, SukunaFormActionPayload::action);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
