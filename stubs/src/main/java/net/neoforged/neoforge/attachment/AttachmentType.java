// Stand-in for NeoForge's AttachmentType: plain, not the game. Keeps its default supplier, its
// save codec, its sync codec and its copy-on-death flag.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.MapCodec;
import java.util.function.Supplier;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValueSupplier;
    private final MapCodec<T> serializer;
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> b) {
        this.defaultValueSupplier = b.defaultValueSupplier;
        this.serializer = b.serializer;
        this.syncCodec = b.syncCodec;
        this.copyOnDeath = b.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValueSupplier) { return new Builder<>(defaultValueSupplier); }

    public T createDefault() { return defaultValueSupplier.get(); }
    /**
     * The holder argument is ignored, unlike NeoForge, whose builder also accepts a function of
     * the holder and hands the holder to it when it creates the default.
     */
    public T createDefault(Object holder) { return defaultValueSupplier.get(); }
    public Supplier<T> defaultValueSupplier() { return defaultValueSupplier; }
    public MapCodec<T> serializer() { return serializer; }
    public boolean isSerializable() { return serializer != null; }
    public StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec() { return syncCodec; }
    public boolean isSynced() { return syncCodec != null; }
    public boolean copyOnDeath() { return copyOnDeath; }

    public static class Builder<T> {
        private final Supplier<T> defaultValueSupplier;
        private MapCodec<T> serializer;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValueSupplier) { this.defaultValueSupplier = defaultValueSupplier; }

        public Builder<T> serialize(MapCodec<T> codec) {
            if (serializer != null) throw new IllegalStateException("Serializer already set");
            this.serializer = codec;
            return this;
        }

        public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
            this.syncCodec = codec;
            return this;
        }

        public Builder<T> copyOnDeath() {
            if (serializer == null) throw new IllegalStateException("copyOnDeath requires a serializer");
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() { return new AttachmentType<>(this); }
    }
}
