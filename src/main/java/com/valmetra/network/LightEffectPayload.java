/*
 * Describes one step of a light technique cast: a technique number, a stage, an actor number,
 * start and end points, and an amplified flag. The stage constants 0 to 10 name the steps. Stage
 * is sent as a plain VarInt, so values outside that range decode without complaint.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** Cast effect for a Dabura light technique. */
public record LightEffectPayload(int technique, int stage, int actor,
                                 Vec3 start, Vec3 end, boolean amplified) implements CustomPacketPayload {
    /**
     * Stage codes are small non-negative numbers, so each one fits in a single VarInt byte.
     */
    public static final int GATHER = 0;
    public static final int RELEASE = 1;
    public static final int IMPACT = 2;
    public static final int CANCEL = 3;
    public static final int CONTACT = 4;
    public static final int STREAM = 5;
    public static final int STREAM_END = 6;
    public static final int DASH_IMPACT = 7;
    public static final int DRILL_IMPACT = 8;
    public static final int BARRAGE_STEP = 9;
    public static final int BARRAGE_END = 10;

    public static final Type<LightEffectPayload> TYPE = new Type<>(ValmeTra.id("dabura_light"));
    /**
     * Six fields in a fixed order: three VarInts, two vectors, then the flag. Encoder and decoder
     * both follow exactly this sequence.
     */
    public static final StreamCodec<ByteBuf, LightEffectPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, LightEffectPayload::technique,
            ByteBufCodecs.VAR_INT, LightEffectPayload::stage,
            ByteBufCodecs.VAR_INT, LightEffectPayload::actor,
            Vec3.STREAM_CODEC, LightEffectPayload::start,
            Vec3.STREAM_CODEC, LightEffectPayload::end,
            ByteBufCodecs.BOOL, LightEffectPayload::amplified,
            LightEffectPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
