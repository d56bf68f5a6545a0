/*
 * Describes one kind of per-entity data through a fluent builder. builder supplies the initial
 * value; serialize, sync and copyOnDeath set optional parts on the same object; and build returns
 * it unchanged. register files the key under its id in KEYS, which AttachmentStore uses to map
 * saved tags and received updates back to keys. A key must be registered before it is saved or
 * synced, because both write under key.id.
 */
package com.valmetra.compat.attachment;

import com.valmetra.compat.network.StreamCodec;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import io.netty.buffer.ByteBuf;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * An attachment key: initializer, optional disk persistence, optional
 * synchronization, and retention on death. Keys register into a global
 * registry by id so packets and saves can refer to them.
 */
public final class AttachmentKey<T> {

    static final Map<String, AttachmentKey<?>> KEYS = new LinkedHashMap<>();

    String id;
    final Supplier<T> initial;
    Codec<T> disk;
    StreamCodec<ByteBuf, T> wire;
    boolean retained;

    private AttachmentKey(Supplier<T> initial) {
        this.initial = initial;
    }

    public static <T> AttachmentKey<T> builder(Supplier<T> initial) {
        return new AttachmentKey<>(initial);
    }

    public AttachmentKey<T> serialize(Codec<T> codec) {
        this.disk = codec;
        return this;
    }

    public AttachmentKey<T> serialize(MapCodec<T> codec) {
        this.disk = codec.codec();
        return this;
    }

    public AttachmentKey<T> sync(StreamCodec<ByteBuf, T> codec) {
        this.wire = codec;
        return this;
    }

    public AttachmentKey<T> copyOnDeath() {
        this.retained = true;
        return this;
    }

    public AttachmentKey<T> build() {
        return this;
    }

    public static <T> AttachmentKey<T> register(String id, Supplier<AttachmentKey<T>> factory) {
        AttachmentKey<T> key = factory.get();
        // A duplicate id throws before key.id is set, so the first key registered under that id
        // stays in place.
        if (KEYS.putIfAbsent(id, key) != null) {
            throw new IllegalArgumentException("Duplicate attachment " + id);
        }
        key.id = id;
        return key;
    }
}
