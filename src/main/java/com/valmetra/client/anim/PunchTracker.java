package com.valmetra.client.anim;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Tracks the game time at which each player's arm swings start, so swing
 * animations can be sampled by elapsed time over {@link #DURATION} ticks.
 *
 * <p>Detection runs on the client tick: a swing starts when the swinging
 * flag turns on, or when {@code swingTime} drops below its previous value.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class PunchTracker {
    public static final float DURATION = 9.0F;

    private PunchTracker() {}

    private static final Map<Integer, long[]> STARTS = new HashMap<>();   // {right, left} game time
    private static final Map<Integer, int[]> LAST = new HashMap<>();      // {swingTime, swinging}

    /** Normalized swing phase [0,1) for the given arm, or -1 when idle. */
    public static float progress(Entity entity, HumanoidArm arm, float partialTick) {
        long[] starts = STARTS.get(entity.getId());
        if (starts == null) return -1F;
        long start = starts[arm == HumanoidArm.RIGHT ? 0 : 1];
        if (start < 0L) return -1F;
        float t = (entity.level().getGameTime() - start + partialTick) / DURATION;
        return t >= 1F ? -1F : Math.max(0F, t);
    }

    public static void reset() {
        STARTS.clear();
        LAST.clear();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            reset();
            return;
        }
        // Game time is frozen while paused; skip detection.
        if (mc.isPaused()) return;
        long now = level.getGameTime();
        for (Player player : level.players()) {
            int id = player.getId();
            int[] last = LAST.computeIfAbsent(id, k -> new int[]{0, 0});
            boolean started = player.swinging && (last[1] == 0 || player.swingTime < last[0]);
            last[0] = player.swingTime;
            last[1] = player.swinging ? 1 : 0;
            if (!started) continue;
            HumanoidArm arm = player.swingingArm == InteractionHand.OFF_HAND
                    ? player.getMainArm().getOpposite()
                    : player.getMainArm();
            long[] starts = STARTS.computeIfAbsent(id, k -> new long[]{-1L, -1L});
            starts[arm == HumanoidArm.RIGHT ? 0 : 1] = now;
        }
        if (now % 200L == 0L) {
            STARTS.entrySet().removeIf(e -> level.getEntity(e.getKey()) == null);
            LAST.entrySet().removeIf(e -> level.getEntity(e.getKey()) == null);
        }
    }
}
