/*
 * Keeps a client-side table of Fuga entities that are casting and draws caster flames at each
 * owner's feet during custom geometry submission. The client tick handler adds or refreshes up to
 * 16 casts, notes the game time each one stops and evicts casts that have faded or moved too far.
 * The render handler interpolates age and position and calls FugaVisuals.caster with a fade from
 * opacity. Both handlers first call world(), so the shared map is emptied whenever the client
 * level changes, and logout empties it too.
 */
package com.valmetra.client.render;

import com.valmetra.client.ShaderPackCompat;
import com.valmetra.entity.FugaEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/** Drives {@link FugaVisuals#caster} for each cast in range. A small client-local cache keeps
 *  each cast for a short interval after it stops so it can fade out. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class FugaCastFlames {
    private FugaCastFlames() {}

    /**
     * feet is the owner position at the last valid tick, stopped is the game time the cast ended
     * (-1 while active), and age is the phase age sampled at that tick.
     */
    private static final class Cast {
        final FugaEntity fuga;
        final LivingEntity owner;
        Vec3 feet;
        long stopped = -1;
        float age;

        Cast(FugaEntity fuga, LivingEntity owner) {
            this.fuga = fuga;
            this.owner = owner;
            this.feet = owner.position();
        }
    }

    private static final Map<Integer, Cast> CASTS = new HashMap<>();
    /**
     * Held only for an identity comparison against the current client level.
     */
    private static Object world;

    private static void world() {
        Object level = Minecraft.getInstance().level;
        if (world != level) {
            CASTS.clear();
            world = level;
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        world();
        var mc = Minecraft.getInstance();
        // While paused nothing is refreshed or evicted, so casts neither age nor expire.
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        long now = mc.level.getGameTime();
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof FugaEntity fuga) || !fuga.isCasting() || fuga.isRemoved()
                    || fuga.distanceToSqr(mc.player) >= 96 * 96.0
                    || !(mc.level.getEntity(fuga.ownerEntityId()) instanceof LivingEntity owner)
                    || !owner.isAlive() || owner.isInvisible()) continue;
            // At most sixteen casts are tracked at once.
            if (CASTS.size() >= 16 && !CASTS.containsKey(fuga.getId())) continue;
            // An existing entry is kept, so its stop time survives, and only its position and age
            // are refreshed below.
            Cast cast = CASTS.computeIfAbsent(fuga.getId(), id -> new Cast(fuga, owner));
            cast.feet = owner.position();
            cast.age = fuga.phaseAge(0f);
        }
        // stopped is set once, on the first tick a cast is found inactive. Casts are dropped when
        // the owner leaves the level, when the feet are over 100 blocks from the player (wider
        // than the 96-block pickup range) or 12 ticks after stopping, which matches the fade-out
        // length in opacity.
        CASTS.values().removeIf(cast -> {
            boolean casting = cast.fuga.isCasting() && !cast.fuga.isRemoved()
                    && cast.owner.isAlive() && !cast.owner.isInvisible();
            if (!casting && cast.stopped < 0) cast.stopped = now;
            return cast.owner.level() != mc.level
                    || cast.feet.distanceToSqr(mc.player.position()) > 100 * 100.0
                    || cast.stopped >= 0 && now - cast.stopped >= 12;
        });
    }

    /**
     * Fades in over the first 10 ticks of age and fades out over 12 ticks after stopping. A
     * negative stoppedAge marks an active cast and keeps the fade-out factor at 1.
     */
    static float opacity(float age, float stoppedAge) {
        return OrbMath.smoothstep(0f, 10f, age)
                * (stoppedAge < 0 ? 1f : 1f - OrbMath.smoothstep(0f, 12f, stoppedAge));
    }

    @SubscribeEvent
    public static void render(SubmitCustomGeometryEvent event) {
        world();
        var mc = Minecraft.getInstance();
        // Skipped during a shader-pack shadow pass and when there is nothing tracked.
        if (mc.level == null || CASTS.isEmpty() || ShaderPackCompat.shadowPass()) return;

        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        var cameraPos = event.getLevelRenderState().cameraRenderState.pos;
        // Routes each geometry type to GojoLayers.submit with that type's draw order.
        RedVisuals.Target target =
                (type, emit) -> GojoLayers.submit(event.getSubmitNodeCollector(), event.getPoseStack(),
                        type, GojoLayers.order(type), emit::accept);

        // Iterates over a snapshot of the tracked casts.
        for (Cast cast : List.copyOf(CASTS.values())) {
            boolean active = cast.stopped < 0;
            // Active casts advance by the partial tick; stopped casts freeze at their last age.
            float age = cast.age + (active ? partialTick : 0f);
            float fade = opacity(age, active ? -1f
                    : (float) (mc.level.getGameTime() - cast.stopped) + partialTick);
            if (fade <= 0f) continue;
            // Stopped casts use the stored feet, since the owner may be gone or invisible by then.
            var feet = active ? cast.owner.getPosition(partialTick) : cast.feet;
            boolean ownView = cast.owner == mc.getCameraEntity()
                    && mc.options.getCameraType().isFirstPerson();
            // Position is passed relative to the camera. Progress is age over castTicks, clamped
            // to [0, 1], and ownView tells the visuals the viewer is the caster in first person.
            FugaVisuals.caster(target, feet.subtract(cameraPos).toVector3f(), new Vector3f(), age,
                    Math.clamp(age / cast.fuga.stats().castTicks(), 0f, 1f), fade,
                    cast.fuga.amplified(), ownView, cast.fuga.getId());
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        CASTS.clear();
        world = null;
    }
}
