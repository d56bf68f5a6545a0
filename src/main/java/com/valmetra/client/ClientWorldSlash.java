/*
 * Plays a one-time screen shake, and for the slash's owner a white flash, when a client-side world
 * slash reaches its cast time. The RELEASED set of entity ids makes each slash fire only once and
 * is pruned when an id no longer resolves to a slash.
 */
package com.valmetra.client;

import com.valmetra.entity.WorldSlashEntity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientWorldSlash {
    private static final Set<Integer> RELEASED = new HashSet<>();

    private ClientWorldSlash() {
    }

    /**
     * One screen shake, scaled by distance, when a slash is released, and a white flash for its owner.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            RELEASED.clear();
            return;
        }
        // Forgets ids that no longer resolve to a slash so the set does not grow.
        RELEASED.removeIf(id -> !(mc.level.getEntity(id) instanceof WorldSlashEntity));
        for (var slash : WorldSlashEntity.CLIENT_BY_OWNER.values()) {
            if (slash.isRemoved() || slash.level() != mc.level || slash.age(0f) < slash.castTicks()
                    || !RELEASED.add(slash.getId())) continue;
            double distance = slash.position().distanceTo(mc.player.getEyePosition());
            // Falls off linearly to 0 at 28 blocks; at 14 blocks proximity is 0.5, giving strength
            // 2.9 for 13 ticks. Slashes farther out still count as released.
            float proximity = (float) Math.max(0, 1 - distance / 28);
            if (proximity > 0) ClientShake.pulse(1.2f + 3.4f * proximity, 8 + Math.round(10 * proximity));
            if (slash.ownerId() == mc.player.getId()) {
                ScreenFx.softFlash(0xFFFFFF, 0.32f, 7);
            }
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        RELEASED.clear();
    }
}
