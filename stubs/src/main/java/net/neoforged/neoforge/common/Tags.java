// Stand-in for NeoForge's common Tags: plain, not the game.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

/**
 * Holds only the bosses tag, while NeoForge's Tags defines many more.
 */
public final class Tags {
    private Tags() {}

    public static final class EntityTypes {
        public static final TagKey<EntityType<?>> BOSSES = tag("bosses");

        private static TagKey<EntityType<?>> tag(String name) {
            return TagKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("c", name));
        }
    }
}
