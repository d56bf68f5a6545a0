/*
 * Pairs an entity id with a combat-mode flag, so unlike CombatModePayload it names which entity
 * the flag belongs to.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Combat-mode flag of an entity. */
public record CombatStatePayload(int entityId, boolean active)
        implements CustomPacketPayload {
    public static final Type<CombatStatePayload> TYPE =
            new Type<>(ValmeTra.id("combat_state"));
    /**
     * Encodes the id as a VAR_INT, then the flag as one byte. Decode reads them back in that order
     * and passes them to the canonical constructor.
     */
    public static final StreamCodec<ByteBuf, CombatStatePayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, CombatStatePayload::entityId,
                    ByteBufCodecs.BOOL, CombatStatePayload::active,
                    CombatStatePayload::new);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
