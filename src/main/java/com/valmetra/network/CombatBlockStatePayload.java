/*
 * Carries one entity's blocking state as a network payload: the entity id, an active flag, the
 * hits left and a cooldown, written and read in a fixed field order.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Blocking state of an entity: whether a block is held, the hits it has left,
    and its cooldown. */
public record CombatBlockStatePayload(int entityId, boolean active, int hitsLeft, int cooldown)
        implements CustomPacketPayload {
    public static final Type<CombatBlockStatePayload> TYPE =
            new Type<>(ValmeTra.id("combat_block_state"));
    /**
     * Fields go out in declaration order as VAR_INT, BOOL, VAR_INT, VAR_INT and are read back in
     * the same order. A small cooldown such as 20 takes one byte, while a negative value takes
     * five.
     */
    public static final StreamCodec<ByteBuf, CombatBlockStatePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, CombatBlockStatePayload::entityId,
                    ByteBufCodecs.BOOL, CombatBlockStatePayload::active,
                    ByteBufCodecs.VAR_INT, CombatBlockStatePayload::hitsLeft,
                    ByteBufCodecs.VAR_INT, CombatBlockStatePayload::cooldown,
                    CombatBlockStatePayload::new);
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
