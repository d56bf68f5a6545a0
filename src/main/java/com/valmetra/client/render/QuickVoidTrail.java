/*
 * Draws a short-lived wind trail behind nearby players who are sprinting with the Quick Void
 * boost, flying, or mid-dash. On each client tick, a Trace is kept per tracked player, keyed by
 * entity id. The tick measures how far the player moved since the last tick and, when the step is
 * plausible, emits wisps anchored at the player's current position and aimed along the step. Wisps
 * stay fixed in world space, carry their birth tick and life, and are aged out in the tick. Render
 * collects the wisps near the camera each frame and draws each one as a ten-point feathered
 * ribbon. The static TRACES map and the world reference are cleared whenever the client level
 * instance changes or the player logs out.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.ClientCombat;
import com.valmetra.client.ClientSpatialMovement;
import com.valmetra.client.ClientTojiDash;
import com.valmetra.client.ShaderPackCompat;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/**
 * Quick Void wind trail.  The wisps are world-space streamlines: each keeps the
 * motion direction and sideways offset of its emission point, so they stay
 * behind in the air instead of following the body.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class QuickVoidTrail {
    private QuickVoidTrail() {}

    /**
     * Movement-speed attribute modifier whose presence makes boosted() report true.
     */
    private static final Identifier BOOST = ValmeTra.id("quick_void_speed");
    /**
     * Cap on traced players; once it is reached no new Trace is created, but existing ones keep
     * updating.
     */
    private static final int MAX_PLAYERS = 24;
    /**
     * Per-player wisp cap, enforced at the end of emit().
     */
    private static final int MAX_WISPS = 32;

    /**
     * Holding the RenderType in a nested class means it is only built when render first touches
     * Types.WHITE, because Java initialises a class on first use.
     */
    private static final class Types {
        static final RenderType WHITE = RenderType.create("valmetra_quick_void_wind",
            RenderSetup.builder(SpearWind.PIPELINE)
                .withTexture("Sampler0", BlueSphereLayer.WHITE)
                .createRenderSetup());
    }

    /**
     * Returns false when the player has no movement-speed attribute; otherwise it checks only for
     * the BOOST modifier.
     */
    public static boolean boosted(final Player player) {
        final AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        return speed != null && speed.hasModifier(BOOST);
    }

    /**
     * The exclusions are checked first; after that, flight or a dash pose above 0.15 is enough on
     * its own, and only plain ground movement needs sprinting plus boost or active combat.
     */
    private static boolean running(final Player p) {
        if (!p.isAlive() || p.isInvisible()
            || p.isSpectator() || p.isPassenger() || p.isSwimming()
            || p.isFallFlying() || ClientTojiDash.light(p)
            || ClientSpatialMovement.lightFlight(p)) return false;
        if (ClientSpatialMovement.flying(p)) return true;
        if (ClientTojiDash.pose(p, 0.0f)[0] > 0.15f) return true;
        return (boosted(p) || ClientCombat.isActive(p)) && p.isSprinting();
    }

    /**
     * at is the anchor position, direction and side are unit vectors, drift is a per-tick offset,
     * born is a game tick, and life is in ticks.
     */
    private record Wisp(Vec3 at, Vec3 direction, Vec3 side, Vec3 drift, long born,
                        float life, float length, float width, float phase, float opacity) {}

    /**
     * last is the position from the previous tick. Long.MIN_VALUE in lastSpawn means nothing has
     * been emitted yet. sequence rises by one per wisp and drives seeds, heights and sides.
     */
    private static final class Trace {
        final Player owner;
        Vec3 last;
        boolean emitting;
        float strength = 1.0f;
        long lastSpawn = Long.MIN_VALUE;
        int sequence;
        final ArrayDeque<Wisp> wisps = new ArrayDeque<>();
        Trace(final Player player) { owner = player; last = player.position(); }
    }

    /**
     * Built fresh every frame; own marks wisps whose owner is the first-person camera entity.
     */
    private record Wake(Wisp wisp, boolean own) {}

    /**
     * Keyed by entity id; tick compares owner by identity so that an id reused by another Player
     * object starts a new Trace.
     */
    private static final Map<Integer, Trace> TRACES = new HashMap<>();
    private static Object world;

    /**
     * Compares level instances by identity, so a switch to another level or to null drops every
     * trace before it can be ticked or drawn.
     */
    private static void world() {
        final ClientLevel level = Minecraft.getInstance().level;
        if (world != level) {
            TRACES.clear();
            world = level;
        }
    }

    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        world();
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        // Nothing is emitted, moved or aged out while paused or without a level or player.
        if (level == null || mc.player == null || mc.isPaused()) return;
        final long now = level.getGameTime();
        // Every trace is reset to not emitting; only players handled below can set it again, and
        // the removal pass reads this flag.
        for (final Trace trace : TRACES.values()) trace.emitting = false;
        for (final AbstractClientPlayer player : level.players()) {
            Trace trace = TRACES.get(player.getId());
            // A different Player object now holds this id, so the old trace and its last position
            // are discarded.
            if (trace != null && trace.owner != player) {
                TRACES.remove(player.getId());
                trace = null;
            }
            // Players that are skipped here keep a stale last position; when they come back, their
            // first step usually exceeds the 4-block gate, so it only resyncs last.
            if (player.distanceToSqr(mc.player) > 64.0 * 64.0 || !player.isAlive()
                || player.isRemoved()) continue;
            if (trace == null) {
                // Traces are only created for players who are running and while there is room
                // under MAX_PLAYERS.
                if (!running(player) || TRACES.size() >= MAX_PLAYERS) continue;
                trace = new Trace(player);
                TRACES.put(player.getId(), trace);
            }
            final Vec3 delta = player.position().subtract(trace.last);
            final boolean flight = ClientSpatialMovement.flying(player);
            // Repair relog/teleport gaps without stroking a fake windline.
            final double travelled = flight ? delta.length() : delta.horizontalDistance();
            // lengthSqr <= 16 limits a step to 4 blocks. The minimum travel is 0.055 blocks,
            // measured horizontally on the ground and in full 3D in flight.
            if (delta.lengthSqr() <= 16.0 && running(player)
                && travelled > (flight ? 0.055 : 0.055)) {
                trace.emitting = true;
                // Full strength (1.0) only for boosted ground running; flight, combat and dash get
                // 0.38, which emit treats as reduced.
                trace.strength = boosted(player) && !flight ? 1.0f : 0.38f;
                // At most one emission per game tick. The MIN_VALUE test keeps now - lastSpawn
                // from overflowing on the first spawn. The travel gate above guarantees a non-zero
                // vector for normalize.
                if (trace.lastSpawn == Long.MIN_VALUE || now - trace.lastSpawn >= 1L) {
                    // Ground motion is flattened to the horizontal; flight uses
                    // the full 3D step.
                    emit(trace, player.position(),
                        (flight ? delta : new Vec3(delta.x, 0.0, delta.z)).normalize(), now);
                    trace.lastSpawn = now;
                }
            }
            // Updated for every tracked player in range, even when nothing was emitted, so a
            // skipped gap is never stroked on a later tick.
            trace.last = player.position();
        }
        // Wisps expire once now - born reaches life, e.g. born at 100 with life 18 removes it at
        // tick 118.
        TRACES.entrySet().removeIf(entry -> {
            final Trace trace = entry.getValue();
            // Wisps age out independently of whether emission continued, so the
            // tail of a stopped source fades away wisp by wisp.
            trace.wisps.removeIf(wisp -> now - wisp.born >= wisp.life);
            // A trace is dropped at once if its owner is gone, dead, invisible or in another
            // level. A stopped or distant owner keeps the trace until its emission stops and its
            // last wisp expires.
            return trace.owner.isRemoved() || trace.owner.level() != level
                || !trace.owner.isAlive() || trace.owner.isInvisible()
                || ((!running(trace.owner) || trace.owner.distanceToSqr(mc.player) > 64.0 * 64.0)
                    && !trace.emitting && trace.wisps.isEmpty());
        });
    }

    private static void emit(final Trace trace, final Vec3 feet, final Vec3 direction,
                             final long now) {
        final boolean full = trace.strength > 0.9f;
        // The requested count (2 on even ticks at full strength, otherwise 1) goes through
        // ClientConfig.effectCount and is clamped to at least one.
        final int bands = Math.max(1, ClientConfig.effectCount(full && (now & 1) == 0 ? 2 : 1));
        // Horizontal perpendicular of the motion, e.g. direction (1,0,0) gives side (0,0,-1). A
        // straight-up flight direction yields a near-zero vector, so +x is used instead.
        Vec3 side = new Vec3(direction.z, 0.0, -direction.x);
        if (side.lengthSqr() < 1.0E-6) side = new Vec3(1.0, 0.0, 0.0);
        else side = side.normalize();
        for (int band = 0; band < bands; band++) {
            // The post-increment makes each wisp's seed distinct; height and side below read the
            // already-incremented sequence.
            final int seed = trace.owner.getId() * 73 + trace.sequence++ * 197;
            final float a = OrbMath.hash01(seed);
            final float b = OrbMath.hash01(seed + 31);
            final float c = OrbMath.hash01(seed + 67);
            // Heights follow a golden-ratio sequence over the body, sides
            // alternate, and each wisp starts slightly behind the player.
            final float height = 0.12f + 0.79f * OrbMath.frac(trace.sequence * 0.381966f);
            // Even sequence numbers go to +side and odd ones to -side.
            final float sideDirection = (trace.sequence & 1) == 0 ? 1.0f : -1.0f;
            final Vec3 at = feet.add(0.0, trace.owner.getBbHeight() * height, 0.0)
                .add(side.scale(sideDirection * trace.owner.getBbWidth()
                    * (0.46 + 0.055 * b)))
                .subtract(direction.scale(0.015 + 0.025 * a));
            // Per-tick drift pushes outward, backward and upward; point() multiplies it by the
            // wisp's age.
            final Vec3 drift = side.scale(sideDirection * (0.008 + 0.014 * b))
                .subtract(direction.scale(0.008 + 0.012 * c))
                .add(0.0, 0.007 + 0.012 * a, 0.0);
            // Full-strength wisps live 18 ticks instead of 15 and are longer, wider and more
            // opaque. Phase is c times 2π radians.
            trace.wisps.addLast(new Wisp(at, direction, side, drift, now,
                full ? 18.0f : 15.0f, (full ? 1.1f : 0.65f) + a * (full ? 0.85f : 0.55f),
                (full ? 0.025f : 0.014f) + b * (full ? 0.025f : 0.016f), c * 6.283185f,
                full ? 0.36f : 0.25f));
        }
        // Keep at most MAX_WISPS per player, dropping the oldest first.
        while (trace.wisps.size() > MAX_WISPS) trace.wisps.removeFirst();
    }

    /**
     * Resetting world to null as well makes the next world() call treat any level as new.
     */
    @SubscribeEvent
    public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
        TRACES.clear();
        world = null;
    }

    @SubscribeEvent
    public static void render(final SubmitCustomGeometryEvent event) {
        world();
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        // Returns early when ShaderPackCompat.shadowPass() reports true.
        if (level == null || TRACES.isEmpty() || ShaderPackCompat.shadowPass()) return;
        final Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        // Whole ticks are subtracted as longs before the partial tick is added, so wisp ages stay
        // fractional and move smoothly between ticks.
        final long tick = level.getGameTime();
        final float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        final ArrayList<Wake> wakes = new ArrayList<>();
        for (final Trace trace : TRACES.values()) {
            // Marks traces owned by the camera entity in first person, for which feather skips
            // segments near the camera.
            final boolean own = trace.owner == mc.getCameraEntity()
                && mc.options.getCameraType().isFirstPerson();
            for (final Wisp wisp : trace.wisps) {
                // Culls by the wisp's anchor point, not by its stretched tail.
                if (wisp.at.distanceToSqr(camera) < 64.0 * 64.0) wakes.add(new Wake(wisp, own));
            }
        }
        // All wakes go through one submit with Types.WHITE. Age is whole ticks plus partial, e.g.
        // born 100, tick 103, partial 0.4 gives 3.4.
        GojoLayers.submit(event.getSubmitNodeCollector(), event.getPoseStack(),
            Types.WHITE, 1, (pose, consumer) -> {
                for (final Wake wake : wakes) wind(consumer, pose, wake,
                    (float) (tick - wake.wisp.born) + partial, camera);
            });
    }

    /**
     * Fades in over the first 1.25 ticks and out from 28% of life to life; for life 18 the
     * fade-out runs from tick 5.04 to 18.
     */
    static float envelope(final float age, final float life) {
        return OrbMath.smoothstep(0.0f, 1.25f, age)
            * (1.0f - OrbMath.smoothstep(life * 0.28f, life, age));
    }

    /**
     * t = 0 is the head at the drifted anchor, and t = 1 is the tail, pulled back by length times
     * growth. Growth rises from 0.16 at age 0 to 1.0 at age 6. The result is relative to the
     * camera.
     */
    private static Vector3f point(final Wisp wisp, final float age, final float t, final Vec3 camera) {
        // The wisp stretches out over its first ticks and curls sideways and
        // upward in the middle.
        final double curl = Math.sin(Math.PI * t);
        // sway is taken relative to sin(phase), and curl = sin(πt) pins both ends so only the
        // middle bends.
        final double sway = (Math.sin(wisp.phase + age * 0.12 + t * 3.0f)
            - Math.sin(wisp.phase)) * curl;
        final double growth = 0.16 + 0.84 * OrbMath.smoothstep(0.0f, 6.0f, age);
        final Vec3 point = wisp.at.add(wisp.drift.scale(age))
            .subtract(wisp.direction.scale(wisp.length * t * growth))
            .add(wisp.side.scale(curl * (0.09 + 0.045 * Math.sin(wisp.phase))
                + sway * 0.045))
            .add(0.0, curl * (0.07 * Math.sin(wisp.phase + t * 2.0f + age * 0.08)
                + 0.003 * age), 0.0)
            .subtract(camera);
        return point.toVector3f();
    }

    private static void wind(final VertexConsumer c, final PoseStack.Pose pose, final Wake wake,
                             final float age, final Vec3 camera) {
        final Wisp wisp = wake.wisp;
        // Ages outside (0, life) draw nothing; this covers the partial-tick overshoot before the
        // tick removes the wisp.
        if (age <= 0.0f || age >= wisp.life) return;
        final float fade = envelope(age, wisp.life);
        // Ten samples give nine ribbon segments.
        final int count = 10;
        final Vector3f[] points = new Vector3f[count];
        final float[] widths = new float[count];
        final float[] alpha = new float[count];
        for (int i = 0; i < count; i++) {
            final float t = i / (float) (count - 1);
            // tip = sin(πt)^0.8 is 0 at both ends and 1 at t = 0.5, tapering both width and alpha.
            final float tip = (float) Math.pow(Math.sin(Math.PI * t), 0.8);
            points[i] = point(wisp, age, t, camera);
            widths[i] = wisp.width * tip * (0.84f + 0.16f
                * (float) Math.sin(wisp.phase + t * 9.0f + age * 0.11));
            alpha[i] = wisp.opacity * fade * tip;
        }
        feather(c, pose, points, widths, alpha, wake.own);
    }

    /**
     * A three-quad ribbon cross-section: an opaque centre band and two flanks
     * fading out to the edges.  For the first-person owner, segments close to
     * the camera are skipped.
     */
    private static void feather(final VertexConsumer c, final PoseStack.Pose pose,
                                final Vector3f[] p, final float[] width,
                                final float[] alpha, final boolean own) {
        // Four offsets across the width make three quads; lane gives zero alpha at the outer edges
        // and full alpha inside, so the flanks fade.
        final float[] offset = {-1.0f, -0.32f, 0.32f, 1.0f};
        final float[] lane = {0.0f, 1.0f, 1.0f, 0.0f};
        final Vector3f tangent = new Vector3f();
        final Vector3f side = new Vector3f();
        for (int i = 0; i < p.length - 1; i++) {
            // Points are camera-relative, so lengthSquared < 0.9 means the point lies within about
            // 0.95 blocks of the camera.
            if (own && (p[i].lengthSquared() < 0.9f
                || p[i + 1].lengthSquared() < 0.9f)) continue;
            // Each end of a segment gets its own sideways axis from normal(), so neighbouring
            // segments share edge positions.
            normal(p, i, tangent);
            normal(p, i + 1, side);
            for (int j = 0; j < 3; j++) {
                vertex(c, pose, new Vector3f(p[i]).fma(width[i] * offset[j], tangent),
                    alpha[i] * lane[j]);
                vertex(c, pose, new Vector3f(p[i+1]).fma(width[i+1] * offset[j], side),
                    alpha[i+1] * lane[j]);
                vertex(c, pose, new Vector3f(p[i+1]).fma(width[i+1] * offset[j+1], side),
                    alpha[i+1] * lane[j+1]);
                vertex(c, pose, new Vector3f(p[i]).fma(width[i] * offset[j+1], tangent),
                    alpha[i] * lane[j+1]);
            }
        }
    }

    /**
     * A central difference along the path, clamped at the ends, crossed with the direction from
     * the point toward the camera (the negated camera-relative point). This gives an axis across
     * both the path and the view, so the ribbon faces the camera. A degenerate result falls back
     * to up.
     */
    private static void normal(final Vector3f[] path, final int i, final Vector3f result) {
        result.set(path[Math.min(path.length - 1, i + 1)])
            .sub(path[Math.max(0, i - 1)])
            .cross(new Vector3f(path[i]).negate());
        if (result.lengthSquared() < 1.0E-7f) result.set(0.0f, 1.0f, 0.0f);
        else result.normalize();
    }

    private static void vertex(final VertexConsumer c, final PoseStack.Pose pose,
                               final Vector3f point, final float alpha) {
        // White with per-vertex alpha, a fixed centre UV, maximum packed light (0xF000F0) and an
        // up normal.
        c.addVertex(pose, point.x, point.y, point.z)
            .setColor(OrbMath.argb(0xFFFFFF, alpha)).setUv(0.5f, 0.5f)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(0x00F000F0)
            .setNormal(pose, 0.0f, 1.0f, 0.0f);
    }
}
