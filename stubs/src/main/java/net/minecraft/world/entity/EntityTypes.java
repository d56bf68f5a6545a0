// Stand-in for Minecraft's vanilla entity types: plain, not the game.
package net.minecraft.world.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class EntityTypes {
    private EntityTypes() {}

    /**
     * Minecraft builds the player type with noSave, noSummon, tracking range 32 and update
     * interval 2; here it keeps the builder defaults, so it reads as serializable, summonable,
     * range 5 and interval 3.
     */
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player", EntityType.Builder.<net.minecraft.world.entity.player.Player>of((EntityType.EntityFactory<net.minecraft.world.entity.player.Player>) null, MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F));
    /**
     * Minecraft gives the item type tracking range 6 and update interval 20; here the builder
     * defaults of 5 and 3 stay.
     */
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = register("item", EntityType.Builder.<net.minecraft.world.entity.item.ItemEntity>of(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).eyeHeight(0.2125F));
    public static final EntityType<net.minecraft.world.entity.monster.zombie.Zombie> ZOMBIE = register("zombie", EntityType.Builder.<net.minecraft.world.entity.monster.zombie.Zombie>of(net.minecraft.world.entity.monster.zombie.Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F));
    public static final EntityType<net.minecraft.world.entity.monster.Slime> SLIME = register("slime", EntityType.Builder.<net.minecraft.world.entity.monster.Slime>of(net.minecraft.world.entity.monster.Slime::new, MobCategory.MONSTER).sized(0.52F, 0.52F).eyeHeight(0.325F));
    public static final EntityType<net.minecraft.world.entity.animal.wolf.Wolf> WOLF = register("wolf", EntityType.Builder.<net.minecraft.world.entity.animal.wolf.Wolf>of(net.minecraft.world.entity.animal.wolf.Wolf::new, MobCategory.CREATURE).sized(0.6F, 0.85F).eyeHeight(0.68F));
    public static final EntityType<net.minecraft.world.entity.npc.villager.Villager> VILLAGER = register("villager", EntityType.Builder.<net.minecraft.world.entity.npc.villager.Villager>of(net.minecraft.world.entity.npc.villager.Villager::new, MobCategory.MISC).sized(0.6F, 1.95F).eyeHeight(1.62F));
    public static final EntityType<net.minecraft.world.entity.animal.golem.IronGolem> IRON_GOLEM = register("iron_golem", EntityType.Builder.<net.minecraft.world.entity.animal.golem.IronGolem>of(net.minecraft.world.entity.animal.golem.IronGolem::new, MobCategory.MISC).sized(1.4F, 2.7F).eyeHeight(2.295F));
    public static final EntityType<net.minecraft.world.entity.animal.golem.SnowGolem> SNOW_GOLEM = register("snow_golem", EntityType.Builder.<net.minecraft.world.entity.animal.golem.SnowGolem>of(net.minecraft.world.entity.animal.golem.SnowGolem::new, MobCategory.MISC).sized(0.7F, 1.9F).eyeHeight(1.7F));
    public static final EntityType<net.minecraft.world.entity.monster.Creeper> CREEPER = register("creeper", EntityType.Builder.<net.minecraft.world.entity.monster.Creeper>of(net.minecraft.world.entity.monster.Creeper::new, MobCategory.MONSTER).sized(0.6F, 1.7F).eyeHeight(1.445F));
    public static final EntityType<net.minecraft.world.entity.monster.Ghast> GHAST = register("ghast", EntityType.Builder.<net.minecraft.world.entity.monster.Ghast>of(net.minecraft.world.entity.monster.Ghast::new, MobCategory.MONSTER).sized(4.0F, 4.0F).eyeHeight(2.6F).fireImmune());
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND = register("armor_stand", EntityType.Builder.<net.minecraft.world.entity.decoration.ArmorStand>of(net.minecraft.world.entity.decoration.ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F).eyeHeight(1.7775F));
    public static final EntityType<net.minecraft.world.entity.item.FallingBlockEntity> FALLING_BLOCK = register("falling_block", EntityType.Builder.<net.minecraft.world.entity.item.FallingBlockEntity>of(net.minecraft.world.entity.item.FallingBlockEntity::new, MobCategory.MISC).sized(0.98F, 0.98F).eyeHeight(0.833F));
    public static final EntityType<net.minecraft.world.entity.item.PrimedTnt> TNT = register("tnt", EntityType.Builder.<net.minecraft.world.entity.item.PrimedTnt>of(net.minecraft.world.entity.item.PrimedTnt::new, MobCategory.MISC).sized(0.98F, 0.98F).eyeHeight(0.15F).fireImmune());
    /**
     * Minecraft marks the lightning bolt noSave, so canSerialize is false there but true here.
     */
    public static final EntityType<net.minecraft.world.entity.LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", EntityType.Builder.<net.minecraft.world.entity.LightningBolt>of(net.minecraft.world.entity.LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F).eyeHeight(0.0F));
    public static final EntityType<net.minecraft.world.entity.Marker> MARKER = register("marker", EntityType.Builder.<net.minecraft.world.entity.Marker>of(net.minecraft.world.entity.Marker::new, MobCategory.MISC).sized(0.0F, 0.0F).eyeHeight(0.0F));
    public static final EntityType<net.minecraft.world.entity.ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", EntityType.Builder.<net.minecraft.world.entity.ExperienceOrb>of(net.minecraft.world.entity.ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F).eyeHeight(0.425F));
    public static final EntityType<net.minecraft.world.entity.AreaEffectCloud> AREA_EFFECT_CLOUD = register("area_effect_cloud", EntityType.Builder.<net.minecraft.world.entity.AreaEffectCloud>of(net.minecraft.world.entity.AreaEffectCloud::new, MobCategory.MISC).sized(6.0F, 0.5F).eyeHeight(0.425F).fireImmune());
    public static final EntityType<net.minecraft.world.entity.Interaction> INTERACTION = register("interaction", EntityType.Builder.<net.minecraft.world.entity.Interaction>of(net.minecraft.world.entity.Interaction::new, MobCategory.MISC).sized(0.0F, 0.0F).eyeHeight(0.0F));
    public static final EntityType<net.minecraft.world.entity.OminousItemSpawner> OMINOUS_ITEM_SPAWNER = register("ominous_item_spawner", EntityType.Builder.<net.minecraft.world.entity.OminousItemSpawner>of(net.minecraft.world.entity.OminousItemSpawner::new, MobCategory.MISC).sized(0.25F, 0.25F).eyeHeight(0.2125F));
    /**
     * From here down each type has a null factory, so create gives null where Minecraft builds the
     * mob, and none sets an eye height, leaving 0.85 times its height. Axolotl also sits in
     * CREATURE here, while Minecraft gives it its own AXOLOTLS category.
     */
    public static final EntityType<Mob> AXOLOTL = register("axolotl", EntityType.Builder.<Mob>of((EntityType.EntityFactory<Mob>) null, MobCategory.CREATURE).sized(0.75F, 0.42F));
    public static final EntityType<Mob> BEE = register("bee", EntityType.Builder.<Mob>of((EntityType.EntityFactory<Mob>) null, MobCategory.CREATURE).sized(0.7F, 0.6F));
    /**
     * The ender dragon is fire immune in Minecraft, but this builder never calls fireImmune, so
     * fireImmune() returns false here.
     */
    public static final EntityType<Mob> ENDER_DRAGON = register("ender_dragon", EntityType.Builder.<Mob>of((EntityType.EntityFactory<Mob>) null, MobCategory.MONSTER).sized(16.0F, 8.0F));
    public static final EntityType<Mob> FOX = register("fox", EntityType.Builder.<Mob>of((EntityType.EntityFactory<Mob>) null, MobCategory.CREATURE).sized(0.6F, 0.7F));
    public static final EntityType<Mob> FROG = register("frog", EntityType.Builder.<Mob>of((EntityType.EntityFactory<Mob>) null, MobCategory.CREATURE).sized(0.5F, 0.5F));
    public static final EntityType<Mob> HOGLIN = register("hoglin", EntityType.Builder.<Mob>of((EntityType.EntityFactory<Mob>) null, MobCategory.MONSTER).sized(1.3965F, 1.4F));
    public static final EntityType<Mob> LLAMA = register("llama", EntityType.Builder.<Mob>of((EntityType.EntityFactory<Mob>) null, MobCategory.CREATURE).sized(0.9F, 1.87F));
    public static final EntityType<Mob> PIGLIN = register("piglin", EntityType.Builder.<Mob>of((EntityType.EntityFactory<Mob>) null, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Mob> PIGLIN_BRUTE = register("piglin_brute", EntityType.Builder.<Mob>of((EntityType.EntityFactory<Mob>) null, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Mob> RABBIT = register("rabbit", EntityType.Builder.<Mob>of((EntityType.EntityFactory<Mob>) null, MobCategory.CREATURE).sized(0.49F, 0.6F));
    public static final EntityType<Mob> TRADER_LLAMA = register("trader_llama", EntityType.Builder.<Mob>of((EntityType.EntityFactory<Mob>) null, MobCategory.CREATURE).sized(0.9F, 1.87F));
    public static final EntityType<Mob> WARDEN = register("warden", EntityType.Builder.<Mob>of((EntityType.EntityFactory<Mob>) null, MobCategory.MONSTER).sized(0.9F, 2.9F));
    /**
     * The wither is fire immune in Minecraft, but this builder never calls fireImmune, so
     * fireImmune() returns false here.
     */
    public static final EntityType<Mob> WITHER = register("wither", EntityType.Builder.<Mob>of((EntityType.EntityFactory<Mob>) null, MobCategory.MONSTER).sized(0.9F, 3.5F));
    public static final EntityType<Mob> ZOGLIN = register("zoglin", EntityType.Builder.<Mob>of((EntityType.EntityFactory<Mob>) null, MobCategory.MONSTER).sized(1.3965F, 1.4F));

    /** Every vanilla type above, in order (each registered in BuiltInRegistries.ENTITY_TYPE when this class loads). */
    public static java.util.List<EntityType<?>> all() {
        java.util.List<EntityType<?>> out = new java.util.ArrayList<>();
        for (java.lang.reflect.Field f : EntityTypes.class.getFields()) {
            try { if (f.get(null) instanceof EntityType<?> t) out.add(t); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        }
        return out;
    }

    private static <T extends Entity> EntityType<T> register(String id, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(id));
        EntityType<T> type = builder.build(key);
        net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.register(key, type);
        return type;
    }
}
