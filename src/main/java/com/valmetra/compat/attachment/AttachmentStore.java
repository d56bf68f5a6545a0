/*
 * Keeps one entity's attachment values, indexed by key identity, and turns them into tags in two
 * ways. save and load use each key's disk codec for persistence, while snapshot, writeWire and
 * receive use its wire codec for network updates. value creates and stores the initial value the
 * first time a key is read, so a read alone makes the key present and includes it in later saves
 * and snapshots.
 */
package com.valmetra.compat.attachment;

import com.mojang.logging.LogUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/** The Map behind an entity's capability. One implementation serves both sides. */
public final class AttachmentStore {

    private final Map<AttachmentKey<?>, Object> values = new IdentityHashMap<>();

    @SuppressWarnings("unchecked")
    <T> T value(AttachmentKey<T> key) {
        return (T) values.computeIfAbsent(key, k -> k.initial.get());
    }

    boolean has(AttachmentKey<?> key) {
        return values.containsKey(key);
    }

    <T> void put(AttachmentKey<T> key, T value) {
        values.put(key, value);
    }

    void remove(AttachmentKey<?> key) {
        values.remove(key);
    }

    CompoundTag save(boolean death) {
        CompoundTag tag = new CompoundTag();
        for (AttachmentKey<?> key : values.keySet()) {
            // On death, only keys marked by copyOnDeath are written. Keys without a disk codec are
            // never written.
            if (key.disk != null && (!death || key.retained)) {
                write(tag, key);
            }
        }
        return tag;
    }

    private <T> void write(CompoundTag dst, AttachmentKey<T> key) {
        // Encoding errors are logged; if no result comes back, the key is left out of the tag
        // instead of aborting the whole save.
        key.disk.encodeStart(NbtOps.f_128958_, value(key))
                .resultOrPartial(LogUtils.getLogger()::error)
                .ifPresent(tag -> dst.m_128365_(key.id, tag));
    }

    void load(CompoundTag tag) {
        for (String id : tag.m_128431_()) {
            AttachmentKey<?> key = AttachmentKey.KEYS.get(id);
            // Ids that are unknown or have no disk codec are skipped. Keys missing from the tag
            // keep their current values.
            if (key == null || key.disk == null) {
                continue;
            }
            read(key, tag.m_128423_(id));
        }
    }

    private <T> void read(AttachmentKey<T> key, Tag tag) {
        key.disk.parse(NbtOps.f_128958_, tag)
                .resultOrPartial(LogUtils.getLogger()::error)
                .ifPresent(v -> put(key, v));
    }

    /** Full current synced state, for login/tracking sync. */
    CompoundTag snapshot() {
        CompoundTag changes = new CompoundTag();
        for (AttachmentKey<?> key : values.keySet()) {
            if (key.wire != null) {
                writeWire(changes, key);
            }
        }
        return changes;
    }

    <T> void writeWire(CompoundTag changes, AttachmentKey<T> key) {
        // An absent key is sent as the marker that receive turns into remove, which is how a
        // removal reaches clients.
        if (!has(key)) {
            changes.m_128379_(key.id, false);
            return;
        }
        ByteBuf bytes = Unpooled.buffer();
        try {
            key.wire.encode(bytes, value(key));
            byte[] data = new byte[bytes.readableBytes()];
            bytes.readBytes(data);
            changes.m_128382_(key.id, data);
        } finally {
            // The buffer is released in finally, so a failing encode does not leave it unreleased.
            bytes.release();
        }
    }

    void receive(CompoundTag changes) {
        for (String id : changes.m_128431_()) {
            AttachmentKey<?> key = AttachmentKey.KEYS.get(id);
            if (key == null || key.wire == null) {
                continue;
            }
            if (changes.m_128425_(id, 7)) {
                // This branch reads back the byte array that writeWire stored and decodes it with
                // the key's wire codec.
                readWire(key, changes.m_128463_(id));
            } else if (changes.m_128425_(id, 1)) {
                // A boolean marker means the key was removed.
                remove(key);
            }
        }
    }

    private <T> void readWire(AttachmentKey<T> key, byte[] data) {
        ByteBuf bytes = Unpooled.wrappedBuffer(data);
        try {
            put(key, key.wire.decode(bytes));
        } finally {
            bytes.release();
        }
    }
}
