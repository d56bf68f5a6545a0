/*
 * Carries a list of transfigured entries, each a slot, name, health, maximum, upkeep and phase;
 * Entry.CODEC encodes one entry and STREAM_CODEC wraps it in a size-prefixed list.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record TransfiguredStatusPayload(List<Entry> entries) implements CustomPacketPayload {
    public record Entry(int slot, String name, float health, float maximum, float upkeep, int phase) {
        /**
         * Per entry: VarInt slot, a name capped at 128 characters, three 4-byte floats and a
         * VarInt phase, so small slot and phase values add 14 bytes beyond the name.
         */
        public static final StreamCodec<ByteBuf, Entry> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Entry::slot,
                ByteBufCodecs.stringUtf8(128), Entry::name,
                ByteBufCodecs.FLOAT, Entry::health,
                ByteBufCodecs.FLOAT, Entry::maximum,
                ByteBufCodecs.FLOAT, Entry::upkeep,
                ByteBufCodecs.VAR_INT, Entry::phase,
                Entry::new);
    }

    public static final Type<TransfiguredStatusPayload> TYPE = new Type<>(ValmeTra.id("transfigured_status"));
    /**
     * Lists over 20 entries are rejected by the list codec.
     */
    public static final StreamCodec<ByteBuf, TransfiguredStatusPayload> STREAM_CODEC = StreamCodec.composite(
            Entry.CODEC.apply(ByteBufCodecs.list(20)), TransfiguredStatusPayload::entries,
            TransfiguredStatusPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
