// Stand-in for Minecraft's EntityDataSerializer: plain, not the game.
package net.minecraft.network.syncher;

import io.netty.buffer.ByteBuf;
import java.util.function.UnaryOperator;
import net.minecraft.network.codec.StreamCodec;

public interface EntityDataSerializer<T> {
    /**
     * The game's codecs take a RegistryFriendlyByteBuf; these take any ByteBuf.
     */
    StreamCodec<? super ByteBuf, T> codec();

    T copy(T value);

    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }

    static <T> EntityDataSerializer<T> forValueType(StreamCodec<? super ByteBuf, T> codec) {
        return of(codec, v -> v);
    }

    static <T> EntityDataSerializer<T> of(StreamCodec<? super ByteBuf, T> codec, UnaryOperator<T> copier) {
        return new EntityDataSerializer<>() {
            @Override public StreamCodec<? super ByteBuf, T> codec() { return codec; }
            @Override public T copy(T value) { return copier.apply(value); }
        };
    }
}
