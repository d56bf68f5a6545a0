// Stand-in for NeoForge's IAttachmentHolder: plain, not the game.
package net.neoforged.neoforge.attachment;

import java.util.Optional;
import java.util.function.Supplier;

public interface IAttachmentHolder {
    boolean hasData(AttachmentType<?> type);

    <T> T getData(AttachmentType<T> type);

    <T> T setData(AttachmentType<T> type, T data);

    <T> T removeData(AttachmentType<T> type);

    <T> T getExistingDataOrNull(AttachmentType<T> type);

    default boolean hasData(Supplier<? extends AttachmentType<?>> type) { return hasData(type.get()); }
    default <T> T getData(Supplier<AttachmentType<T>> type) { return getData(type.get()); }
    default <T> T setData(Supplier<AttachmentType<T>> type, T data) { return setData(type.get(), data); }
    default <T> T removeData(Supplier<AttachmentType<T>> type) { return removeData(type.get()); }
    default <T> T getExistingDataOrNull(Supplier<AttachmentType<T>> type) { return getExistingDataOrNull(type.get()); }
    default <T> Optional<T> getExistingData(AttachmentType<T> type) { return Optional.ofNullable(getExistingDataOrNull(type)); }
    default <T> Optional<T> getExistingData(Supplier<AttachmentType<T>> type) { return getExistingData(type.get()); }
}
