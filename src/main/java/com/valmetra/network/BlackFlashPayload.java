/*
 * Carries attacker and target ids plus a position and a direction as float vectors. The composite
 * codec writes them in declaration order for the client-side impact effects.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.joml.Vector3fc;

/** Server → client: a Black Flash struck; triggers the impact effects. */
public record BlackFlashPayload(int attackerId, int targetId, Vector3fc pos, Vector3fc dir) implements CustomPacketPayload {
    public static final Type<BlackFlashPayload> TYPE = new Type<>(ValmeTra.id("black_flash"));

    /**
     * Each vector is written as three four-byte floats, so the two vectors add 24 bytes after the
     * two var-int ids.
     */
    public static final StreamCodec<ByteBuf, BlackFlashPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BlackFlashPayload::attackerId,
            ByteBufCodecs.VAR_INT, BlackFlashPayload::targetId,
            ByteBufCodecs.VECTOR3F, BlackFlashPayload::pos,
            ByteBufCodecs.VECTOR3F, BlackFlashPayload::dir,
            BlackFlashPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
