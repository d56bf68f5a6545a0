/*
 * Keeps a capped client-side queue of launch pulses and draws each one as two concentric coloured
 * rings that grow outward from the launch origin along its direction. handle enqueues a pulse
 * stamped with the level's game time. tick drops pulses once they are LIFETIME ticks old. render
 * draws the remaining pulses every frame, using an age that includes the partial tick. All three
 * share PULSES and the cached world, and syncLevel empties the queue whenever the client level
 * object changes, so pulses never survive a level switch or a disconnect.
 */
package com.valmetra.client.render;

import com.valmetra.client.ShaderPackCompat;
import com.valmetra.network.TechniqueLaunchPayload;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/** Short-lived expanding double ring drawn at the origin of a launched technique. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class TechniqueLaunchRings {
    /**
     * Lifetime in game ticks: tick removes a pulse at age 8, and draw fades it out between age 1
     * and age 8.
     */
    private static final int LIFETIME = 8;
    /**
     * Queue cap; once it is full, handle evicts the oldest pulse before adding the new one.
     */
    private static final int MAX_RINGS = 48;
    /**
     * Pulses whose origin is farther than this from the camera are skipped; the check compares
     * squared distance against 4096.
     */
    private static final int RENDER_DISTANCE = 64;

    private record Pulse(TechniqueLaunchPayload launch, long born) {}

    private static final ArrayDeque<Pulse> PULSES = new ArrayDeque<>();
    /**
     * Level that the queued pulses belong to, compared by identity in syncLevel and render.
     */
    private static ClientLevel world;

    public static void handle(TechniqueLaunchPayload launch) {
        ClientLevel level = Minecraft.getInstance().level;
        syncLevel(level);
        if (level == null) return;
        // FIFO eviction: with 48 pulses queued, the oldest is removed, so the queue never exceeds
        // 48.
        if (PULSES.size() >= MAX_RINGS) PULSES.removeFirst();
        PULSES.addLast(new Pulse(launch, level.getGameTime()));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        syncLevel(level);
        if (level == null) return;
        long now = level.getGameTime();
        PULSES.removeIf(pulse -> now - pulse.born() >= LIFETIME);
    }

    @SubscribeEvent
    public static void render(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Skips drawing if the level changed and no handle or tick call has cleared the queue yet,
        // and also while ShaderPackCompat reports a shadow pass.
        if (level != world || level == null || PULSES.isEmpty() || ShaderPackCompat.shadowPass()) return;

        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        long now = level.getGameTime();
        for (Pulse pulse : PULSES) {
            if (pulse.launch().origin().distanceToSqr(camera) > RENDER_DISTANCE * RENDER_DISTANCE) continue;
            // The age blends whole ticks with the frame's partial tick; for example, born at 100,
            // now 103 and partial 0.4 give an age of 3.4.
            draw(event, pulse.launch(), camera, now - pulse.born() + partial);
        }
    }

    private static void draw(SubmitCustomGeometryEvent event,
                             TechniqueLaunchPayload launch,
                             Vec3 camera,
                             float age) {
        float enter = OrbMath.smoothstep(0f, 0.65f, age);
        // The fade-in covers ages 0 to 0.65 and the fade-out covers ages 1 to LIFETIME, so alpha
        // is their product.
        float leave = 1f - OrbMath.smoothstep(1f, LIFETIME, age);
        float alpha = enter * leave;
        if (alpha < 0.004f) return;
        float travel = OrbMath.easeOutCubic(OrbMath.clamp01(age / LIFETIME));
        Vec3 direction = launch.direction().normalize();
        Vector3f d = direction.toVector3f();
        Vector3f[] axes = OrbGeometry.basis(d);
        // The centre is relative to the camera: the origin minus the camera position, pushed
        // forward along the direction by 0.09 blocks, rising to 0.33 as travel goes from 0 to 1.
        Vector3f center = launch.origin().subtract(camera).add(direction.scale(0.09 + 0.24 * travel)).toVector3f();
        float amplify = launch.amplified() ? 1.24f : 1f;
        // The radius grows from 0.12 to 0.68 blocks and the thickness shrinks from 0.035 to 0.017;
        // an amplified launch scales both by 1.24.
        float radius = (0.12f + 0.56f * travel) * amplify;
        float thickness = (0.035f - 0.018f * travel) * amplify;
        // Fire launches use orange tones and the others use reds; the outer ring is fainter (0.58)
        // than the inner one (0.85).
        int outer = OrbMath.argb(launch.fire() ? 0xFF5218 : 0xFF1637, 0.58f * alpha);
        int inner = OrbMath.argb(launch.fire() ? 0xFFB95A : 0xFF747D, 0.85f * alpha);
        RenderType type = GojoShaders.ribbon(BlueSphereLayer.LINE);
        GojoLayers.submit(event.getSubmitNodeCollector(), event.getPoseStack(), type, (pose, vc) -> {
            // A wide faint ring (2.4 times the thickness) is drawn first, then a thin bright ring
            // on the same plane, each with 40 segments.
            OrbGeometry.ring(vc, pose, center, axes[0], axes[1], radius,
                    thickness * 2.4f, 40, outer, 0f, 0f, 0f);
            OrbGeometry.ring(vc, pose, center, axes[0], axes[1], radius,
                    thickness, 40, inner, 0f, 0f, 0f);
        });
    }

    /**
     * Identity comparison, so switching to or from null also clears the queue.
     */
    private static void syncLevel(ClientLevel level) {
        if (world != level) {
            PULSES.clear();
            world = level;
        }
    }

    private TechniqueLaunchRings() {}
}
