// Stand-in for Minecraft's CustomData component: plain, not the game. Wraps a private copy of a tag.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    public static final Codec<CustomData> CODEC = CompoundTag.CODEC.xmap(CustomData::of, CustomData::copyTag);
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }
    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }
    public CompoundTag copyTag() { return tag.copy(); }
    public boolean isEmpty() { return tag.isEmpty(); }
    public boolean contains(String key) { return tag.contains(key); }
    public CustomData update(Consumer<CompoundTag> f) { CompoundTag t = tag.copy(); f.accept(t); return new CustomData(t); }
    /** Edits a copy of the stack's tag and stores it back; an empty result removes the component. */
    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> f) {
        CustomData next = stack.getOrDefault(type, EMPTY).update(f);
        if (next.tag.isEmpty()) stack.remove(type); else stack.set(type, next);
    }
    @Override public boolean equals(Object o) { return o instanceof CustomData c && c.tag.equals(tag); }
    @Override public int hashCode() { return tag.hashCode(); }
    @Override public String toString() { return tag.toString(); }
}
