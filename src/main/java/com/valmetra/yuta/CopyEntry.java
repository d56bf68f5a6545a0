/*
 * Encodes a copied entry as a string key, "t:" plus a technique id or "s:" plus an entity type
 * identifier, and decodes keys back into a Technique, an entity type identifier or a display name.
 */
package com.valmetra.yuta;

import com.valmetra.progression.Technique;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

public final class CopyEntry {
    public static final int LIMIT = 30;
    public static final int MAX_KEY_LENGTH = 256;

    public static String techniqueKey(Technique technique) {
        return "t:" + technique.id;
    }

    public static String spiritKey(Identifier type) {
        return "s:" + type;
    }

    public static Technique technique(String key) {
        // A null key throws here; a key with another prefix or a non-numeric id yields null.
        if (!key.startsWith("t:")) return null;
        try {
            return Technique.byId(Integer.parseInt(key.substring(2)));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    public static Identifier spirit(String key) {
        if (!key.startsWith("s:")) return null;
        Identifier id = Identifier.tryParse(key.substring(2));
        // Only identifiers registered as entity types come back, which lets name() cast the
        // registry value without a null check.
        return id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? null : id;
    }

    public static Component name(String key) {
        Technique technique = technique(key);
        if (technique != null) return Component.translatable(technique.key());
        Identifier spirit = spirit(key);
        return spirit == null ? Component.empty()
                : ((EntityType<?>) BuiltInRegistries.ENTITY_TYPE.getValue(spirit)).getDescription();
    }

    private CopyEntry() {
    }
}
