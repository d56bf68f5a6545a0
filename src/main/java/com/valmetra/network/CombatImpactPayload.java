/*
 * Describes one combat impact for rendering: a target entity id, a kind code from the constants
 * below, three vectors, a seed and two flags. The codec is written by hand rather than with
 * composite, so encode and decode must list the same fields in the same order.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

public record CombatImpactPayload(int target, int kind, Vec3 position, Vec3 outward,
        Vec3 axis, int seed, boolean sparks, boolean lethal) implements CustomPacketPayload {
    /**
     * Kind codes for the kind field; each fits in one VAR_INT byte.
     */
    public static final int SLASH = 0, GRID = 1, DOMAIN = 2, RED = 3, PUNCH = 4,
            SPEAR = 5, SHRINE = 6;
    public static final Type<CombatImpactPayload> TYPE = new Type<>(ValmeTra.id("combat_impact"));
    public static final StreamCodec<ByteBuf, CombatImpactPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override public CombatImpactPayload decode(ByteBuf b) {
                    // Java evaluates constructor arguments left to right, so these reads run in
                    // the same order as the writes in encode. Reordering either side would shift
                    // every later field.
                    return new CombatImpactPayload(ByteBufCodecs.VAR_INT.decode(b),
                            ByteBufCodecs.VAR_INT.decode(b), Vec3.STREAM_CODEC.decode(b),
                            Vec3.STREAM_CODEC.decode(b), Vec3.STREAM_CODEC.decode(b),
                            b.readInt(), b.readBoolean(), b.readBoolean());
                }
                @Override public void encode(ByteBuf b, CombatImpactPayload p) {
                    ByteBufCodecs.VAR_INT.encode(b, p.target);
                    ByteBufCodecs.VAR_INT.encode(b, p.kind);
                    Vec3.STREAM_CODEC.encode(b, p.position);
                    Vec3.STREAM_CODEC.encode(b, p.outward);
                    Vec3.STREAM_CODEC.encode(b, p.axis);
                    // The seed is a fixed four-byte int, so a negative seed costs four bytes
                    // rather than the five that a VAR_INT would need.
                    b.writeInt(p.seed);
                    b.writeBoolean(p.sparks);
                    b.writeBoolean(p.lethal);
                }
            };
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
