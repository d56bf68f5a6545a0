package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * Server → nearby clients: the Boogie Woogie effect between {@code caster} and
 * {@code target}, from {@code from} to {@code to}, at the given {@code stage}.
 */
public record BoogieEffectPayload(int caster, int target, Vec3 from, Vec3 to, byte stage) implements CustomPacketPayload {
    public static final Type<BoogieEffectPayload> TYPE = new Type<>(ValmeTra.id("boogie_effect"));

    /**
     * stage travels as one signed byte, so only -128..127 fit. from and to are three doubles each,
     * and field order is the wire order.
     */
    public static final StreamCodec<ByteBuf, BoogieEffectPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BoogieEffectPayload::caster,
            ByteBufCodecs.VAR_INT, BoogieEffectPayload::target,
            Vec3.STREAM_CODEC, BoogieEffectPayload::from,
            Vec3.STREAM_CODEC, BoogieEffectPayload::to,
            ByteBufCodecs.BYTE, BoogieEffectPayload::stage,
            BoogieEffectPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
