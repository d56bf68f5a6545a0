/*
 * Tracks leap start and end ticks per entity from server packets for animation, effects and
 * vertical motion. handle() starts or closes a record, fires the start and landing effects, and
 * switches TojiLeap gravity for the entity. For the local player it also launches upward. age()
 * and velocity() give the running leap's curve, which ClientTojiDash uses as vertical authority,
 * and pose() feeds the model layer. tick() prunes old records, and a level change clears them all.
 */
package com.valmetra.client;

import com.valmetra.ability.TojiLeap;
import com.valmetra.client.render.TojiMotionFx;
import com.valmetra.network.TojiLeapPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Per-player leap animation history for the animated model's pose layer. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientTojiLeap {
    /**
     * ended is Long.MAX_VALUE while the leap is running.
     */
    private record Leap(long began, long ended) {}
    private static final Map<Integer, Leap> LEAPS = new HashMap<>();
    private static Object level;

    public static void handle(TojiLeapPayload payload) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        if (level != minecraft.level) { LEAPS.clear(); level = minecraft.level; }
        long now = minecraft.level.getGameTime();
        var old = LEAPS.get(payload.entityId());
        if (payload.active()) {
            // Every active packet restarts the record at now, so age counts from the latest one.
            LEAPS.put(payload.entityId(), new Leap(now, Long.MAX_VALUE));
            // Start effects fire only when no leap was already running.
            if (old == null || old.ended != Long.MAX_VALUE) {
                TojiMotionFx.leapStarted(minecraft.level.getEntity(payload.entityId()));
            }
            if (minecraft.player != null && minecraft.player.getId() == payload.entityId()) {
                TojiLeap.gravity(minecraft.player, true);
                minecraft.player.setDeltaMovement(minecraft.player.getDeltaMovement().with(Direction.Axis.Y, TojiLeap.LAUNCH));
                minecraft.player.resetFallDistance();
            }
        } else if (old != null) {
            // Landing effects fire only when a running leap actually ends.
            if (old.ended == Long.MAX_VALUE && minecraft.level.getEntity(payload.entityId()) instanceof Entity grounded) {
                TojiMotionFx.leapLanded(grounded);
            }
            // Closing keeps began and stamps the end tick, which starts the release fade.
            LEAPS.put(payload.entityId(), new Leap(old.began, now));
            var landed = minecraft.level.getEntity(payload.entityId());
            if (landed instanceof LivingEntity living) TojiLeap.gravity(living, false);
        }
    }

    public static int age(Entity entity) {
        var leap = LEAPS.get(entity.getId());
        // Returns -1 for no leap, an ended leap or another level.
        return entity.level() == level && leap != null && leap.ended == Long.MAX_VALUE
                ? (int) (entity.level().getGameTime() - leap.began) : -1;
    }

    public static double velocity(Entity entity) {
        int age = age(entity);
        // 0 when not running; otherwise TojiLeap's curve at this age.
        return age < 0 ? 0 : TojiLeap.velocity(age);
    }

    public static float[] pose(Entity entity, float pt) {
        var leap = LEAPS.get(entity.getId());
        if (entity.level() != level || leap == null) return new float[3];
        float age = (entity.level().getGameTime() - leap.began) + pt;
        // Fades over 7 ticks after the end: ended at 200 and read at 203.5 gives 0.5.
        float release = leap.ended == Long.MAX_VALUE ? 1
                : 1 - smooth((entity.level().getGameTime() - leap.ended + pt) / 7);
        // Weight rises over 3 ticks; the velocity slot reads 0 once the leap has ended.
        return new float[]{smooth(age / 3) * release, age, (float) velocity(entity)};
    }

    private static float smooth(float value) {
        value = Math.clamp(value, 0, 1);
        return value * value * (3 - 2 * value);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.level != level) { LEAPS.clear(); level = minecraft.level; }
        if (minecraft.level == null) return;
        LEAPS.entrySet().removeIf(entry -> {
            var body = minecraft.level.getEntity(entry.getKey());
            // Removed when the entity is gone or dead, 90 ticks after it began, or 8 ticks after
            // it ended.
            boolean remove = body == null || !body.isAlive()
                    || minecraft.level.getGameTime() - entry.getValue().began > 90
                    || (entry.getValue().ended != Long.MAX_VALUE && minecraft.level.getGameTime() - entry.getValue().ended > 8);
            // Gravity is switched back on for a removed living entity so it does not keep leap
            // gravity.
            if (remove && body instanceof LivingEntity living) TojiLeap.gravity(living, false);
            return remove;
        });
    }

    private ClientTojiLeap() {}
}
