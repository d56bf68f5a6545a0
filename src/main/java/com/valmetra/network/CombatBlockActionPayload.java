/*
 * Sends the block-stance flag from client to server as a single byte: true sets the stance and
 * false clears it.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: set/clear the block stance. */
public record CombatBlockActionPayload(boolean held) implements CustomPacketPayload {
    public static final Type<CombatBlockActionPayload> TYPE = new Type<>(ValmeTra.id("combat_block_action"));

    /**
     * The payload is one boolean. Adding a field here changes the wire format that both sides must
     * share.
     */
    public static final StreamCodec<ByteBuf, CombatBlockActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, CombatBlockActionPayload::held,
            CombatBlockActionPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
