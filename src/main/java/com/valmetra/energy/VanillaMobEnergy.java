package com.valmetra.energy;

import com.valmetra.power.ModAttachments;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Gives vanilla mobs a baseline cursed energy pool when they first join a
 * level. Mobs that already carry a value keep it.
 */
@EventBusSubscriber(modid = "valmetra")
public final class VanillaMobEnergy {
    private VanillaMobEnergy() {}

    public static final float BASELINE = 10f;

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)) return;
        // Only entity types in the "minecraft" namespace get a pool. Modded mobs get none here.
        if (!BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getNamespace().equals("minecraft")) return;
        // Join fires again on reload or a dimension change. This keeps a pool that was already
        // spent.
        if (!mob.hasData(ModAttachments.CURSED_ENERGY)) {
            mob.setData(ModAttachments.CURSED_ENERGY, BASELINE);
        }
    }
}
