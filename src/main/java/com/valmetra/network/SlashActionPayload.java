/*
 * Carries one slash input action as a single byte; the constants name the codes for starting and
 * releasing plain, storm and blood slashes and for the amplified, grid, fuga and world variants.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A slash input action; {@code action} is one of the byte constants below.
 */
public record SlashActionPayload(byte action) implements CustomPacketPayload {
    /**
     * Codes run from 0 to 11 with no gaps, while the codec passes any byte through, so other
     * values decode without error.
     */
    public static final byte START = 0;
    public static final byte RELEASE = 1;
    public static final byte AMPLIFIED = 2;
    public static final byte GRID = 3;
    public static final byte AMPLIFIED_GRID = 4;
    public static final byte FUGA = 5;
    public static final byte AMPLIFIED_FUGA = 6;
    public static final byte WORLD = 7;
    public static final byte STORM_START = 8;
    public static final byte STORM_RELEASE = 9;
    public static final byte BLOOD_START = 10;
    public static final byte BLOOD_RELEASE = 11;
    public static final Type<SlashActionPayload> TYPE = new Type<>(ValmeTra.id("slash_action"));
    /**
     * One signed byte on the wire, read back as it was written.
     */
    public static final StreamCodec<ByteBuf, SlashActionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BYTE, SlashActionPayload::action,
                    SlashActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
