/*
 * Sends a dimension name with a list of target snapshots, each holding an entity's id, UUID,
 * health values, energy and aura kind. The outer codec writes the dimension as a UTF-8 string and
 * then the list, whose length is checked against MAX_TARGETS, and each element goes through the
 * nested Target codec.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A snapshot of Six Eyes targets in one dimension.
 */
public record SixEyesTargetsPayload(String dimension, List<Target> targets)
        implements CustomPacketPayload {
    /** Most targets accepted in one payload. */
    public static final int MAX_TARGETS = 4096;

    /**
     * One target: entity id, uuid, health, max health, absorption, energy and an aura kind byte.
     */
    public record Target(int entityId, UUID uuid, float health, float maxHealth,
            float absorption, float energy, byte auraKind) {
        /**
         * The encoder and decoder are written by hand and must keep the same field order, a VarInt
         * id, the UUID, four floats and one byte; any mismatch shifts the reader and corrupts
         * every later target in the list.
         */
        public static final StreamCodec<ByteBuf, Target> CODEC = StreamCodec.of(
                (buf, t) -> {
                    ByteBufCodecs.VAR_INT.encode(buf, t.entityId);
                    UUIDUtil.STREAM_CODEC.encode(buf, t.uuid);
                    buf.writeFloat(t.health);
                    buf.writeFloat(t.maxHealth);
                    buf.writeFloat(t.absorption);
                    buf.writeFloat(t.energy);
                    buf.writeByte(t.auraKind);
                },
                buf -> new Target(ByteBufCodecs.VAR_INT.decode(buf),
                        UUIDUtil.STREAM_CODEC.decode(buf),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        buf.readByte()));

        /** Target with aura kind 0. */
        public Target(int entityId, UUID uuid, float health, float maxHealth, float absorption,
                float energy) {
            // Lets callers without an aura kind pass six arguments, with the byte fixed at 0.
            this(entityId, uuid, health, maxHealth, absorption, energy, (byte) 0);
        }
    }

    public static final Type<SixEyesTargetsPayload> TYPE =
            new Type<>(ValmeTra.id("six_eyes_targets"));
    /**
     * The list codec rejects a list length above MAX_TARGETS, which bounds how many Target records
     * one packet can make.
     */
    public static final StreamCodec<ByteBuf, SixEyesTargetsPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, SixEyesTargetsPayload::dimension,
                    Target.CODEC.apply(ByteBufCodecs.list(MAX_TARGETS)),
                    SixEyesTargetsPayload::targets,
                    SixEyesTargetsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
