/*
 * Sends one byte naming a Blue action from client to server. The codec maps the raw byte directly
 * to and from the record.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: a Blue action, one of the byte constants below. */
public record BlueActionPayload(byte action) implements CustomPacketPayload {
    /**
     * The codes are not declared in numeric order: TOJI_LEAP is 4, while codes 1 to 3 are declared
     * after it. A new action should take 5, the next unused value.
     */
    public static final byte CAST = 0;
    public static final byte TOJI_LEAP = 4;
    public static final byte AMPLIFIED_START = 1;
    public static final byte AMPLIFIED_STOP = 2;
    public static final byte NORMAL_STOP = 3;

    public static final Type<BlueActionPayload> TYPE = new Type<>(ValmeTra.id("blue_action"));

    public static final StreamCodec<ByteBuf, BlueActionPayload> STREAM_CODEC = ByteBufCodecs.BYTE.map(
            BlueActionPayload::new, BlueActionPayload::action
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
