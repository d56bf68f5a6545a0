// Stand-in for Minecraft's TagValueInput: plain, not the game. Reads from a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final RegistryAccess lookup;
    private final CompoundTag tag;

    private TagValueInput(ProblemReporter reporter, RegistryAccess lookup, CompoundTag tag) { this.reporter = reporter; this.lookup = lookup; this.tag = tag; }
    public static ValueInput create(ProblemReporter reporter, RegistryAccess lookup, CompoundTag tag) { return new TagValueInput(reporter, lookup, tag); }

    @Override public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag t = tag.get(key);
        if (t == null) return Optional.empty();
        // Decode errors just give empty here; Minecraft's TagValueInput also reports them to the
        // ProblemReporter, which this stub never uses.
        try { return Optional.ofNullable(codec.decode(t.toPlain())); } catch (RuntimeException e) { return Optional.empty(); }
    }
    @Override public Optional<ValueInput> child(String key) { return tag.getCompound(key).map(c -> new TagValueInput(reporter, lookup, c)); }
    @Override public ValueInput childOrEmpty(String key) { return new TagValueInput(reporter, lookup, tag.getCompoundOrEmpty(key)); }
    @Override public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }
    @Override public byte getByteOr(String key, byte fallback) { return tag.getByteOr(key, fallback); }
    @Override public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }
    @Override public Optional<Integer> getInt(String key) { return tag.getInt(key); }
    @Override public long getLongOr(String key, long fallback) { return tag.getLongOr(key, fallback); }
    @Override public Optional<Long> getLong(String key) { return tag.getLong(key); }
    @Override public float getFloatOr(String key, float fallback) { return tag.getFloatOr(key, fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return tag.getDoubleOr(key, fallback); }
    @Override public Optional<String> getString(String key) { return tag.getString(key); }
    @Override public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }
    @Override public RegistryAccess lookup() { return lookup; }
}
