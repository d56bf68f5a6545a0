/*
 * Tracks, per entity id, the client game time of the last RCT activation packet, and on each
 * unpaused client tick spawns smoke, flame and spark particles around the chest of every tracked,
 * visible player. handleState writes or removes entries. isActive counts an entry as live for 30
 * ticks, while the tick handler drops entries older than 40, so active state must keep being
 * refreshed. chestPoint supplies the shared particle anchor, and reset empties the map.
 */
package com.valmetra.client;

import com.valmetra.network.RctStatePayload;
import com.valmetra.particle.ModParticles;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The RCT activation signal: tracks which entities have it active, and
 * emits the cursed-energy smoke and flame over their chest on the client.
 * Also exposes the chest anchor point.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientRct {
    private static final Map<Integer, Long> ACTIVE = new HashMap<>();

    private ClientRct() {}

    public static void handleState(RctStatePayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Storing the time rather than a flag lets readers age out an entity whose refreshes stop;
        // an inactive packet removes it at once.
        if (payload.active()) ACTIVE.put(payload.entityId(), level.getGameTime());
        else ACTIVE.remove(payload.entityId());
    }

    /** True if this entity's RCT signal was refreshed within the last 30 ticks. */
    public static boolean isActive(Entity entity) {
        ClientLevel level = Minecraft.getInstance().level;
        Long seen = ACTIVE.get(entity.getId());
        // Example: an entry seen at 1000 is active through 1029 and not at 1030. Entries 30 to 40
        // ticks old still emit particles but report inactive here.
        return level != null && seen != null && level.getGameTime() - seen < 30;
    }

    public static void reset() {
        ACTIVE.clear();
    }

    /** World-space chest point for a player at the given partial tick. */
    public static Vec3 chestPoint(Player player, float partialTick) {
        float yaw = Mth.lerp(partialTick, player.yBodyRotO, player.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        Vec3 right = new Vec3(-Mth.cos(yaw), 0.0, -Mth.sin(yaw));
        // Right-handed players get -1, which moves the point 0.07 blocks toward their left.
        double side = player.getMainArm() == HumanoidArm.RIGHT ? -1.0 : 1.0;
        // Chest height, lower while crouching.
        double height = player.isCrouching() ? 0.90 : 1.15;
        // Example: a player standing at the origin with yaw 0 and a right main arm gives (0.07,
        // 1.15, 0.30).
        return player.getPosition(partialTick)
                .add(0.0, height, 0.0)
                .add(forward.scale(0.30))
                .add(right.scale(0.07 * side));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.isPaused() || ACTIVE.isEmpty()) return;
        // Pruning before the loop means the key set is not modified while it is being iterated.
        ACTIVE.entrySet().removeIf(e -> level.getGameTime() - e.getValue() > 40);

        RandomSource random = level.getRandom();
        for (Integer id : ACTIVE.keySet()) {
            // Ids that do not resolve to a player, or that resolve to an invisible one, are
            // skipped but kept until the age prune removes them.
            if (!(level.getEntity(id) instanceof Player player) || player.isInvisible()) continue;
            // In first person the local player's chest emission is skipped
            // while either arm is missing. Other players always keep theirs.
            if (player == mc.player && mc.options.getCameraType().isFirstPerson()
                    && (ClientArmInjury.missing(player, HumanoidArm.LEFT)
                        || ClientArmInjury.missing(player, HumanoidArm.RIGHT))) continue;
            Vec3 chest = chestPoint(player, 1.0f);
            // Four particles per player per tick, alternating flame on even i and smoke on odd i.
            for (int i = 0; i < 4; i++) {
                boolean black = (i & 1) == 1;
                double ox = (random.nextDouble() - 0.5) * 0.26;
                // The y offset spans -0.088 to 0.132, biased upward; the x and z offsets span
                // ±0.13.
                double oy = (random.nextDouble() - 0.4) * 0.22;
                double oz = (random.nextDouble() - 0.5) * 0.26;
                // Horizontal speed is 6% of the offset, pushing particles outward from the chest,
                // with an upward speed of 0.035 to 0.07.
                level.addParticle(black ? ModParticles.RCT_SMOKE.get() : ModParticles.RCT_FLAME.get(),
                        chest.x + ox, chest.y + oy, chest.z + oz,
                        ox * 0.06, 0.035 + random.nextDouble() * 0.035, oz * 0.06);
            }
            // Occasional white spark.
            if (random.nextFloat() < 0.6f) {
                double sx = chest.x + (random.nextDouble() - 0.5) * 0.4;
                double sy = chest.y + (random.nextDouble() - 0.3) * 0.35;
                double sz = chest.z + (random.nextDouble() - 0.5) * 0.4;
                // The velocity slots receive the spawn position with y raised by 0.2, not small
                // speeds like the particles above.
                level.addParticle(ModParticles.WHITE_SPARK.get(), sx, sy, sz, sx, sy + 0.2, sz);
            }
        }
    }
}
