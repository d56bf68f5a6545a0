/*
 * Lists technique cooldowns for one owner entity, tagged with a dimension string and a character
 * string. Each entry pairs a group and a technique id with a remaining tick count, and the outer
 * codec writes the owner, both strings and then the entry list.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record TechniqueCooldownsPayload(
        int ownerId, String dimension, String character, List<Entry> entries
) implements CustomPacketPayload {
    public TechniqueCooldownsPayload {
        // Copies the entries into an unmodifiable list, so later changes to the caller's list do
        // not reach the payload, and a null list or null element throws here.
        entries = List.copyOf(entries);
    }

    public record Entry(int group, int technique, int ticks) {
        public static final StreamCodec<ByteBuf, Entry> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Entry::group,
                ByteBufCodecs.VAR_INT, Entry::technique,
                ByteBufCodecs.VAR_INT, Entry::ticks,
                Entry::new
        );
    }

    public static final Type<TechniqueCooldownsPayload> TYPE = new Type<>(ValmeTra.id("technique_cooldowns"));
    /**
     * A list longer than 33 entries is rejected.
     */
    public static final StreamCodec<ByteBuf, TechniqueCooldownsPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TechniqueCooldownsPayload::ownerId,
            ByteBufCodecs.STRING_UTF8, TechniqueCooldownsPayload::dimension,
            ByteBufCodecs.STRING_UTF8, TechniqueCooldownsPayload::character,
            Entry.CODEC.apply(ByteBufCodecs.list(33)), TechniqueCooldownsPayload::entries,
            TechniqueCooldownsPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
