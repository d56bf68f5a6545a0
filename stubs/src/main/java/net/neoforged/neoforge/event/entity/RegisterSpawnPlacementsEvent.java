// Stand-in for NeoForge's RegisterSpawnPlacementsEvent: plain, not the game. Each registration takes effect
// in SpawnPlacements: REPLACE (or a type without one yet) sets it; OR and AND join the new rule to the old one.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
    public enum Operation { REPLACE, OR, AND }

    public RegisterSpawnPlacementsEvent() {}

    @SuppressWarnings("unchecked")
    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacementType placementType,
            Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        SpawnPlacements.Data old = SpawnPlacements.get(entityType);
        if (operation == Operation.REPLACE || old == null) {
            SpawnPlacements.register(entityType, placementType, heightmap, predicate);
            return;
        }
        SpawnPlacements.SpawnPredicate<T> before = (SpawnPlacements.SpawnPredicate<T>) old.predicate();
        SpawnPlacements.register(entityType, old.placement(), old.heightmap(), operation == Operation.OR
                ? (type, level, reason, pos, random) -> before.test(type, level, reason, pos, random) || predicate.test(type, level, reason, pos, random)
                : (type, level, reason, pos, random) -> before.test(type, level, reason, pos, random) && predicate.test(type, level, reason, pos, random));
    }
}
