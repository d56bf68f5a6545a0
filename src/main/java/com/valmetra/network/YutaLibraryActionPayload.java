/*
 * Carries a library command: an action id from the constants and an entry name, written as a
 * VarInt followed by a string of at most 256 characters.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Opens the library, or selects or deletes one library entry. */
public record YutaLibraryActionPayload(int action, String entry) implements CustomPacketPayload {
    public static final int OPEN = 0, SELECT = 1, DELETE = 2;
    public static final Type<YutaLibraryActionPayload> TYPE = new Type<>(ValmeTra.id("yuta_library_action"));
    /**
     * The entry string is written for every action, OPEN included, so it must be non-null each
     * time.
     */
    public static final StreamCodec<ByteBuf, YutaLibraryActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, YutaLibraryActionPayload::action,
            ByteBufCodecs.stringUtf8(256), YutaLibraryActionPayload::entry,
            YutaLibraryActionPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
