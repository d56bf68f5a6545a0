// Stand-in for NeoForge's AttachmentHolder: plain, not the game. Data attachments in a map; a value
// is created from the type's default on first read.
package net.neoforged.neoforge.attachment;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public abstract class AttachmentHolder implements IAttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    /** Called after a value is set or removed (e.g. to sync a synced type); does nothing here. */
    protected void onAttachmentChanged(AttachmentType<?> type) {}

    @Override
    public boolean hasData(AttachmentType<?> type) { return attachments.containsKey(type); }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        Object v = attachments.get(type);
        if (v == null) {
            v = type.createDefault();
            attachments.put(type, v);
        }
        return (T) v;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) {
        Objects.requireNonNull(data, "attachment data");
        T old = (T) attachments.put(type, data);
        onAttachmentChanged(type);
        return old;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) {
        T old = (T) attachments.remove(type);
        if (old != null) onAttachmentChanged(type);
        return old;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getExistingDataOrNull(AttachmentType<T> type) { return (T) attachments.get(type); }

    /** All attachments currently held (read-only view), e.g. for copying synced ones to a client copy. */
    public Map<AttachmentType<?>, Object> attachmentMap() { return Collections.unmodifiableMap(attachments); }


}
