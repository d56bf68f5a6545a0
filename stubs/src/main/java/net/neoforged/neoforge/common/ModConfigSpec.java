// Stand-in for NeoForge's ModConfigSpec: plain, not the game. Values keep their default and current
// value in memory; reading before the spec is loaded throws IllegalStateException, as the real one does.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private boolean loaded;
    private int saves;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(values);
        for (ConfigValue<?> v : values.values()) v.spec = this;
    }

    @Override public void load() { loaded = true; }
    @Override public boolean isLoaded() { return loaded; }
    /**
     * Only counts the calls; NeoForge's save writes the loaded config out to its file.
     */
    public void save() { saves++; }
    /** The values by their dotted path, in the order they were defined (what the config screen lists). */
    public Map<String, ConfigValue<?>> values() { return values; }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private String[] comment = new String[0];
        private String translation;

        public Builder comment(String comment) { this.comment = new String[] {comment}; return this; }
        public Builder comment(String... comment) { this.comment = comment; return this; }
        public Builder translation(String key) { this.translation = key; return this; }
        public Builder push(String name) { path.add(name); return this; }
        public Builder push(List<String> names) { path.addAll(names); return this; }
        public Builder pop() { return pop(1); }
        public Builder pop(int count) {
            for (int i = 0; i < count; i++) path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            value.path = List.copyOf(full);
            value.comment = comment;
            value.translation = translation;
            comment = new String[0];
            translation = null;
            values.put(String.join(".", full), value);
            return value;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) { return add(name, new ConfigValue<>(defaultValue)); }
        public BooleanValue define(String name, boolean defaultValue) { return add(name, new BooleanValue(defaultValue)); }
        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) { return add(name, new EnumValue<>(defaultValue)); }

        public ModConfigSpec build() { return new ModConfigSpec(new LinkedHashMap<>(values)); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final T defaultValue;
        private T value;
        ModConfigSpec spec;
        List<String> path = List.of();
        String[] comment = new String[0];
        String translation;

        ConfigValue(T defaultValue) {
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            if (spec == null) throw new IllegalStateException("Cannot get config value before spec is built");
            if (!spec.isLoaded()) throw new IllegalStateException("Cannot get config value before config is loaded");
            return value;
        }

        /**
         * Stores the value in memory with no check; NeoForge's set needs a built spec and a loaded
         * config, and writes the value into that config.
         */
        public void set(T value) { this.value = value; }
        public void save() { if (spec != null) spec.save(); }
        public List<String> getPath() { return path; }
        public String translationKey() { return translation; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(boolean def) { super(def); }
        @Override public boolean getAsBoolean() { return get(); }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        public final int min, max;
        IntValue(int def, int min, int max) { super(def); this.min = min; this.max = max; }
        @Override public int getAsInt() { return get(); }
        @Override public void set(Integer v) { super.set(Math.max(min, Math.min(max, v))); }
    }

    public static class LongValue extends ConfigValue<Long> implements LongSupplier {
        public final long min, max;
        LongValue(long def, long min, long max) { super(def); this.min = min; this.max = max; }
        @Override public long getAsLong() { return get(); }
        @Override public void set(Long v) { super.set(Math.max(min, Math.min(max, v))); }
    }

    public static class DoubleValue extends ConfigValue<Double> implements DoubleSupplier {
        public final double min, max;
        DoubleValue(double def, double min, double max) { super(def); this.min = min; this.max = max; }
        @Override public double getAsDouble() { return get(); }
        @Override public void set(Double v) { super.set(Math.max(min, Math.min(max, v))); }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(E def) { super(def); }
    }
}
