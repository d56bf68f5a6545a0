/*
 * Records Quick Domain activations sent by the server and shows them on the client. handle stores
 * a Flash with the owner's eye, feet and look, and flashes the screen for the owner or for nearby
 * players. For the owner, handle also opens a 260-tick camera shake window. tick applies that
 * shake and drops flashes after 22 ticks, and render draws the void visual for each flash up to 20
 * ticks old. A change of level object clears the flashes and the shake window.
 */
package com.valmetra.client;

import com.valmetra.client.render.GojoLayers;
import com.valmetra.client.render.QuickVoidVisuals;
import com.valmetra.client.render.RedVisuals;
import com.valmetra.network.QuickDomainPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Client side of Quick Domain: a screen flash, camera shake for the owner,
 * and the void visual drawn ahead of the owner for a short time.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientQuickDomain {
    /**
     * Feet and look are worked out at arrival, as fallbacks for when the owner entity is not
     * loaded at render time.
     */
    private record Flash(int ownerId, Vec3 eye, Vec3 feet, Vec3 look, long started) {}
    private static final List<Flash> FLASHES = new ArrayList<>();
    /**
     * lastLevel is compared by identity only; boostUntil is the game time at which the owner's
     * shake ends.
     */
    private static Object lastLevel; private static long boostUntil;
    private ClientQuickDomain() {}
    public static void handle(QuickDomainPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (lastLevel != mc.level) { FLASHES.clear(); boostUntil = 0; lastLevel = mc.level; }
        Entity owner = mc.level.getEntity(payload.ownerId());
        // Without a loaded owner, the feet are taken as 1.62 below the eye.
        Vec3 feet = payload.eye().subtract(0, owner != null ? owner.getEyeHeight() : 1.62, 0);
        Vec3 look = owner != null ? owner.getViewVector(1f) : new Vec3(0, 0, 1);
        // Only the 16 newest flashes are kept, the oldest dropped first.
        FLASHES.add(new Flash(payload.ownerId(), payload.eye(), feet, look, mc.level.getGameTime()));
        while (FLASHES.size() > 16) FLASHES.removeFirst();
        if (mc.player != null) {
            // The owner gets a fainter flash plus the shake window; other players get a stronger
            // flash only within 23.8 blocks, measured from their bounding-box centre to the
            // owner's feet.
            if (mc.player.getId() == payload.ownerId()) { ScreenFx.softFlash(0xFFFFFF, 0.16f, 14); boostUntil = mc.level.getGameTime() + 260; }
            else if (mc.player.getBoundingBox().getCenter().distanceTo(feet) <= 23.8) ScreenFx.softFlash(0xFFFFFF, 0.22f, 14);
        }
    }
    @SubscribeEvent static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // A changed or missing level resets all state and skips this tick.
        if (mc.level == null || mc.level != lastLevel) { FLASHES.clear(); boostUntil = 0; lastLevel = mc.level; return; }
        long now = mc.level.getGameTime();
        if (mc.player != null && mc.player.isAlive() && now < boostUntil)
            ClientShake.hold(0.09f * Math.min(1f, (boostUntil - now) / 20f));
        // Flashes are kept until 22 ticks, a little past render's 20-tick limit.
        FLASHES.removeIf(flash -> now - flash.started() > 22);
    }
    @SubscribeEvent static void render(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || FLASHES.isEmpty()) return;
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        Camera cam = mc.gameRenderer.mainCamera();
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        RedVisuals.Target target = (type, drawer) -> GojoLayers.submit(
                event.getSubmitNodeCollector(), event.getPoseStack(), type, drawer::accept);
        for (Flash flash : FLASHES) {
            float age = mc.level.getGameTime() - flash.started() + pt;
            if (age < 0 || age > 20) continue;
            Entity owner = mc.level.getEntity(flash.ownerId());
            // Live owner position and look are used when the owner is loaded, so the effect
            // follows them; stored values otherwise.
            Vec3 eye = owner != null ? owner.getEyePosition(pt) : flash.eye();
            Vec3 look = owner != null ? owner.getViewVector(pt) : flash.look();
            boolean firstPerson = owner == mc.player && mc.options.getCameraType().isFirstPerson();
            // Place the effect ahead of the owner; in first person keep it
            // above the floor in front of them.
            Vec3 forward = new Vec3(look.x, 0, look.z);
            // Looking straight up or down leaves no horizontal direction, so the look stored at
            // arrival is used.
            if (forward.lengthSqr() < 1.0E-6) forward = flash.look();
            Vec3 at = firstPerson ? eye.add(look.scale(2.4)).add(0, -0.2, 0)
                    : eye.add(forward.normalize().scale(0.9)).add(0, -0.4, 0);
            if (firstPerson) {
                // The floor rises with how level the look is: 1.51 above the feet when level, at
                // the feet when straight down; a look.y of -0.6 gives a horizontal length of 0.8,
                // so 1.208.
                double floor = flash.feet().y + 1.51 * Math.sqrt(look.x * look.x + look.z * look.z);
                at = new Vec3(at.x, Math.max(at.y, floor), at.z);
            }
            // Positions are passed relative to the camera, and the effect is drawn at 72% size in
            // first person.
            QuickVoidVisuals.draw(target, at.subtract(camera).toVector3f(), cam.leftVector(),
                    cam.upVector(), flash.feet().subtract(camera).toVector3f(), age, flash.ownerId(),
                    firstPerson ? 0.72f : 1f);
        }
    }
}
