/*
 * Describes a spear impact as a world position, a direction vector and an integer seed, written in
 * that order. Both vectors go through the Vec3 stream codec and the seed goes as a VarInt, and
 * decode calls the canonical constructor.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

public record SpearImpactPayload(Vec3 position, Vec3 direction, int seed) implements CustomPacketPayload {
    public static final Type<SpearImpactPayload> TYPE = new Type<>(ValmeTra.id("spear_impact"));
    public static final StreamCodec<ByteBuf, SpearImpactPayload> STREAM_CODEC = StreamCodec.composite(
            Vec3.STREAM_CODEC, SpearImpactPayload::position,
            Vec3.STREAM_CODEC, SpearImpactPayload::direction,
            ByteBufCodecs.VAR_INT, SpearImpactPayload::seed, SpearImpactPayload::new);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
