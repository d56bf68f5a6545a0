/*
 * Carries a Toji Dash request as a direction vector plus a spear flag, written as three doubles
 * then one boolean byte, 25 bytes in all.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** Toji Dash request in {@code direction}; {@code spear} marks the spear variant. */
public record TojiDashActionPayload(Vec3 direction, boolean spear) implements CustomPacketPayload {
    /**
     * Defaults spear to false, so callers that only have a direction send the non-spear variant.
     */
    public TojiDashActionPayload(Vec3 direction) { this(direction, false); }
    public static final Type<TojiDashActionPayload> TYPE = new Type<>(ValmeTra.id("toji_dash_action"));
    /**
     * Field order is direction then spear on both encode and decode.
     */
    public static final StreamCodec<ByteBuf, TojiDashActionPayload> STREAM_CODEC =
            StreamCodec.composite(Vec3.STREAM_CODEC, TojiDashActionPayload::direction,
                    ByteBufCodecs.BOOL, TojiDashActionPayload::spear, TojiDashActionPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
