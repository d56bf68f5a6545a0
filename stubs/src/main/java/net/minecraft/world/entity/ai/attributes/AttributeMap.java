// Stand-in for Minecraft's AttributeMap: plain, not the game.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();
    private final Set<AttributeInstance> dirty = new HashSet<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        AttributeInstance i = instances.get(attribute);
        if (i == null) {
            i = supplier.createInstance(dirty::add, attribute);
            if (i != null) instances.put(attribute, i);
        }
        return i;
    }
    public boolean hasAttribute(Holder<Attribute> attribute) { return instances.containsKey(attribute) || supplier.hasAttribute(attribute); }
    public boolean hasModifier(Holder<Attribute> attribute, net.minecraft.resources.Identifier id) {
        AttributeInstance i = getInstance(attribute);
        return i != null && i.hasModifier(id);
    }
    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance i = getInstance(attribute);
        if (i == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return i.getValue();
    }
    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance i = getInstance(attribute);
        if (i == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return i.getBaseValue();
    }
    /**
     * Returns every created instance, whereas the game returns only those whose attribute is
     * client-syncable.
     */
    public Collection<AttributeInstance> getSyncableAttributes() { return instances.values(); }
}
