/*
 * Carries the library's entry names and the selected entry: a size-prefixed list of strings, then
 * the selected string.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Library entry names, plus the currently selected entry. */
public record YutaLibraryPayload(List<String> entries, String selected) implements CustomPacketPayload {
    public static final Type<YutaLibraryPayload> TYPE = new Type<>(ValmeTra.id("yuta_library"));
    /**
     * The list is capped at 30 entries and every string, including selected, at 256 characters;
     * exceeding either fails the codec.
     */
    public static final StreamCodec<ByteBuf, YutaLibraryPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(256).apply(ByteBufCodecs.list(30)), YutaLibraryPayload::entries,
            ByteBufCodecs.stringUtf8(256), YutaLibraryPayload::selected,
            YutaLibraryPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
