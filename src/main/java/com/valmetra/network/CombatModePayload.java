/*
 * Wraps a single combat-mode flag as a payload whose wire form is one BOOL byte.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Toggle for combat mode. */
public record CombatModePayload(boolean active) implements CustomPacketPayload {
    public static final Type<CombatModePayload> TYPE = new Type<>(ValmeTra.id("combat_mode"));
    /**
     * Mapping the BOOL codec builds the record from the decoded flag and reads active() back when
     * encoding, so no composite is needed.
     */
    public static final StreamCodec<ByteBuf, CombatModePayload> STREAM_CODEC =
            ByteBufCodecs.BOOL.map(CombatModePayload::new, CombatModePayload::active);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
