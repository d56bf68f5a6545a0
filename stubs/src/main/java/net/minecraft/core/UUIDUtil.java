// Stand-in for Minecraft's UUIDUtil: plain, not the game.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.UUID;
import net.minecraft.network.codec.StreamCodec;

public final class UUIDUtil {
    private UUIDUtil() {}

    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of(
            (b, id) -> { b.writeLong(id.getMostSignificantBits()); b.writeLong(id.getLeastSignificantBits()); },
            b -> new UUID(b.readLong(), b.readLong()));

    /**
     * Uses the string form here; the game's CODEC encodes a UUID as four ints.
     */
    public static final Codec<UUID> CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);
}
