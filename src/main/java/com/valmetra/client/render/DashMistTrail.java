/*
 * Client-side dash effects. started records a trace for a visible player and emits the first
 * cloud, plus a light pulse for light dashes. Each client tick expires old clouds and pulses, then
 * fills the path each nearby dashing or boosted player moved since its stored trace position with
 * new clouds. The render event draws the remaining clouds and pulses relative to the camera and
 * skips shadow passes. The three static collections are shared by these handlers and are cleared
 * whenever the client level instance changes or on logout.
 */
package com.valmetra.client.render;

import com.valmetra.client.ClientTojiDash;
import com.valmetra.client.PhotonAnchors;
import com.valmetra.client.ShaderPackCompat;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/** Mist clouds and light pulses trailing players who dash or are boosted. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class DashMistTrail {
    /**
     * Cloud lifetime in game ticks. tick removes clouds at this age, and draw refuses any age at
     * or beyond it.
     */
    private static final int LIFE = 17;
    /**
     * emit drops new clouds once this many exist, and boosted sampling stops at three quarters of
     * it (72).
     */
    private static final int MAX_CLOUDS = 96;

    /**
     * Position, normalized direction, birth game tick, variation seed, size scale, and whether the
     * cloud draws as light streaks instead of mist.
     */
    private record Cloud(Vec3 at, Vec3 direction, long born, int seed, float scale, boolean light) {}
    /**
     * A trace continues only while the same player object keeps the same light mode. Otherwise
     * tick restarts it without emitting.
     */
    private record Trace(Player owner, Vec3 last, boolean light) {}
    /**
     * impact picks the larger ring radius and adds a shrinking star.
     */
    private record LightPulse(Vec3 at, Vec3 direction, long born, boolean impact) {}

    private static final List<Cloud> CLOUDS = new ArrayList<>();
    private static final ArrayDeque<LightPulse> LIGHT_PULSES = new ArrayDeque<>();
    /**
     * Keyed by entity id.
     */
    private static final Map<Integer, Trace> TRACES = new HashMap<>();
    /**
     * Compared by identity with the current client level in world().
     */
    private static Object world;

    /**
     * Every handler calls this first, so effects from one level never survive into another. A
     * change to a null level also clears them.
     */
    private static void world() {
        ClientLevel level = Minecraft.getInstance().level;
        if (world != level) {
            CLOUDS.clear();
            TRACES.clear();
            LIGHT_PULSES.clear();
            world = level;
        }
    }

    /**
     * Non-players and invisible players get nothing. The stored trace starts at the current
     * position, so the next tick measures movement from here.
     */
    public static void started(Entity entity, Vec3 direction, boolean light) {
        world();
        if (!(entity instanceof Player player) || player.isInvisible()) return;
        TRACES.put(player.getId(), new Trace(player, player.position(), light));
        emit(player.position(), direction, player.getId() * 97, 1f, light);
        if (light) lightPulse(player.getBoundingBox().getCenter(), direction, false, player.getId());
    }

    /**
     * At most 28 pulses are kept, and the oldest are dropped before adding. A near-zero direction
     * falls back to +Z.
     */
    static void lightPulse(Vec3 at, Vec3 direction, boolean impact, int seed) {
        world();
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        while (LIGHT_PULSES.size() >= 28) LIGHT_PULSES.removeFirst();
        Vec3 axis = direction.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : direction.normalize();
        LIGHT_PULSES.addLast(new LightPulse(at, axis, level.getGameTime(), impact));
        PhotonAnchors.burst(PhotonAnchors.DABURA_STEP_PULSE, at, axis.toVector3f(), seed);
    }

    /**
     * Nothing is added without a level or at the cap. A light cloud fires a particle burst only
     * for an even seed, while a mist cloud always fires one, 0.85 above its position.
     */
    private static void emit(Vec3 at, Vec3 direction, int seed, float scale, boolean light) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || CLOUDS.size() >= MAX_CLOUDS) return;
        Vec3 dir = direction.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : direction.normalize();
        CLOUDS.add(new Cloud(at, dir, mc.level.getGameTime(), seed, scale, light));
        if (!light || (seed & 1) == 0)
            PhotonAnchors.burst(light ? PhotonAnchors.DABURA_STEP_TRAIL : PhotonAnchors.DASH_MIST, at.add(0, 0.85, 0), dir.toVector3f(), seed, scale);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Expires effects, then emits along each qualifying player's movement since its trace.
        // Traces of players that stop qualifying are removed.
        world();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        long now = mc.level.getGameTime();
        // Clouds live 17 ticks and pulses 13, measured against game time, which does not advance
        // while paused.
        CLOUDS.removeIf(cloud -> now - cloud.born >= LIFE);
        LIGHT_PULSES.removeIf(pulse -> now - pulse.born >= 13);
        for (AbstractClientPlayer player : mc.level.players()) {
            boolean dashing = ClientTojiDash.dashing(player);
            boolean boosted = !dashing && QuickVoidTrail.boosted(player);
            boolean light = dashing && ClientTojiDash.light(player);
            Trace old = TRACES.get(player.getId());
            // 48 * 48 compares squared distance, so only players within 48 blocks of the local
            // player leave trails.
            if ((dashing || boosted) && player.isAlive() && !player.isInvisible() && !player.isSpectator()
                    && !player.isPassenger() && player.distanceToSqr(mc.player) < 48 * 48) {
                if (old != null && old.owner == player && old.light == light) {
                    Vec3 delta = player.position().subtract(old.last);
                    double distance = delta.length();
                    // Boosted players sample on at most every other tick. Adding the id to now
                    // staggers players across even and odd ticks. They also need fewer than 72
                    // clouds and squared horizontal movement above 0.003.
                    boolean boostSample = boosted && CLOUDS.size() < MAX_CLOUDS * 3 / 4
                            && (now + player.getId()) % 2 == 0
                            && delta.horizontalDistanceSqr() > 0.003;
                    // A jump of 4 blocks or more emits nothing, but the trace still moves to the
                    // new position below. A dash needs more than 0.18 blocks of movement.
                    if (distance < 4 && ((dashing && distance > 0.18) || boostSample)) {
                        Vec3 direction = dashing ? delta : new Vec3(delta.x, 0, delta.z);
                        // One sample per 0.85 blocks, from 1 to 3. For example, 2.0 blocks gives
                        // ceil(2.35) = 3, and 0.5 gives 1.
                        int samples = dashing ? Math.min(3, Math.max(1, (int) Math.ceil(distance / 0.85))) : 1;
                        // Boosted clouds use 0.7. Dashing clouds use 0.85 when element 4 of the
                        // pose array exceeds 0.5, and 1 otherwise.
                        float scale = boosted ? 0.7f : ClientTojiDash.pose(player, 0)[4] > 0.5f ? 0.85f : 1f;
                        // i starts at 1, so the previous position is not emitted again, and the
                        // last sample lands on the current position. Seeds vary with tick and
                        // sample index.
                        for (int i = 1; i <= samples; i++)
                            emit(old.last.lerp(player.position(), (double) i / samples), direction,
                                    player.getId() * 97 + (int) now * 31 + i * 719, scale, light);
                        // In first person, every other tick adds a cloud ahead of the camera, alternating sides.
                        boolean peripheral = dashing && (now & 1L) == 0;
                        if (peripheral && player == mc.player && mc.getCameraEntity() == player
                                && mc.options.getCameraType().isFirstPerson()) {
                            Vec3 forward = direction.normalize();
                            // Horizontal perpendicular of forward. It is zero when forward is
                            // vertical, so yaw minus 90 degrees supplies the side instead.
                            Vec3 side = new Vec3(forward.z, 0, -forward.x).normalize();
                            if (side.lengthSqr() < 1.0E-6)
                                side = Vec3.directionFromRotation(0, player.getYRot() - 90);
                            // Peripheral clouds only come on even ticks, so bit 2 flips between
                            // consecutive ones. Tick 4 puts the cloud 0.85 to one side, and tick 6
                            // puts it 0.85 to the other.
                            long alternate = now & 2L;
                            emit(player.position().add(forward.scale(1.6))
                                            .add(side.scale(alternate == 0 ? 0.85 : -0.85)),
                                    forward, player.getId() * 193 + (int) now, 0.75f, light);
                        }
                    }
                    // Updated whether or not anything was emitted, so each tick measures only that
                    // tick's movement.
                    TRACES.put(player.getId(), new Trace(player, player.position(), light));
                } else {
                    TRACES.put(player.getId(), new Trace(player, player.position(), light));
                }
            } else {
                // Dropping the trace means a later dash begins with a fresh trace instead of
                // filling a long gap.
                TRACES.remove(player.getId());
            }
        }
        // Removes traces of entities that are no longer in the level, including players who left.
        TRACES.keySet().removeIf(id -> mc.level.getEntity(id) == null);
    }

    /**
     * Age is ticks since birth plus the partial tick, so fades and growth move smoothly between
     * ticks.
     */
    @SubscribeEvent
    public static void render(SubmitCustomGeometryEvent event) {
        world();
        Minecraft mc = Minecraft.getInstance();
        // The shadow pass is skipped, so the effects do not cast shadows under a shader pack.
        if (mc.level == null || (CLOUDS.isEmpty() && LIGHT_PULSES.isEmpty()) || ShaderPackCompat.shadowPass()) return;
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        long now = mc.level.getGameTime();
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Every draw is routed through GojoLayers with the event's collector and pose stack, using
        // 2 as the layer argument.
        RedVisuals.Target target = (type, draw) -> GojoLayers.submit(event.getSubmitNodeCollector(),
                event.getPoseStack(), type, 2, draw::accept);
        // Loops over immutable snapshots. Clouds beyond 48 blocks from the camera and pulses
        // beyond 64 are skipped.
        for (Cloud cloud : List.copyOf(CLOUDS)) {
            if (cloud.at.distanceToSqr(camera) >= 48 * 48) continue;
            if (cloud.light) drawLight(target, cloud, camera, (now - cloud.born) + partial);
            else draw(target, cloud.at, cloud.direction, camera, (now - cloud.born) + partial, cloud.scale, cloud.seed);
        }
        for (LightPulse pulse : List.copyOf(LIGHT_PULSES))
            if (pulse.at.distanceToSqr(camera) < 64 * 64) drawPulse(target, pulse, camera, (now - pulse.born) + partial);
    }

    private static void drawPulse(RedVisuals.Target target, LightPulse pulse, Vec3 camera, float age) {
        // Fades in over 0.55 ticks and out between ages 2 and 13. Below 0.004 nothing is drawn.
        float fade = OrbMath.smoothstep(0f, 0.55f, age) * (1f - OrbMath.smoothstep(2f, 13f, age));
        if (fade < 0.004f) return;
        float expand = OrbMath.easeOutCubic(age / 13f);
        // The radius starts at 0.28 and grows by 2.75 for an impact or 1.85 otherwise, scaled by
        // the eased expansion. The center drifts up to 0.4 along the direction.
        float radius = 0.28f + (pulse.impact ? 2.75f : 1.85f) * expand;
        Vector3f center = pulse.at.subtract(camera).add(pulse.direction.scale(expand * 0.4)).toVector3f();
        Vector3f[] axes = OrbGeometry.basis(pulse.direction.toVector3f());
        target.draw(GojoShaders.filament(), (pose, vc) -> {
            int cream = OrbMath.argb(0xF9AD38, fade * 0.65f);
            int gold = OrbMath.argb(0xFFF3BD, fade * 0.98f);
            // Two rings share the center and radius but differ in width (.18 and .055) and alpha.
            OrbGeometry.ring(vc, pose, center, axes[0], axes[1], radius, .18f, 40, cream,
                    0.017f, 6f, age * 0.3f);
            OrbGeometry.ring(vc, pose, center, axes[0], axes[1], radius, .055f, 40, gold,
                    0.013f, 6f, age * 0.3f);
            // Impact pulses add a star for their first 4 ticks, and its size falls linearly to
            // zero.
            if (pulse.impact && age < 4f)
                DaburaVisuals.star(vc, pose, center, 0.95f * (1f - age / 4f), fade, age * 0.4f);
        });
    }

    private static void drawLight(RedVisuals.Target target, Cloud cloud, Vec3 camera, float age) {
        // Fades in over 1.2 ticks and out between ages 3 and 14.
        float fade = OrbMath.smoothstep(0f, 1.2f, age) * (1f - OrbMath.smoothstep(3f, 14f, age));
        if (fade < 0.015f) return;
        Vector3f at = cloud.at.subtract(camera).add(0, 0.91, 0).toVector3f();
        Vector3f direction = cloud.direction.toVector3f();
        Vector3f[] sides = OrbGeometry.basis(direction);
        target.draw(GojoShaders.filament(), (pose, vc) -> {
            for (int i = 0; i < 4; i++) {
                // Four streaks at quarter turns around the direction axis. The ring spreads wider
                // and the tails grow longer with age.
                float a = i * 1.5708f;
                float spread = 0.32f + age * 0.018f;
                Vector3f tip = new Vector3f(at).fma(spread * (float) Math.cos(a), sides[0])
                        .fma(spread * (float) Math.sin(a), sides[1]);
                // The tail lies behind the tip along the direction. Its first point has zero
                // alpha, so each streak fades in toward the tip.
                Vector3f tail = new Vector3f(tip).fma(-1.65f - age * 0.035f, direction);
                Vector3f[] p = {tail, new Vector3f(tail).lerp(tip, .7f), tip};
                OrbGeometry.streak(vc, pose, p, new float[]{.004f, .125f * fade, .032f},
                        new int[]{OrbMath.argb(0xF9A53B, 0), OrbMath.argb(0xFFBD43, .96f * fade),
                                OrbMath.argb(0xFFF7C2, fade)}, 3, new Vector3f());
            }
            // Only seeds divisible by 4, a quarter of them, add a star.
            if ((cloud.seed & 3) == 0)
                DaburaVisuals.star(vc, pose, at, .34f * fade, fade, age);
        });
    }

    /** Draws one mist cloud as feathered ribbons curling around the dash direction. */
    public static void draw(RedVisuals.Target target, Vec3 at, Vec3 direction, Vec3 camera,
                            float age, float scale, int seed) {
        // Rejects ages outside the open range 0 to LIFE, so calls from outside tick-based expiry
        // are also bounded.
        if (age <= 0 || age >= LIFE) return;
        Vector3f dir = direction.toVector3f();
        if (dir.lengthSquared() < 1.0E-6f) dir.set(0, 0, 1); else dir.normalize();
        Vector3f side = new Vector3f(dir.z, 0, -dir.x);
        // A vertical direction leaves no horizontal perpendicular, so +X is used instead.
        if (side.lengthSquared() < 1.0E-6f) side.set(1, 0, 0); else side.normalize();
        Vector3f up = new Vector3f(dir).cross(side).normalize();
        float fade = OrbMath.smoothstep(0f, 1.5f, age) * (1f - OrbMath.smoothstep(4f, LIFE, age));
        // A per-seed phase keeps neighbouring clouds from wobbling in step.
        float phase = OrbMath.hash01(seed) * 6.283185f;
        target.draw(NuclearIgnition.LINES, (pose, vc) -> {
            // The band count comes from config with 3 as its argument. Each band is offset by 1.65
            // radians around the axis.
            for (int band = 0; band < ClientConfig.effectCount(3); band += 1) {
                Vector3f[] p = new Vector3f[15];
                float[] w = new float[p.length];
                int[] c = new int[p.length];
                for (int i = 0; i < p.length; i += 1) {
                    float f = i / (p.length - 1f);
                    float a = -1.9f + f * 3.7f + band * 1.65f + age * 0.022f;
                    float radius = (0.32f + age * 0.016f) * scale;
                    // Zero at both ends of the ribbon and peaking in the middle. It tapers both
                    // width and alpha.
                    float tip = (float) Math.pow(Math.sin(f * Math.PI), 0.7);
                    // Points trace an arc whose side radius grows with age, with a fixed 0.88 *
                    // scale reach in up. They wobble along dir and drift back with age.
                    p[i] = at.subtract(camera).toVector3f().add(0, 0.92f + age * 0.008f, 0)
                            .fma((float) Math.sin(a) * radius, side)
                            .fma((float) Math.cos(a) * 0.88f * scale, up)
                            .fma((float) Math.sin(f * 4.0f + phase + band) * 0.19f * scale - age * 0.018f, dir);
                    w[i] = (0.11f + age * 0.004f) * scale * tip;
                    c[i] = OrbMath.argb(0xEEF3F6, fade * tip * 0.28f);
                }
                feather(vc, pose, p, w, c);
            }
        });
    }

    /** Three-lane ribbon; the outer edges drop to zero alpha so the shape feathers out. */
    private static void feather(VertexConsumer vc, PoseStack.Pose pose, Vector3f[] p, float[] width, int[] color) {
        // Four edge offsets bound three lanes. Each segment emits one quad per lane, from (i,
        // lane) to (i+1, lane+1).
        float[] mix = {-1f, -.25f, .25f, 1f};
        for (int i = 0; i < p.length - 1; i += 1) {
            Vector3f a = normal(p, i);
            Vector3f b = normal(p, i + 1);
            for (int lane = 0; lane < 3; lane += 1) for (int q = 0; q < 4; q += 1) {
                int j = i + ((q == 1 || q == 2) ? 1 : 0);
                int l = lane + (q >= 2 ? 1 : 0);
                Vector3f n = j == i ? a : b;
                Vector3f v = new Vector3f(p[j]).fma(width[j] * mix[l], n);
                // The outer edges keep only the RGB bits. They get zero alpha, so the outer lanes
                // blend from transparent to the inner color.
                int c = l == 0 || l == 3 ? color[j] & 0xFFFFFF : color[j];
                OrbGeometry.vertex(vc, pose, v.x, v.y, v.z, 0.5f, 0.5f, c, 0, 1, 0);
            }
        }
    }

    /**
     * Uses the central-difference tangent, clamped at the ends, crossed with the negated
     * camera-relative point. The result points across the ribbon facing the camera, with +X when
     * degenerate.
     */
    private static Vector3f normal(Vector3f[] p, int i) {
        Vector3f n = new Vector3f(p[Math.min(p.length - 1, i + 1)]).sub(p[Math.max(0, i - 1)])
                .cross(new Vector3f(p[i]).negate());
        return n.lengthSquared() < 1.0E-7f ? n.set(1, 0, 0) : n.normalize();
    }

    /**
     * Clears all effects and forgets the level, so world() stays quiet until a new level appears.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        CLOUDS.clear();
        TRACES.clear();
        LIGHT_PULSES.clear();
        world = null;
    }

    private DashMistTrail() {}
}
