/*
 * Mirrors cursed elephant lightning on the client. Each tick it scans elephants within 96 blocks
 * of the player and starts a Bolt when a casting elephant shows a bolt serial it had not shown
 * before. A burst is fired at bolt age 6 and bolts expire after 24 ticks. Every frame, render
 * passes each live bolt to draw. draw plays a warning ring over the first 8 ticks, then from tick
 * 6 a main discharge, side arcs and a corona. SEEN and BOLTS are cleared whenever the client level
 * object changes.
 */
package com.valmetra.client;

import com.valmetra.client.render.GojoLayers;
import com.valmetra.client.render.GojoShaders;
import com.valmetra.client.render.OrbMath;
import com.valmetra.client.render.RedVisuals;
import com.valmetra.client.render.WorldEnergyMesh;
import com.valmetra.config.ClientConfig;
import com.valmetra.entity.CursedElephantEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/** Warning ring, scheduled bolt, arcs, and residual lightning mirrored from {@link CursedElephantEntity}. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class CursedElephantEffects {
    private record Bolt(Vec3 point, long start, int seed) {}
    /**
     * Maps elephant entity id to the last bolt serial seen, so each serial starts only one bolt.
     */
    private static final Map<Integer, Integer> SEEN = new HashMap<>();
    private static final List<Bolt> BOLTS = new ArrayList<>();
    private static Object world;

    /** Number of active bolts. */
    public static int activeBolts() { return BOLTS.size(); }

    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        // Resets before the null and pause checks, so leaving a level also clears the state.
        if (mc.level != world) { world = mc.level; SEEN.clear(); BOLTS.clear(); }
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        final long now = mc.level.getGameTime();
        // 24 ticks is 18 ticks past the bolt start at age 6, where draw's fade window ends.
        BOLTS.removeIf(bolt -> now - bolt.start > 24);
        final HashSet<Integer> living = new HashSet<>();
        for (final Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof CursedElephantEntity elephant && !e.isRemoved()
                    && e.distanceToSqr(mc.player) < 96.0 * 96.0) {
                living.add(e.getId());
                final int serial = elephant.boltSerial();
                // put returns the serial from the previous tick, or null for an elephant seen for
                // the first time.
                final Integer old = SEEN.put(e.getId(), serial);
                // start a bolt when a casting elephant shows a serial not seen before
                if (serial > 0 && elephant.castTicks() > 0
                        && (old == null || old != serial) && BOLTS.size() < 48) {
                    // Mixes entity id and serial into the seed, so different elephants and casts
                    // get different bolt shapes.
                    BOLTS.add(new Bolt(elephant.boltPoint(), now, e.getId() * 977 + serial));
                }
            }
        }
        // Forgets elephants that left range or were removed, so their next serial is judged
        // afresh.
        SEEN.keySet().removeIf(id -> !living.contains(id));
        // Fires the photon burst on the tick where a bolt is exactly 6 ticks old, which is when
        // draw's bolt phase begins.
        for (final Bolt b : BOLTS) if (now - b.start == 6) {
            PhotonAnchors.burst(PhotonAnchors.ELEPHANT_BOLT, b.point, new Vector3f(0, 1, 0), b.seed, 1f);
        }
    }

    @SubscribeEvent
    public static void render(final SubmitCustomGeometryEvent event) {
        final Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn during the shader pack shadow pass.
        if (mc.level == null || BOLTS.isEmpty() || ShaderPackCompat.shadowPass()) return;
        final float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        final Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        // Routes each draw call into GojoLayers, using that render type's own order.
        final RedVisuals.Target target = (type, drawer) -> GojoLayers.submit(
                event.getSubmitNodeCollector(), event.getPoseStack(), type,
                GojoLayers.order(type), drawer::accept);
        for (final Bolt b : List.copyOf(BOLTS)) {
            float age = (mc.level.getGameTime() - b.start) + pt;
            draw(target, b.point.subtract(camera).toVector3f(), age, b.seed);
        }
    }

    /** Warning ring first, then the main bolt, side arcs and a fading corona. */
    public static void draw(RedVisuals.Target target, Vector3f at, float age, int seed) {
        // The warning ring fades in over ticks 0–3 and out over 6–8, so it overlaps the start of
        // the bolt.
        final float warning = OrbMath.smoothstep(0, 3, age) * (1f - OrbMath.smoothstep(6, 8, age));
        if (warning > 0) target.draw(GojoShaders.filament(), (pose, vc) -> WorldEnergyMesh.tube(vc, pose,
                WorldEnergyMesh.arc(new Vector3f(at).add(0, 0.07f, 0), new Vector3f(0, 1, 0),
                        1.25f, 0f, 6.283185f, 33), 0.035f, 0x00FFE293, warning * 0.75f));
        // t counts ticks since the bolt phase began at age 6.
        final float t = age - 6f;
        final float fade = OrbMath.smoothstep(0, 0.5f, t) * (1f - OrbMath.smoothstep(3, 18, t));
        // Before tick 6 and after the fade ends only the ring can show, so the rest is skipped.
        if (fade <= 0.001f) return;
        // The main discharge runs from 9 blocks above the strike point down to 0.18 above it.
        WorldEnergyMesh.discharge(target, new Vector3f(at).add(0, 9, 0), new Vector3f(at).add(0, 0.18f, 0),
                age, seed, 0.18f, 0x00FBC848, 0x00FFFFD2, fade);
        for (int i = 0; i < ClientConfig.effectCount(5); i++) {
            // Each arc is turned 2.399963 radians further than the one before; its start rises 0.6
            // per arc and it ends 2.3 blocks out on the ground.
            final float a = i * 2.399963f;
            final Vector3f end = new Vector3f(at).add((float) Math.cos(a) * 2.3f, 0.1f,
                    (float) Math.sin(a) * 2.3f);
            WorldEnergyMesh.discharge(target, new Vector3f(at).add(0, 3f + i * 0.6f, 0), end,
                    age, seed + i + 1, 0.035f, 0x00FFCE62, 0x00FFF5BC, fade * 0.75f);
        }
        // The corona radius grows from 0.6 to 1.7 over the first 10 ticks of t, then stays.
        WorldEnergyMesh.corona(target, new Vector3f(at).add(0, 0.5f, 0),
                0.6f + Math.min(1, t / 10f) * 1.1f, age, seed, fade * 0.5f, 0x00FFF4AB, 2);
    }

    private CursedElephantEffects() {}
}
