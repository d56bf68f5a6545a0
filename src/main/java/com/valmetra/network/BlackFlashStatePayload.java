/*
 * Syncs how many hit-stop ticks remain for one entity, as two var-ints read back in the order they
 * were written.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Synced Black Flash hit-stop state for an entity. */
public record BlackFlashStatePayload(int entityId, int ticksLeft) implements CustomPacketPayload {
    public static final Type<BlackFlashStatePayload> TYPE = new Type<>(ValmeTra.id("black_flash_state"));

    /**
     * A ticksLeft of 0 encodes in one byte, as does any value up to 127. A negative value still
     * encodes, but costs five bytes.
     */
    public static final StreamCodec<ByteBuf, BlackFlashStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BlackFlashStatePayload::entityId,
            ByteBufCodecs.VAR_INT, BlackFlashStatePayload::ticksLeft,
            BlackFlashStatePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
