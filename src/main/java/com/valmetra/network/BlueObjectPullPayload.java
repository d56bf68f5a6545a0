package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: a Blue pull on an object. {@code entity} is the pulled object's
 *  entity id, {@code uuid} its uuid and {@code source} the source entity id. */
public record BlueObjectPullPayload(int entity, UUID uuid, int source) implements CustomPacketPayload {
    public static final Type<BlueObjectPullPayload> TYPE = new Type<>(ValmeTra.id("blue_object_pull"));

    /**
     * The wire order is VarInt entity, 16-byte uuid, then VarInt source. This differs from
     * BlueCompressionPayload, where the uuid comes first, so follow this record's order.
     */
    public static final StreamCodec<ByteBuf, BlueObjectPullPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BlueObjectPullPayload::entity,
            UUIDUtil.STREAM_CODEC, BlueObjectPullPayload::uuid,
            ByteBufCodecs.VAR_INT, BlueObjectPullPayload::source,
            BlueObjectPullPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
