/*
 * Stores each entity's automatic RCT flags with the game tick they arrived and, every client tick,
 * spawns chest particles around players who are healing. Queries treat an entry older than 40
 * ticks as absent, while the tick handler only discards entries older than 50, so entries in
 * between are kept but read as off.
 */
package com.valmetra.client;

import com.valmetra.config.ClientConfig;
import com.valmetra.network.AutoRctStatePayload;
import com.valmetra.particle.ModParticles;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientAutoRct {
    /**
     * seen is the level game time when the payload arrived.
     */
    private record State(boolean enabled, boolean healing, boolean accelerated, long seen) {}
    private static final Map<Integer, State> STATES = new HashMap<>();

    /**
     * Payloads arriving with no level loaded are dropped.
     */
    public static void handle(AutoRctStatePayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) STATES.put(payload.entityId(),
                new State(payload.enabled(), payload.healing(), payload.accelerated(), level.getGameTime()));
    }

    private static State state(Entity entity) {
        var level = Minecraft.getInstance().level;
        State value = STATES.get(entity.getId());
        // An entry seen at tick 100 is returned up to tick 139 and treated as absent from tick
        // 140.
        return level == null || value == null || level.getGameTime() - value.seen >= 40 ? null : value;
    }

    public static boolean enabled(Entity entity) { var s = state(entity); return s != null && s.enabled; }
    public static boolean healing(Entity entity) { var s = state(entity); return s != null && s.healing; }
    /**
     * The accelerated flag only counts while healing is also set.
     */
    public static boolean acceleratedHealing(Entity entity) { var s = state(entity); return s != null && s.healing && s.accelerated; }
    public static void reset() { STATES.clear(); }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) return;
        STATES.entrySet().removeIf(e -> mc.level.getGameTime() - e.getValue().seen > 50);
        for (var entry : STATES.entrySet()) {
            if (!entry.getValue().healing) continue;
            // Only visible players whose entry is still within the 40-tick window get particles.
            if (!(mc.level.getEntity(entry.getKey()) instanceof Player player) || player.isInvisible() || !healing(player)) continue;
            // While RCT is active, only accelerated healing adds particles here.
            if (ClientRct.isActive(player) && !entry.getValue().accelerated) continue;
            // Skips the local player in first person with a missing arm.
            if (player == mc.player && mc.options.getCameraType().isFirstPerson()
                    && (ClientArmInjury.missing(player, HumanoidArm.LEFT)
                    || ClientArmInjury.missing(player, HumanoidArm.RIGHT))) continue;
            Vec3 center = ClientRct.chestPoint(player, 1F);
            RandomSource random = mc.level.getRandom();
            // Accelerated healing: a ring of flame and smoke particles circling the chest.
            if (entry.getValue().accelerated) {
                // Particle count comes from the client config, based on six.
                int count = ClientConfig.effectCount(6);
                for (int i = 0; i < count; i++) {
                    // The ring turns 0.35 rad per tick with particles spaced evenly; every fourth
                    // particle is smoke.
                    double angle = player.tickCount * 0.35 + Math.PI * 2D * i / count;
                    double x = Math.cos(angle) * 0.25, z = Math.sin(angle) * 0.25;
                    // Horizontal velocity is tangent to the ring, so particles swirl around the
                    // chest while rising.
                    mc.level.addParticle(i % 4 == 3 ? ModParticles.RCT_SMOKE.get() : ModParticles.RCT_FLAME.get(),
                            center.x + x, center.y + (random.nextDouble() - 0.5) * 0.48, center.z + z,
                            -z * 0.07, 0.045 + random.nextDouble() * 0.05, x * 0.07);
                }
            } else {
                // Otherwise one flame or smoke particle per tick, jittered around the chest and
                // drifting upward.
                mc.level.addParticle(random.nextBoolean() ? ModParticles.RCT_FLAME.get() : ModParticles.RCT_SMOKE.get(),
                        center.x + (random.nextDouble() - 0.5) * 0.22, center.y + (random.nextDouble() - 0.5) * 0.20,
                        center.z + (random.nextDouble() - 0.5) * 0.22, 0, 0.025, 0);
            }
        }
    }

    private ClientAutoRct() {}
}
