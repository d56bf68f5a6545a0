// Stand-in for Minecraft's TagValueOutput: plain, not the game. Writes into a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final CompoundTag output;

    private TagValueOutput(ProblemReporter reporter, CompoundTag output) { this.reporter = reporter; this.output = output; }
    /**
     * The lookup is ignored here, while Minecraft's version uses it to encode registry-dependent
     * values.
     */
    public static TagValueOutput createWithContext(ProblemReporter reporter, RegistryAccess lookup) { return new TagValueOutput(reporter, new CompoundTag()); }

    @Override public <T> void store(String key, Codec<T> codec, T value) { output.put(key, Tag.fromPlain(codec.encode(value))); }
    @Override public <T> void storeNullable(String key, Codec<T> codec, T value) { if (value != null) store(key, codec, value); }
    @Override public void putBoolean(String key, boolean value) { output.putBoolean(key, value); }
    @Override public void putByte(String key, byte value) { output.putByte(key, value); }
    @Override public void putShort(String key, short value) { output.putShort(key, value); }
    @Override public void putInt(String key, int value) { output.putInt(key, value); }
    @Override public void putLong(String key, long value) { output.putLong(key, value); }
    @Override public void putFloat(String key, float value) { output.putFloat(key, value); }
    @Override public void putDouble(String key, double value) { output.putDouble(key, value); }
    @Override public void putString(String key, String value) { output.putString(key, value); }
    @Override public ValueOutput child(String key) { CompoundTag c = new CompoundTag(); output.put(key, c); return new TagValueOutput(reporter, c); }
    @Override public void discard(String key) { output.remove(key); }
    @Override public boolean isEmpty() { return output.isEmpty(); }
    public CompoundTag buildResult() { return output; }
}
