/*
 * Tracks which players soul state payloads have flagged active, and plays the effects of soul
 * impacts. impact turns one payload into a punch impact, a photon burst, blood and, for
 * transformed hits, soul remains, then records the hit with its game time. tick clears all state
 * when the client level changes and expires hits older than 8 ticks. render draws each recent hit
 * as a fading seven-point streak that ends at the impact point.
 */
package com.valmetra.client;

import com.valmetra.client.render.ClientBlood;
import com.valmetra.client.render.GojoLayers;
import com.valmetra.client.render.GojoShaders;
import com.valmetra.client.render.OrbGeometry;
import com.valmetra.client.render.OrbMath;
import com.valmetra.config.ClientConfig;
import com.valmetra.network.CombatImpactPayload;
import com.valmetra.network.PunchImpactPayload;
import com.valmetra.network.SoulImpactPayload;
import com.valmetra.network.SoulStatePayload;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/** Client-side presentation for transfigured soul strikes. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientSoulTransfiguration {
    /**
     * Player UUIDs that state has marked active; no other method adds to this set.
     */
    private static final Set<UUID> ACTIVE = new HashSet<>();
    private record Hit(SoulImpactPayload data, long born) {}
    private static final List<Hit> HITS = new ArrayList<>();
    /**
     * Compared only by identity against the current level, to detect level changes.
     */
    private static Object world;

    public static boolean active(Entity e) { return e != null && ACTIVE.contains(e.getUUID()); }

    public static void state(SoulStatePayload p) {
        if (p.active()) ACTIVE.add(p.playerId()); else ACTIVE.remove(p.playerId());
    }

    public static void impact(SoulImpactPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Reuses the punch impact path, with kind value 3, for the base hit effects at the same
        // point and direction.
        ClientPunchImpact.handle(new PunchImpactPayload(p.attacker(), 3, p.point(), p.direction()));
        // Transformed hits pass 2.2 as the final burst argument; other hits pass 1.
        PhotonAnchors.burst(PhotonAnchors.SOUL_RUPTURE, p.point(), p.direction().toVector3f(), p.seed(),
                p.transformed() ? 2.2f : 1f);
        // Blood sprays back against the hit direction at 0.46 scale with a 0.45 upward lift. The
        // count goes through ClientConfig.effectCount from 56 or 24, and the spread is 0.26 or
        // 0.16.
        ClientBlood.burst(p.point(), p.direction().scale(-.46).add(0, .45, 0),
                ClientConfig.effectCount(p.transformed() ? 56 : 24), p.transformed() ? .26 : .16, .82);
        // Caps the cache at 64 hits by evicting the oldest.
        if (HITS.size() >= 64) HITS.removeFirst();
        HITS.add(new Hit(p, mc.level.getGameTime()));
        // Soul remains are spawned through a combat impact payload with an upward vector of (0, 1,
        // 0).
        if (p.transformed()) CutRemains.spawnSoul(new CombatImpactPayload(p.target(), 1, p.point(),
                p.direction(), new Vec3(0, 1, 0), p.seed(), false, false));
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // The level check runs before expiry, so hits and active flags never outlive the level
        // they came from.
        if (mc.level != world) { ACTIVE.clear(); HITS.clear(); world = mc.level; }
        // Expiry pauses with the game, so no hits are dropped while paused.
        if (mc.level != null && !mc.isPaused()) HITS.removeIf(h -> mc.level.getGameTime() - h.born > 8L);
    }

    @SubscribeEvent public static void render(SubmitCustomGeometryEvent e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || HITS.isEmpty()) return;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        var cam = e.getLevelRenderState().cameraRenderState.pos;
        GojoLayers.Buffers buffers = new GojoLayers.Buffers();
        PoseStack.Pose pose = e.getPoseStack().last();
        for (Hit h : HITS) {
            float age = mc.level.getGameTime() - h.born + pt;
            // Only ages from 0 to 7 are drawn; a hit aged between 7 and 8 stays in the list but is
            // skipped here.
            if (age < 0 || age > 7) continue;
            SoulImpactPayload p = h.data;
            // Alpha holds at 0.65 until age 1, then falls smoothly to 0 at age 7.
            float fade = (1f - OrbMath.smoothstep(1, 7, age)) * .65f;
            // The streak runs from one direction length behind the point up to the point, in
            // camera-relative coordinates.
            Vector3f from = p.point().subtract(p.direction().scale(1)).subtract(cam).toVector3f();
            Vector3f to = p.point().subtract(cam).toVector3f();
            Vector3f[] points = new Vector3f[7];
            float[] widths = new float[7]; int[] colors = new int[7];
            for (int i = 0; i < 7; i++) {
                // t = i/6 spaces 7 points evenly from the tail to the tip. Width grows from 30% to
                // 100% of 0.045 and shrinks by age/9. At age 4.5, the tip width is 0.045 × 1 × 0.5
                // = 0.0225.
                float t = i / 6f;
                points[i] = new Vector3f(from).lerp(to, t);
                widths[i] = .045f * (.3f + .7f * t) * (1 - age / 9f);
                // Even and odd points alternate between two colours, and alpha scales with t, so
                // the tail is transparent.
                colors[i] = OrbMath.argb(i % 2 == 0 ? 0x00e480ed : 0x00b968ef,
                        fade * t);
            }
            OrbGeometry.streak(buffers.getBuffer(GojoShaders.filament()), pose, points, widths,
                    colors, 7, new Vector3f());
        }
        buffers.submit(e.getSubmitNodeCollector(), e.getPoseStack());
    }
    private ClientSoulTransfiguration() {}
}
