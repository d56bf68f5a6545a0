package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** Gore effect of a given {@code kind} (red / blue) at {@code origin} on {@code target}.
 *  {@code source} is the originating entity id, or a negative sentinel. */
public record GorePayload(int target, int kind, Vec3 origin, int source, int seed)
        implements CustomPacketPayload {
    /**
     * Kind values, sent as VAR_INT so each fits in one byte.
     */
    public static final int RED = 0;
    public static final int BLUE = 1;
    /** Source sentinel for a hit on an amplified red-technique target. */
    public static final int AMPLIFIED_RED_SOURCE = -2;
    public static final Type<GorePayload> TYPE = new Type<>(ValmeTra.id("gore"));
    public static final StreamCodec<ByteBuf, GorePayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public GorePayload decode(ByteBuf b) {
            // Arguments are evaluated left to right, so this read order must mirror encode below.
            return new GorePayload(ByteBufCodecs.VAR_INT.decode(b),
                    ByteBufCodecs.VAR_INT.decode(b), Vec3.STREAM_CODEC.decode(b),
                    b.readInt(), b.readInt());
        }

        @Override
        public void encode(ByteBuf b, GorePayload p) {
            ByteBufCodecs.VAR_INT.encode(b, p.target);
            ByteBufCodecs.VAR_INT.encode(b, p.kind);
            Vec3.STREAM_CODEC.encode(b, p.origin);
            // Source is a fixed four-byte int because it may hold a negative sentinel such as
            // AMPLIFIED_RED_SOURCE, which as VAR_INT would take five bytes.
            b.writeInt(p.source);
            b.writeInt(p.seed);
        }
    };
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
