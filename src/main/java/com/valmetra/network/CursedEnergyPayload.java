/*
 * Carries a power flag together with current and maximum energy values as one payload.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sync for cursed energy and power state. */
public record CursedEnergyPayload(boolean power, float energy, float max)
        implements CustomPacketPayload {
    public static final Type<CursedEnergyPayload> TYPE = new Type<>(ValmeTra.id("cursed_energy"));
    /**
     * Writes one BOOL byte, then two four-byte floats, nine bytes per payload, and reads them back
     * in the same order. A fractional energy such as 12.5 survives the trip unchanged.
     */
    public static final StreamCodec<ByteBuf, CursedEnergyPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, CursedEnergyPayload::power,
                    ByteBufCodecs.FLOAT, CursedEnergyPayload::energy,
                    ByteBufCodecs.FLOAT, CursedEnergyPayload::max,
                    CursedEnergyPayload::new);
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
