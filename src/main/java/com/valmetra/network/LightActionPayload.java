/*
 * Carries an action code, an amplified flag and an aim vector. The shorter constructors fill in
 * false and Vec3.ZERO, so a caller that passes only a code still produces a full three-field
 * message.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

public record LightActionPayload(int action, boolean amplified, Vec3 aim) implements CustomPacketPayload {
    /**
     * The named codes are all negative, so as VarInts each one takes five bytes; any other int is
     * carried unchanged.
     */
    public static final int PRESS_LIGHT = -1;
    public static final int RELEASE_LIGHT = -2;
    public static final int CANCEL_HELD = -3;
    public static final int RELEASE_BARRAGE = -4;
    public static final int UPDATE_AIM = -5;

    public LightActionPayload(int action) {
        this(action, false);
    }

    public LightActionPayload(int action, boolean amplified) {
        this(action, amplified, Vec3.ZERO);
    }

    public static final Type<LightActionPayload> TYPE = new Type<>(ValmeTra.id("dabura_action"));
    /**
     * Fields go out in declaration order and decode into the canonical constructor, so reordering
     * these lines changes the wire format.
     */
    public static final StreamCodec<ByteBuf, LightActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, LightActionPayload::action,
            ByteBufCodecs.BOOL, LightActionPayload::amplified,
            Vec3.STREAM_CODEC, LightActionPayload::aim,
            LightActionPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
