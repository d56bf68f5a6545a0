/*
 * Queues spear impact payloads from the network and plays each one two game ticks after it
 * arrives. On that tick it bursts blood particles and plays a hit sound pitched from the payload
 * seed. For the next few ticks, render draws seven fading red streaks per hit. The shared HITS
 * list is cleared whenever the client level changes and is dropped from once entries are 12 ticks
 * past their trigger.
 */
package com.valmetra.client;

import com.valmetra.client.render.ClientBlood;
import com.valmetra.client.render.GojoLayers;
import com.valmetra.client.render.OrbGeometry;
import com.valmetra.client.render.OrbMath;
import com.valmetra.config.ClientConfig;
import com.valmetra.network.SpearImpactPayload;
import com.valmetra.sound.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class SpearImpacts {
    /**
     * at is the game tick on which the burst and sound fire; render measures streak age from it.
     */
    private record Hit(SpearImpactPayload data, long at) {}
    private static final List<Hit> HITS = new ArrayList<>();
    /**
     * Holds the level only so its identity can be compared; a different level means stale hits.
     */
    private static Object world;

    public static void handle(SpearImpactPayload data) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (world != mc.level) { HITS.clear(); world = mc.level; }
        // Caps the queue at 64 by dropping the oldest hit.
        if (HITS.size() >= 64) HITS.removeFirst();
        HITS.add(new Hit(data, mc.level.getGameTime() + 2));
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != world) { HITS.clear(); world = mc.level; }
        if (mc.level == null || mc.isPaused()) return;
        long now = mc.level.getGameTime();
        // Equality means each hit fires exactly once, on the tick it was scheduled for.
        for (Hit hit : HITS) if (now == hit.at) {
            Vec3 p = hit.data.position();
            ClientBlood.burst(p, hit.data.direction().add(0, 0.35, 0), ClientConfig.effectCount(22), 0.17, 0.55);
            // Seeding from the payload gives each hit a fixed pitch between 0.94 and 1.06.
            mc.level.playLocalSound(p.x, p.y, p.z, ModSounds.SPEAR_HIT.get(), SoundSource.PLAYERS, 0.72f, 0.94f + new Random(hit.data.seed()).nextFloat() * 0.12f, false);
        }
        // A hit scheduled for tick 100 is removed on tick 113.
        HITS.removeIf(hit -> now - hit.at > 12);
    }

    @SubscribeEvent public static void render(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (!ClientConfig.bloodEffects() || mc.level == null || HITS.isEmpty()) return;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        // The lambda iterates a fixed snapshot, so changes to HITS before it runs do not affect
        // it.
        List<Hit> copy = List.copyOf(HITS);
        GojoLayers.submit(event.getSubmitNodeCollector(), event.getPoseStack(), RenderTypes.entityTranslucent(ClientBlood.SPRITE), 1,
                (pose, vc) -> { for (Hit hit : copy) {
                    // During the two-tick delay the age is negative, so nothing is drawn yet.
                    float age = (mc.level.getGameTime() - hit.at) + pt; if (age < 0) continue;
                    // Full opacity until age 3, then fading to zero by age 12.
                    float fade = 1f - OrbMath.smoothstep(3, 12, age);
                    // Reseeding every frame reproduces the same ray layout for a hit on every
                    // frame.
                    Random random = new Random(hit.data.seed());
                    Vector3f normal = hit.data.direction().toVector3f();
                    // Builds a horizontal axis perpendicular to the direction; a near-vertical
                    // direction has none, so the x axis is used instead.
                    Vector3f side = new Vector3f(normal.z, 0, -normal.x); if (side.lengthSquared() < 1.0e-4f) side.set(1, 0, 0); else side.normalize();
                    for (int ray = 0; ray < 7; ray++) {
                        // Each ray gets a sideways spread in [-0.9, 0.9) and an upward tilt in
                        // [0.2, 1.0).
                        float span = (random.nextFloat() - 0.5f) * 1.8f, rise = 0.2f + random.nextFloat() * 0.8f;
                        Vector3f[] points = new Vector3f[8]; float[] widths = new float[8]; int[] colors = new int[8];
                        // Phase runs from 0 at the base to 1 at the tip; at age 10 the tip reaches
                        // 0.06 + 0.55 = 0.61 blocks.
                        for (int i = 0; i < 8; i++) { float phase = i / 7f, reach = (0.06f + age * 0.055f) * phase;
                            // Positions are camera-relative, and a drop of age² × 0.0013 × phase
                            // makes the tip sag; at age 10 the tip sinks 0.13 blocks.
                            points[i] = hit.data.position().subtract(camera.pos).toVector3f().add(new Vector3f(normal).mul(reach)).add(new Vector3f(side).mul(span * reach)).add(0, rise * reach - age * age * 0.0013f * phase, 0);
                            // Width and alpha taper to zero at the tip, and even and odd rays
                            // alternate between two reds.
                            widths[i] = 0.027f * (1 - phase); colors[i] = OrbMath.argb(ray % 2 == 0 ? 0xA51525 : 0x760915, fade * (1 - phase) * 0.8f); }
                        OrbGeometry.streak(vc, pose, points, widths, colors, 8, new Vector3f());
                    }
                } });
    }
    private SpearImpacts() {}
}
