/*
 * Carries the Toji Dash state of one entity: its id, velocity, destination and four flags. The
 * codec writes them in declaration order, a VarInt id, two vectors of three doubles each, then
 * four boolean bytes. The shorter constructors chain into the full one, each filling the next flag
 * with false.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** Toji Dash state for {@code entityId}; the trailing flags default to false. */
public record TojiDashPayload(int entityId, Vec3 velocity, Vec3 destination, boolean active,
        boolean spear, boolean common, boolean light)
        implements CustomPacketPayload {
    public TojiDashPayload(int entityId, Vec3 velocity, Vec3 destination, boolean active, boolean spear, boolean common) {
        this(entityId, velocity, destination, active, spear, common, false);
    }

    public TojiDashPayload(int entityId, Vec3 velocity, Vec3 destination, boolean active, boolean spear) {
        this(entityId, velocity, destination, active, spear, false);
    }

    /**
     * Chains through the five- and six-argument forms, so new TojiDashPayload(7, v, d, true) ends
     * with spear, common and light all false.
     */
    public TojiDashPayload(int entityId, Vec3 velocity, Vec3 destination, boolean active) {
        this(entityId, velocity, destination, active, false);
    }

    public static final Type<TojiDashPayload> TYPE = new Type<>(ValmeTra.id("toji_dash"));
    /**
     * With entityId 300 the id takes two VarInt bytes, so the payload is 2 + 48 + 4 = 54 bytes.
     */
    public static final StreamCodec<ByteBuf, TojiDashPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, TojiDashPayload::entityId,
                    Vec3.STREAM_CODEC, TojiDashPayload::velocity,
                    Vec3.STREAM_CODEC, TojiDashPayload::destination,
                    ByteBufCodecs.BOOL, TojiDashPayload::active,
                    ByteBufCodecs.BOOL, TojiDashPayload::spear,
                    ByteBufCodecs.BOOL, TojiDashPayload::common,
                    ByteBufCodecs.BOOL, TojiDashPayload::light,
                    TojiDashPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
