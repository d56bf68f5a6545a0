/*
 * Signals an add or a remove for the inventory spirit with a single flag: false means add, true
 * means remove.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Inventory spirit signal; {@code remove} selects removal instead of adding. */
public record InventorySpiritPayload(boolean remove) implements CustomPacketPayload {
    public static final Type<InventorySpiritPayload> TYPE =
            new Type<>(ValmeTra.id("inventory_spirit"));
    /**
     * The BOOL codec is mapped onto the record, so the whole payload is one byte on the wire.
     */
    public static final StreamCodec<ByteBuf, InventorySpiritPayload> STREAM_CODEC =
            ByteBufCodecs.BOOL.map(InventorySpiritPayload::new,
                    InventorySpiritPayload::remove);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
