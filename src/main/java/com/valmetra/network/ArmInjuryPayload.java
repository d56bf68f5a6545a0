/*
 * Packs a player's arm-injury state into one payload. The composite codec writes the five
 * components in declaration order and rebuilds them in that same order, so both sides must share
 * this layout.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Synced state of an arm-sever injury: which arm is missing, its regrowth progress,
 * and whether it is recovering or severed.
 */
public record ArmInjuryPayload(UUID playerId, int missingArm, float regrowth, boolean recovering,
        boolean severed) implements CustomPacketPayload {
    /**
     * Starting state for a fresh injury: regrowth is 0, and it is neither recovering nor severed.
     */
    public ArmInjuryPayload(UUID playerId, int missingArm) {
        this(playerId, missingArm, 0.0f, false, false);
    }

    public static final Type<ArmInjuryPayload> TYPE = new Type<>(ValmeTra.id("arm_injury"));

    /**
     * The entry order here is the wire format: a 16-byte UUID, a var-int arm index, a four-byte
     * float, then two one-byte booleans.
     */
    public static final StreamCodec<ByteBuf, ArmInjuryPayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, ArmInjuryPayload::playerId,
            ByteBufCodecs.VAR_INT, ArmInjuryPayload::missingArm,
            ByteBufCodecs.FLOAT, ArmInjuryPayload::regrowth,
            ByteBufCodecs.BOOL, ArmInjuryPayload::recovering,
            ByteBufCodecs.BOOL, ArmInjuryPayload::severed,
            ArmInjuryPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
