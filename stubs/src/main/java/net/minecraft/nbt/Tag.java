// Stand-in for Minecraft's Tag: plain, not the game.
package net.minecraft.nbt;

import java.util.Optional;

/**
 * Has no id, type, visitor or write methods, unlike the game's Tag.
 */
public interface Tag {
    Tag copy();

    /** The plain tree form used by the stand-in Codec: Map, List, Number or String. */
    Object toPlain();

    default Optional<String> asString() { return Optional.empty(); }

    default Optional<Number> asNumber() { return Optional.empty(); }

    static Tag fromPlain(Object o) {
        if (o instanceof Tag t) return t;
        if (o instanceof java.util.Map<?, ?> map) {
            CompoundTag c = new CompoundTag();
            map.forEach((k, v) -> c.put(String.valueOf(k), fromPlain(v)));
            return c;
        }
        if (o instanceof java.util.List<?> list) {
            ListTag l = new ListTag();
            for (Object e : list) l.add(fromPlain(e));
            return l;
        }
        if (o instanceof Boolean b) return ByteTag.valueOf(b);
        if (o instanceof Byte b) return ByteTag.valueOf(b);
        if (o instanceof Short s) return ShortTag.valueOf(s);
        if (o instanceof Integer i) return IntTag.valueOf(i);
        if (o instanceof Long l) return LongTag.valueOf(l);
        if (o instanceof Float f) return FloatTag.valueOf(f);
        if (o instanceof Number n) return DoubleTag.valueOf(n.doubleValue());
        if (o instanceof String s) return StringTag.valueOf(s);
        throw new IllegalArgumentException("Not a tag value: " + o);
    }
}
