/*
 * Server-side death listener for entities killed directly by a Red or an amplified Blue entity. On
 * a 20% roll it sends a GorePayload to the players tracking the victim, and to the victim itself
 * if it is a player. The payload holds the victim id, a kind code (0 for Red, 1 for Blue), the
 * blast origin, a youth value and a random int.
 */
package com.valmetra.ability;

import com.valmetra.entity.AmplifiedBlueEntity;
import com.valmetra.entity.RedEntity;
import com.valmetra.network.GorePayload;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side death hook that occasionally sends a gore effect for Red and amplified Blue kills. */
@EventBusSubscriber(modid = "valmetra")
public final class TechniqueGore {
    public static final float CHANCE = 0.20f;

    /**
     * LOWEST priority runs this after other listeners have had their chance to cancel the death.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level) || entity.getType() == EntityTypes.ARMOR_STAND) return;
        Entity source = event.getSource().getDirectEntity();
        int kind;
        Vec3 origin;
        // youth stays -1 for plain Red, becomes -2 for amplified Red, and holds the Blue entity's
        // id for Blue.
        int youth = -1;
        if (source instanceof RedEntity red) {
            kind = 0;
            origin = red.impactPosition();
            if (red.isAmplified()) youth = -2;
        } else if (source instanceof AmplifiedBlueEntity blue) {
            kind = 1;
            origin = blue.getCenter();
            youth = blue.getId();
        } else {
            return;
        }
        // Only a nextFloat() below 0.20 goes on to send; for example, a roll of 0.35 sends
        // nothing.
        if (level.getRandom().nextFloat() >= CHANCE) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                new GorePayload(entity.getId(), kind, origin, youth, level.getRandom().nextInt()));
    }

    private TechniqueGore() {}
}
