package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** Server → tracking clients: {@code ownerId} cast a quick domain from {@code eye}. */
public record QuickDomainPayload(int ownerId, Vec3 eye) implements CustomPacketPayload {
    public static final Type<QuickDomainPayload> TYPE = new Type<>(ValmeTra.id("quick_domain"));
    /** The VarInt owner id, then the eye as three doubles. */
    public static final StreamCodec<ByteBuf, QuickDomainPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, QuickDomainPayload::ownerId,
            Vec3.STREAM_CODEC, QuickDomainPayload::eye,
            QuickDomainPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
