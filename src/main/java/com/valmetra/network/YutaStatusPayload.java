/*
 * Sends six integer counters as one custom network payload, encoded by its stream codec and
 * identified by a single type id.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record YutaStatusPayload(
    int rikaTicks,
    int cooldown,
    int energy,
    int copied,
    int copyTicks,
    int observed
) implements CustomPacketPayload {

  public static final Type<YutaStatusPayload> TYPE =
      new Type<>(ValmeTra.id("yuta_status"));

  /**
   * Each component is written as a VarInt in this order and read back in the same order into the
   * constructor, so any reordering must match on both sides, and a negative value costs five
   * bytes.
   */
  public static final StreamCodec<ByteBuf, YutaStatusPayload> STREAM_CODEC =
      StreamCodec.composite(
          ByteBufCodecs.VAR_INT, YutaStatusPayload::rikaTicks,
          ByteBufCodecs.VAR_INT, YutaStatusPayload::cooldown,
          ByteBufCodecs.VAR_INT, YutaStatusPayload::energy,
          ByteBufCodecs.VAR_INT, YutaStatusPayload::copied,
          ByteBufCodecs.VAR_INT, YutaStatusPayload::copyTicks,
          ByteBufCodecs.VAR_INT, YutaStatusPayload::observed,
          YutaStatusPayload::new);

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
