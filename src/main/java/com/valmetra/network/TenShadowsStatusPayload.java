package com.valmetra.network;

import com.valmetra.ValmeTra;
import com.valmetra.megumi.Shikigami;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Ten Shadows status: the active count, the recalling slot, one cooldown and one
 * inheritance value per {@link Shikigami}, and the field limit.
 */
public record TenShadowsStatusPayload(int active, int recalling, List<Integer> cooldowns, List<Integer> inheritance, int limit)
        implements CustomPacketPayload {
    /** Uses the default field limit of 2. */
    public TenShadowsStatusPayload(int active, int recalling, List<Integer> cooldowns, List<Integer> inheritance) {
        // Every status built through the shorter constructors sends a limit of 2.
        this(active, recalling, cooldowns, inheritance, 2);
    }
    /** Uses an all-zero inheritance list and the default field limit. */
    public TenShadowsStatusPayload(int active, int recalling, List<Integer> cooldowns) {
        // The list size equals the codec's list cap. The list from nCopies is immutable.
        this(active, recalling, cooldowns, Collections.nCopies(Shikigami.values().length, 0));
    }

    public static final Type<TenShadowsStatusPayload> TYPE = new Type<>(ValmeTra.id("ten_shadows_status"));
    /**
     * Fields are written and read in this order. Both lists are capped at
     * Shikigami.values().length, so adding a Shikigami raises the cap on both sides. A longer list
     * is rejected.
     */
    public static final StreamCodec<ByteBuf, TenShadowsStatusPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, TenShadowsStatusPayload::active,
                    ByteBufCodecs.VAR_INT, TenShadowsStatusPayload::recalling,
                    ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(Shikigami.values().length)), TenShadowsStatusPayload::cooldowns,
                    ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(Shikigami.values().length)), TenShadowsStatusPayload::inheritance,
                    ByteBufCodecs.VAR_INT, TenShadowsStatusPayload::limit,
                    TenShadowsStatusPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
