// Stand-in for Minecraft's DefaultAttributes: plain, not the game.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** Attribute suppliers per entity type; a host fills it from the entity-attribute creation event. */
public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        if (s != null) return s;
        // Types with no registered supplier get fallback attributes built here; the game's lookup
        // only returns suppliers that were registered.
        if (type == net.minecraft.world.entity.EntityTypes.PLAYER) return net.minecraft.world.entity.player.Player.createAttributes().build();
        if (type == net.minecraft.world.entity.EntityTypes.ZOMBIE) return net.minecraft.world.entity.monster.zombie.Zombie.createAttributes().build();
        if (type == net.minecraft.world.entity.EntityTypes.WOLF) return net.minecraft.world.entity.animal.wolf.Wolf.createAttributes().build();
        if (type.getCategory() != net.minecraft.world.entity.MobCategory.MISC)
            return net.minecraft.world.entity.monster.Monster.createMonsterAttributes().build();
        return LivingEntity.createLivingAttributes().build();
    }
}
