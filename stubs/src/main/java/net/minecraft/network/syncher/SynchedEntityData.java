// Stand-in for Minecraft's SynchedEntityData: plain, not the game. Values by accessor id, dirty marks,
// and packing/assigning so a client copy can be brought up to date.
package net.minecraft.network.syncher;

import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.network.codec.ByteBufCodecs;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();
    public static final int MAX_ID_VALUE = 254;

    private final SyncedDataHolder entity;
    private final DataItem<?>[] itemsById;
    private boolean isDirty;

    SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] itemsById) {
        this.entity = entity;
        this.itemsById = itemsById;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_COUNTS.containsKey(clazz)) {
            id = ID_COUNTS.get(clazz) + 1;
        } else {
            id = 0;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_COUNTS.containsKey(c)) {
                    id = ID_COUNTS.get(c) + 1;
                    break;
                }
            }
        }
        if (id > MAX_ID_VALUE) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID_VALUE + ")");
        ID_COUNTS.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        int id = accessor.id();
        // Unknown or out-of-range ids throw here; the game reads the array slot directly.
        DataItem<?> item = id >= 0 && id < itemsById.length ? itemsById[id] : null;
        if (item == null) throw new IllegalArgumentException("Unknown accessor id " + id + " for " + entity.getClass().getName());
        return (DataItem<T>) item;
    }

    public boolean hasItem(EntityDataAccessor<?> accessor) {
        int id = accessor.id();
        return id >= 0 && id < itemsById.length && itemsById[id] != null;
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return getItem(accessor).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            entity.onSyncedDataUpdated(accessor);
            item.dirty = true;
            isDirty = true;
        }
    }

    public boolean isDirty() { return isDirty; }

    /** The changed values since the last pack; clears the dirty marks. */
    public List<DataValue<?>> packDirty() {
        if (!isDirty) return null;
        isDirty = false;
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            if (item != null && item.dirty) {
                item.dirty = false;
                out.add(item.value());
            }
        }
        return out;
    }

    /** Every value that differs from its initial value (what a new watcher is sent). */

    /** Every value, defined or changed. */
    public List<DataValue<?>> getAllValues() {
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : itemsById) if (item != null) out.add(item.value());
        return out;
    }

    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            DataItem<?> item = value.id() < itemsById.length ? itemsById[value.id()] : null;
            if (item == null) throw new IllegalStateException("Invalid entity data item id " + value.id());
            assignValue(item, value);
            entity.onSyncedDataUpdated(item.accessor);
        }
        entity.onSyncedDataUpdated(values);
    }

    @SuppressWarnings("unchecked")
    private <T> void assignValue(DataItem<T> target, DataValue<?> source) {
        if (!Objects.equals(source.serializer(), target.accessor.serializer())) {
            throw new IllegalStateException("Invalid entity data item type for field " + target.accessor.id());
        }
        target.value = ((DataValue<T>) source).value();
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        private final T initialValue;
        private boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        public boolean isDirty() { return dirty; }

        public DataValue<T> value() { return DataValue.create(accessor, value); }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            EntityDataSerializer<T> serializer = accessor.serializer();
            return new DataValue<>(accessor.id(), serializer, serializer.copy(value));
        }

        /**
         * The game looks up the serializer id itself from its serializer list; here the caller
         * supplies that mapping.
         */
        public void write(ByteBuf buf, java.util.function.ToIntFunction<EntityDataSerializer<?>> serializerId) {
            buf.writeByte(id);
            ByteBufCodecs.VAR_INT.encode(buf, serializerId.applyAsInt(serializer));
            serializer.codec().encode(buf, value);
        }

        /**
         * Unlike the game, no serializer id is read from the buffer here; the caller must have
         * read it and passes the matching serializer.
         */
        public static DataValue<?> read(ByteBuf buf, int id, EntityDataSerializer<?> serializer) {
            return read(buf, id, serializer, 0);
        }

        private static <T> DataValue<T> read(ByteBuf buf, int id, EntityDataSerializer<T> serializer, int unused) {
            return new DataValue<>(id, serializer, serializer.codec().decode(buf));
        }
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final DataItem<?>[] itemsById;

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
            Integer max = null;
            for (Class<?> c = entity.getClass(); c != null && max == null; c = c.getSuperclass()) {
                synchronized (SynchedEntityData.class) { max = ID_COUNTS.get(c); }
            }
            this.itemsById = new DataItem<?>[max == null ? 0 : max + 1];
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            if (id >= itemsById.length) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + itemsById.length + ")");
            if (itemsById[id] != null) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            itemsById[id] = new DataItem<>(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            // The game refuses to build when any id below the array size was never defined; here
            // such gaps stay null and fail only when that accessor is used.
            return new SynchedEntityData(entity, itemsById);
        }
    }
}
