/*
 * Carries an entity's network id with a start and an end position, encoded as a VarInt followed by
 * two Vec3 values.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** Server → tracking clients: {@code entityId} teleported from {@code from} to {@code to}. */
public record TeleportEffectPayload(int entityId, Vec3 from, Vec3 to) implements CustomPacketPayload {
    public static final Type<TeleportEffectPayload> TYPE = new Type<>(ValmeTra.id("teleport_effect"));
    /**
     * Wire order is the argument order (id, from, to); each Vec3 is three doubles, so a payload is
     * the VarInt plus 48 bytes.
     */
    public static final StreamCodec<ByteBuf, TeleportEffectPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TeleportEffectPayload::entityId,
            Vec3.STREAM_CODEC, TeleportEffectPayload::from,
            Vec3.STREAM_CODEC, TeleportEffectPayload::to,
            TeleportEffectPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        // The same TYPE constant identifies every instance of this payload.
        return TYPE;
    }
}
