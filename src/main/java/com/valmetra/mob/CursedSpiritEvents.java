/*
 * Three listeners, registered through the @EventBusSubscriber annotation for mod id valmetra, hook
 * the mod's entities and items into game setup. attributes gives every listed entity type its
 * default attribute map, placements gives the naturally spawning spirits a ground rule plus each
 * class's own spawn check, and creative lists spawn eggs and cursed essence in vanilla tabs. The
 * listeners keep no state and don't depend on one another.
 */
package com.valmetra.mob;

import com.valmetra.entity.CursedElephantEntity;
import com.valmetra.entity.CursedFlyEntity;
import com.valmetra.entity.CursedSpiritEntity;
import com.valmetra.entity.DivineDogEntity;
import com.valmetra.entity.FlyingCursedSerpentEntity;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.entity.MaxElephantEntity;
import com.valmetra.entity.ModEntities;
import com.valmetra.entity.NueEntity;
import com.valmetra.entity.PrisonRealmEntity;
import com.valmetra.entity.RainbowDragonEntity;
import com.valmetra.entity.RikaEntity;
import com.valmetra.entity.ShadowRabbitEntity;
import com.valmetra.entity.ShadowToadEntity;
import com.valmetra.entity.ShrineEntity;
import com.valmetra.entity.SoulDoubleEntity;
import com.valmetra.entity.Tier1CursedSpiritEntity;
import com.valmetra.entity.Tier2CursedSpiritEntity;
import com.valmetra.entity.TigerFuneralEntity;
import com.valmetra.entity.TransfiguredBodyEntity;
import com.valmetra.item.SpiritItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/** Registers entity attributes, spirit spawn placements and creative tab entries. */
@EventBusSubscriber(modid = "valmetra")
public final class CursedSpiritEvents {

    /**
     * LivingEntity creation looks up the default attributes for its type, so each living type the
     * mod spawns needs an entry here, and a type left out fails when it is created. The raw
     * EntityType cast lets each holder's value fit the event's generic parameter.
     */
    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // Each builder comes from the entity class's own static factory, whether it is named
        // attributes() or createAttributes(), and build() turns it into the map stored for that
        // type.
        event.put((EntityType) ModEntities.SOUL_DOUBLE.get(), SoulDoubleEntity.attributes().build());
        event.put((EntityType) ModEntities.RAINBOW_DRAGON.get(), RainbowDragonEntity.createAttributes().build());
        event.put((EntityType) ModEntities.CURSED_ELEPHANT.get(), CursedElephantEntity.attributes().build());
        event.put((EntityType) ModEntities.CURSED_FLY.get(), CursedFlyEntity.createAttributes().build());
        event.put((EntityType) ModEntities.FLYING_CURSED_SERPENT.get(), FlyingCursedSerpentEntity.createAttributes().build());
        event.put((EntityType) ModEntities.TRANSFIGURED_BODY.get(), TransfiguredBodyEntity.attributes().build());
        event.put((EntityType) ModEntities.NUE.get(), NueEntity.attributes().build());
        event.put((EntityType) ModEntities.SHADOW_RABBIT.get(), ShadowRabbitEntity.attributes().build());
        event.put((EntityType) ModEntities.MAX_ELEPHANT.get(), MaxElephantEntity.attributes().build());
        event.put((EntityType) ModEntities.TIGER_FUNERAL.get(), TigerFuneralEntity.attributes().build());
        event.put((EntityType) ModEntities.DIVINE_DOG.get(), DivineDogEntity.attributes().build());
        event.put((EntityType) ModEntities.SHADOW_TOAD.get(), ShadowToadEntity.attributes().build());
        event.put((EntityType) ModEntities.RIKA.get(), RikaEntity.attributes().build());
        event.put((EntityType) ModEntities.PRISON_REALM.get(), PrisonRealmEntity.attributes().build());
        event.put((EntityType) ModEntities.SHRINE.get(), ShrineEntity.createAttributes().build());
        event.put((EntityType) ModEntities.MAHORAGA.get(), MahoragaEntity.createAttributes().build());
        event.put((EntityType) ModEntities.CURSED_SPIRIT.get(), CursedSpiritEntity.createAttributes().build());
        event.put((EntityType) ModEntities.TIER2_CURSED_SPIRIT.get(), Tier2CursedSpiritEntity.createAttributes().build());
        event.put((EntityType) ModEntities.TIER1_CURSED_SPIRIT.get(), Tier1CursedSpiritEntity.createAttributes().build());
    }

    /**
     * Only the seven types listed get a placement rule; types that receive attributes above but no
     * placement, such as the soul double, Nue or Rika, get no rule from this method.
     */
    @SubscribeEvent
    public static void placements(RegisterSpawnPlacementsEvent event) {
        // REPLACE drops any placement already registered for the type, so this one is the only
        // rule. ON_GROUND needs a solid block below, and the MOTION_BLOCKING_NO_LEAVES heightmap
        // puts candidates on the top surface, ignoring leaves; the method reference then accepts
        // or rejects each spot.
        event.register((EntityType) ModEntities.RAINBOW_DRAGON.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, RainbowDragonEntity::checkDragonSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register((EntityType) ModEntities.CURSED_ELEPHANT.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, CursedElephantEntity::checkElephantSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // The fly and the serpent use the same ground placement as the walking spirits, so their
        // natural spawns start on a surface, not in the air.
        event.register((EntityType) ModEntities.CURSED_FLY.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, CursedFlyEntity::checkFlySpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register((EntityType) ModEntities.FLYING_CURSED_SERPENT.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, FlyingCursedSerpentEntity::checkSerpentSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register((EntityType) ModEntities.TIER1_CURSED_SPIRIT.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Tier1CursedSpiritEntity::checkTier1SpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register((EntityType) ModEntities.CURSED_SPIRIT.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, CursedSpiritEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register((EntityType) ModEntities.TIER2_CURSED_SPIRIT.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Tier2CursedSpiritEntity::checkTier2SpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /**
     * The event fires once for each creative tab being built, so each if block adds its items only
     * on that tab's turn and every other tab is left untouched.
     */
    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Creative tab keys are interned ResourceKey constants, so == matches them. The seven eggs
        // are appended in this order.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept((ItemLike) SpiritItems.SPAWN_EGG.get());
            event.accept((ItemLike) SpiritItems.TIER2_SPAWN_EGG.get());
            event.accept((ItemLike) SpiritItems.TIER1_SPAWN_EGG.get());
            event.accept((ItemLike) SpiritItems.SERPENT_SPAWN_EGG.get());
            event.accept((ItemLike) SpiritItems.FLY_SPAWN_EGG.get());
            event.accept((ItemLike) SpiritItems.ELEPHANT_SPAWN_EGG.get());
            event.accept((ItemLike) SpiritItems.DRAGON_SPAWN_EGG.get());
        }
        // Cursed essence is the only item listed outside the spawn egg tab.
        if (event.getTabKey() == CreativeModeTabs.FOOD_AND_DRINKS) {
            event.accept((ItemLike) SpiritItems.CURSED_ESSENCE.get());
        }
    }

    /**
     * Private constructor: the class holds only static listeners.
     */
    private CursedSpiritEvents() {}
}
