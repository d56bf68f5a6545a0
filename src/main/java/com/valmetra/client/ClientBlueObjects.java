/*
 * Smooths the rendered position of entities the server reports as being pulled. handle opens or
 * refreshes a Track, and tick eases each Track toward the entity's real position and drops stale
 * ones. extract then overwrites the render coordinates with a partial-tick blend. TRACKS is keyed
 * by network id and cleared whenever the client level changes.
 */
package com.valmetra.client;

import com.valmetra.ability.BlueObjectMotion;
import com.valmetra.network.BlueObjectPullPayload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientBlueObjects {
    /**
     * The UUID guards against a reused network id. previous and current start at the entity's
     * position, so the first frame does not jump.
     */
    private static final class Track { final UUID uuid; Vec3 previous; Vec3 current; long until; Track(Entity e) { uuid = e.getUUID(); previous = current = e.position(); } }
    private static final Map<Integer, Track> TRACKS = new HashMap<>(); private static Object world;
    public static void handle(BlueObjectPullPayload p) {
        var mc = Minecraft.getInstance(); if (world != mc.level) { TRACKS.clear(); world = mc.level; }
        if (mc.level == null) return; var entity = mc.level.getEntity(p.entity());
        if (entity == null || !entity.getUUID().equals(p.uuid()) || !BlueObjectMotion.supported(entity)) return;
        // A Track with a matching UUID is kept and only has until pushed to now plus 6, so the
        // smoothing continues unbroken.
        TRACKS.compute(p.entity(), (id, old) -> old == null || !old.uuid.equals(p.uuid()) ? new Track(entity) : old).until = mc.level.getGameTime() + 6L;
    }
    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance(); if (world != mc.level) { TRACKS.clear(); world = mc.level; }
        if (mc.level == null || mc.isPaused()) return;
        Iterator<Map.Entry<Integer, Track>> it = TRACKS.entrySet().iterator();
        while (it.hasNext()) { var en = it.next(); Track t = en.getValue(); var e = mc.level.getEntity(en.getKey());
            // Each tick current moves 72% of the way to the real position; from x 0 toward x 10 it
            // reaches 7.2, then about 9.22. A Track ends once the tick passes until plus 4, which
            // is ten ticks after the last payload.
            if (e == null || e.isRemoved() || !e.getUUID().equals(t.uuid)) { it.remove(); continue; } t.previous = t.current; t.current = t.current.lerp(e.position(), 0.72D); if (mc.level.getGameTime() > t.until + 4L) it.remove(); }
    }
    public static void extract(Entity entity, EntityRenderState state, float pt) {
        // Entities without a matching Track keep the position the renderer already set.
        if (TRACKS.isEmpty() || !BlueObjectMotion.supported(entity)) return; Track t = TRACKS.get(entity.getId()); if (t == null || !t.uuid.equals(entity.getUUID())) return;
        Vec3 pos = t.previous.lerp(t.current, Math.clamp(pt, 0F, 1F)); state.x = pos.x; state.y = pos.y; state.z = pos.z;
    }
    private ClientBlueObjects() {}
}
