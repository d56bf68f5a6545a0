/*
 * Shows a short impact effect on a hit entity. The handle method turns each payload into a Pulse
 * placed on the target's surface facing the camera, with a punch direction and a seed, and fires a
 * PhotonAnchors burst at the same spot. Each client tick drops pulses older than 14 game ticks.
 * Each render pass draws the remaining pulses through DivergentImpactVisuals using an age that
 * includes the partial tick. Both handle and tick call reset first, which clears the shared pulse
 * list whenever the client level changes.
 */
package com.valmetra.client;

import com.valmetra.client.render.DivergentImpactVisuals;
import com.valmetra.client.render.GojoLayers;
import com.valmetra.client.render.RedVisuals;
import com.valmetra.network.DivergentImpactPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientDivergentImpact {
    private ClientDivergentImpact() {}

    private record Pulse(Vec3 pos, long start, int seed, Vector3f dir) {}

    private static final List<Pulse> PULSES = new ArrayList<>();
    private static ClientLevel last;

    private static void reset(ClientLevel level) {
        if (level != last) {
            PULSES.clear();
            last = level;
        }
    }

    public static void handle(DivergentImpactPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        reset(level);
        if (level == null) return;
        Entity target = level.getEntity(payload.targetId());
        if (target == null) return;
        AABB box = target.getBoundingBox();
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        Vec3 center = target.position().add(0.0,
            Mth.clamp(camera.y - target.getY(), target.getBbHeight() * 0.25, target.getBbHeight() * 0.85), 0.0);
        // The ray from the camera to center is clipped against the box grown by 0.12. If the ray
        // misses, for example when the camera is inside the box, center itself is used. The point
        // is then nudged 0.07 toward the camera.
        Vec3 surface = box.inflate(0.12).clip(camera, center).orElse(center);
        Vec3 toCamera = camera.subtract(surface);
        Vec3 pos = toCamera.lengthSqr() < 1.0E-4 ? surface
            : surface.add(toCamera.normalize().scale(0.07));
        Vector3f dir = punch(level, target, camera);
        // The seed mixes the entity id with the game time. The list is capped at 64 pulses, and
        // the oldest is dropped first.
        int seed = target.getId() * 31 + (int) level.getGameTime();
        if (PULSES.size() >= 64) PULSES.removeFirst();
        PULSES.add(new Pulse(pos, level.getGameTime(), seed, dir));
        PhotonAnchors.burst(PhotonAnchors.DIVERGENT, pos, dir, seed);
    }

    /**
     * Picks the nearest non-spectator player, other than the target, within 6 blocks (36 squared),
     * and aims from that player's eye to the target's box center. It falls back to the given
     * camera position, and returns +Z when the two points coincide.
     */
    private static Vector3f punch(ClientLevel level, Entity target, Vec3 from) {
        Player best = null;
        double bestDistance = 36.0;
        for (AbstractClientPlayer player : level.players()) {
            if (player == target || player.isSpectator()) continue;
            double distance = player.distanceToSqr(target);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = player;
            }
        }
        Vec3 eye = best != null ? best.getEyePosition() : from;
        Vec3 away = target.getBoundingBox().getCenter().subtract(eye);
        if (away.lengthSqr() < 1.0E-4) return new Vector3f(0f, 0f, 1f);
        return new Vector3f((float) away.x, (float) away.y, (float) away.z).normalize();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        reset(level);
        if (level != null) {
            PULSES.removeIf(p -> level.getGameTime() - p.start() >= 14L);
        }
    }

    @SubscribeEvent
    public static void draw(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || PULSES.isEmpty()) return;
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        for (Pulse pulse : PULSES) {
            // Pulses outside [0, 14) are skipped, because tick removes expired ones only once per
            // tick while frames run in between.
            float age = mc.level.getGameTime() - pulse.start() + pt;
            if (age < 0f || age >= 14f) continue;
            // Offset of the pulse from the camera position.
            Vector3f at = new Vector3f(
                (float) (pulse.pos().x - camera.x),
                (float) (pulse.pos().y - camera.y),
                (float) (pulse.pos().z - camera.z)
            );
            // Forwards each layer type and drawing callback to GojoLayers.submit with this event's
            // node collector and pose stack.
            RedVisuals.Target target = (type, draw) -> GojoLayers.submit(
                event.getSubmitNodeCollector(), event.getPoseStack(), type, draw::accept
            );
            DivergentImpactVisuals.draw(target, at, new Vector3f(), age, pulse.seed(), pulse.dir());
        }
    }
}
