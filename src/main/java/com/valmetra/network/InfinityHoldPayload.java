/*
 * Links a held entity to the entity whose Infinity holds it, by their two numeric ids, with a
 * one-byte kind tag.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Holds an entity in its owner's Infinity; {@code kind} tags the hold type. */
public record InfinityHoldPayload(int entityId, int ownerId, byte kind)
        implements CustomPacketPayload {
    public static final Type<InfinityHoldPayload> TYPE =
            new Type<>(ValmeTra.id("infinity_hold"));
    /**
     * Two VAR_INT ids, then a single BYTE. The kind therefore ranges from -128 to 127, and no
     * other value can be stored in the record.
     */
    public static final StreamCodec<ByteBuf, InfinityHoldPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, InfinityHoldPayload::entityId,
                    ByteBufCodecs.VAR_INT, InfinityHoldPayload::ownerId,
                    ByteBufCodecs.BYTE, InfinityHoldPayload::kind,
                    InfinityHoldPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
