package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record TechniqueActivityPayload(long activeMask, long flashedMask, long activeExtra, long flashedExtra) implements CustomPacketPayload {
    public static final Type<TechniqueActivityPayload> TYPE = new Type<>(ValmeTra.id("technique_activity"));
    /**
     * All four masks are VarLongs: a value below 128 takes one byte, and any mask with the top bit
     * set takes ten. The extra masks carry technique ids 64 and up.
     */
    public static final StreamCodec<ByteBuf, TechniqueActivityPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, TechniqueActivityPayload::activeMask,
            ByteBufCodecs.VAR_LONG, TechniqueActivityPayload::flashedMask,
            ByteBufCodecs.VAR_LONG, TechniqueActivityPayload::activeExtra,
            ByteBufCodecs.VAR_LONG, TechniqueActivityPayload::flashedExtra, TechniqueActivityPayload::new);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
