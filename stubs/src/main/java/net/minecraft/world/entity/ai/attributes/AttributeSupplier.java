// Stand-in for Minecraft's AttributeSupplier: plain, not the game.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> defaults;

    AttributeSupplier(Map<Holder<Attribute>, Double> defaults) { this.defaults = Map.copyOf(defaults); }

    public static Builder builder() { return new Builder(); }
    public boolean hasAttribute(Holder<Attribute> attribute) { return defaults.containsKey(attribute); }
    public double getBaseValue(Holder<Attribute> attribute) {
        Double v = defaults.get(attribute);
        if (v == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return v;
    }
    /**
     * Gives the raw base value here; the game reads it through an attribute instance, so
     * sanitizeValue applies.
     */
    public double getValue(Holder<Attribute> attribute) { return getBaseValue(attribute); }
    public Map<Holder<Attribute>, Double> defaults() { return defaults; }
    public AttributeInstance createInstance(java.util.function.Consumer<AttributeInstance> onDirty, Holder<Attribute> attribute) {
        if (!defaults.containsKey(attribute)) return null;
        AttributeInstance i = new AttributeInstance(attribute, onDirty);
        i.setBaseValue(defaults.get(attribute));
        return i;
    }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> values = new LinkedHashMap<>();
        public Builder() {}
        public Builder add(Holder<Attribute> attribute) { values.put(attribute, attribute.value().getDefaultValue()); return this; }
        public Builder add(Holder<Attribute> attribute, double value) { values.put(attribute, value); return this; }
        public boolean hasAttribute(Holder<Attribute> attribute) { return values.containsKey(attribute); }
        public AttributeSupplier build() { return new AttributeSupplier(values); }
    }
}
