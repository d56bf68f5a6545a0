/*
 * Marks a network message that names its type, an id wrapped in a record.
 */
package com.valmetra.compat.network;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
