// Stand-in for Minecraft's ListTag: plain, not the game.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * No toString override, so this prints AbstractList form, such as [1, "x"], where the game's
 * ListTag prints SNBT.
 */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() { this(new ArrayList<>()); }

    public ListTag(List<Tag> list) { this.list = list; }

    @Override public Tag get(int i) { return list.get(i); }

    @Override public Tag set(int i, Tag t) { return list.set(i, t); }

    @Override public void add(int i, Tag t) { list.add(i, t); }

    @Override public Tag remove(int i) { return list.remove(i); }

    @Override public int size() { return list.size(); }

    public Optional<CompoundTag> getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int i) { return getCompound(i).orElseGet(CompoundTag::new); }

    public Optional<String> getString(int i) { return i >= 0 && i < list.size() ? list.get(i).asString() : Optional.empty(); }

    public String getStringOr(int i, String fallback) { return getString(i).orElse(fallback); }

    public int getIntOr(int i, int fallback) {
        return i >= 0 && i < list.size() ? list.get(i).asNumber().map(Number::intValue).orElse(fallback) : fallback;
    }

    public float getFloatOr(int i, float fallback) {
        return i >= 0 && i < list.size() ? list.get(i).asNumber().map(Number::floatValue).orElse(fallback) : fallback;
    }

    public double getDoubleOr(int i, double fallback) {
        return i >= 0 && i < list.size() ? list.get(i).asNumber().map(Number::doubleValue).orElse(fallback) : fallback;
    }

    @Override public ListTag copy() {
        List<Tag> out = new ArrayList<>();
        for (Tag t : list) out.add(t.copy());
        return new ListTag(out);
    }

    @Override public Object toPlain() {
        List<Object> out = new ArrayList<>();
        for (Tag t : list) out.add(t.toPlain());
        return out;
    }
}
