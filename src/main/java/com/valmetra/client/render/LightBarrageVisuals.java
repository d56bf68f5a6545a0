/*
 * Animates one light-barrage ray trail per actor id from network packets. receive appends each
 * packet's start and end points to the actor's trail, and render moves a fractional cursor along
 * those points at a speed that follows the backlog. It draws a glowing tube from a tail behind the
 * head to the head itself, plus a star at the head. Once the finished trail's head reaches the
 * last point, render records the arrival tick, the trail dissolves over FADE_TICKS, and tick then
 * drops it. Every call shares the static TRAILS map.
 */
package com.valmetra.client.render;

import com.valmetra.client.PhotonAnchors;
import com.valmetra.network.LightEffectPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Client-side trails of the light barrage rays, one per actor. */
final class LightBarrageVisuals {
    private static final int TRAIL_POINTS = 10;
    private static final int MAX_RAYS = 160;
    private static final int FADE_TICKS = 11;
    /**
     * Insertion order lets receive evict the oldest trail once MAX_RAYS are live.
     */
    private static final Map<Integer, Trail> TRAILS = new LinkedHashMap<>();

    /**
     * cursor is a fractional index into points. lastFrame stays NaN until the first render, and
     * arrived stays at Long.MIN_VALUE until the head reaches the end of a finished trail.
     */
    private static final class Trail {
        final boolean amplified;
        final ArrayList<Vec3> points = new ArrayList<>(TRAIL_POINTS * 2 + 6);
        double cursor;
        double lastFrame = Double.NaN;
        long arrived = Long.MIN_VALUE;
        long updated;
        boolean finished;

        Trail(boolean amplified) {
            this.amplified = amplified;
        }
    }

    static void receive(LightEffectPayload packet, long now) {
        Vec3 start = packet.start();
        Vec3 end = packet.end();
        Trail trail = TRAILS.get(packet.actor());
        // Stage 10 marks an actor's last packet.
        boolean finished = packet.stage() == 10;
        // A final packet of zero length for an actor with no trail would draw nothing, so no trail
        // is created for it.
        if (trail == null && finished && start.equals(end)) {
            return;
        }

        if (trail == null) {
            // At 160 trails the oldest is removed first, so the map never holds more than
            // MAX_RAYS.
            if (TRAILS.size() >= MAX_RAYS) {
                TRAILS.remove(TRAILS.keySet().iterator().next());
            }
            trail = new Trail(packet.amplified());
            TRAILS.put(packet.actor(), trail);
        }
        // The start is added only when it lies more than 0.01 blocks from the last point, so a
        // chain of packets that share endpoints does not add duplicates.
        if (trail.points.isEmpty() || trail.points.getLast().distanceToSqr(start) > 1.0e-4) {
            trail.points.add(start);
        }
        if (!start.equals(end)) {
            trail.points.add(end);
        }
        trail.finished = finished;
        trail.updated = now;
    }

    static void tick(long now) {
        // An arrived trail is removed 12 ticks after arrival, one tick past the full fade, and any
        // other trail 20 ticks after its last packet.
        TRAILS.values().removeIf(trail -> trail.arrived != Long.MIN_VALUE
                ? now - trail.arrived >= FADE_TICKS + 1L
                : now - trail.updated >= 20L);
    }

    static void clear() {
        TRAILS.clear();
    }

    static boolean empty() {
        return TRAILS.isEmpty();
    }

    static void render(
            VertexConsumer vc,
            PoseStack.Pose pose,
            Vec3 camera,
            long tick,
            float partial
    ) {
        for (Trail trail : TRAILS.values()) {
            // At least two points are needed to make a segment.
            int maximum = trail.points.size() - 1;
            if (maximum < 1) {
                continue;
            }
            double now = (double) tick + partial;
            if (Double.isNaN(trail.lastFrame)) {
                // The first frame sets lastFrame 0.8 ticks ahead, so the head holds still for that
                // long before it starts moving.
                trail.lastFrame = now + 0.8;
            }
            double frameTicks = Math.max(0.0, now - trail.lastFrame);
            if (frameTicks > 0.0) {
                trail.lastFrame = now;
            }
            // The head speeds up when it lags behind the received points and slows when it catches up.
            double lag = maximum - trail.cursor;
            // Speed is 0.94 points per tick at a lag of two points and changes by 0.12 per point
            // of lag, clamped between 0.64 and 1.32; a lag of six gives 0.94 + 0.38 = 1.32.
            double speed = 0.94 + Math.max(-0.30, Math.min(0.38, (lag - 2.0) * 0.12));
            // A single step covers at most 1.5 ticks, so after a stall the head does not jump far
            // ahead, and it never passes the last point.
            trail.cursor = Math.min(maximum, trail.cursor + Math.min(frameTicks, 1.5) * speed);

            if (trail.finished && maximum - trail.cursor < 0.001 && trail.arrived == Long.MIN_VALUE) {
                trail.arrived = tick;
            }
            // Dissolve counts ticks since arrival and is zero before it; fade stays at 1 until
            // dissolve passes 1 and reaches 0 at 11.
            float dissolve = trail.arrived == Long.MIN_VALUE ? 0f : tick - trail.arrived + partial;
            float fade = 1f - OrbMath.smoothstep(1f, FADE_TICKS, dissolve);
            // The cursor and arrival are updated above this check, so trails that are too far away
            // or not yet started still advance and finish.
            if (trail.cursor < 0.001 || trail.points.getLast().distanceToSqr(camera) > 96.0 * 96.0) {
                continue;
            }

            // The tail trails the head by up to nine points and closes in by 0.29 per tick of
            // dissolve; at dissolve 10 the gap is 6.1. The next line keeps the tail just behind
            // the head.
            double tailIndex = Math.max(0.0, trail.cursor - (9.0 - dissolve * 0.29));
            tailIndex = Math.min(tailIndex, trail.cursor - 0.001);
            int first = (int) tailIndex + 1;
            int last = (int) Math.ceil(trail.cursor);
            // The path holds the interpolated tail, the whole points between, then the
            // interpolated head. For a cursor of 5.5 and a tail of 0, first is 1 and last is 6,
            // giving 7 entries: sample(0), points 1 to 5, then sample(5.5).
            Vector3f[] path = new Vector3f[last - first + 2];
            path[0] = sample(trail, tailIndex).subtract(camera).toVector3f();
            for (int i = first; i < last; i++) {
                path[i - first + 1] = trail.points.get(i).subtract(camera).toVector3f();
            }
            path[path.length - 1] = sample(trail, trail.cursor).subtract(camera).toVector3f();

            // Each ray is a dim glow 2.25 times as wide under a bright core, and amplified rays
            // are about 36% wider.
            float width = trail.amplified ? 0.143f : 0.105f;
            WorldEnergyMesh.tube(vc, pose, path, width * 2.25f, 0xFFD15B, fade * 0.28f);
            WorldEnergyMesh.tube(vc, pose, path, width, 0xFFF9D4, fade);

            // A finished trail's head star fades from 1.2 to 5.8 ticks after arrival, faster than
            // the body; an unfinished one follows fade, which stays at 1.
            float head = trail.finished ? 1f - OrbMath.smoothstep(1.2f, 5.8f, dissolve) : fade;
            if (head > 0.003f) {
                DaburaVisuals.star(vc, pose, path[path.length - 1], width * 2.7f, head * 0.92f, partial);
            }
        }
    }

    private static Vec3 sample(Trail trail, double index) {
        // Both indices are clamped to the list, so sampling at the last index returns the last
        // point.
        int first = Math.max(0, (int) index);
        int second = Math.min(trail.points.size() - 1, first + 1);
        return trail.points.get(first).lerp(trail.points.get(second), Math.max(0.0, index - first));
    }

    static void muzzle(LightEffectPayload packet) {
        Vec3 direction = packet.end().subtract(packet.start());
        PhotonAnchors.burst(
                PhotonAnchors.DABURA_GLINT,
                packet.start(),
                direction.toVector3f(),
                packet.actor(),
                packet.amplified() ? 1.10f : 0.80f
        );
    }

    /** Flash at the ray's start: a star plus a ring expanding around the ray axis. */
    static void flash(
            VertexConsumer vc,
            PoseStack.Pose pose,
            Vector3f from,
            Vector3f to,
            float age,
            boolean amplified
    ) {
        // The flash stays fully bright until 0.55 ticks, is gone by 6, and is not drawn at all
        // once nearly faded.
        float fade = 1f - OrbMath.smoothstep(0.55f, 6f, age);
        if (fade <= 0.003f) {
            return;
        }
        // Both the star size and the ring radius grow with an ease-out over the first six ticks;
        // the ring widens from 0.20 to 1.55 times the base size.
        float grow = OrbMath.easeOutCubic(OrbMath.clamp01(age / 6f));
        float size = amplified ? 0.69f : 0.49f;
        DaburaVisuals.star(vc, pose, from, size * (0.64f + 0.36f * grow), fade, age * 0.40f);
        Vector3f axis = new Vector3f(to).sub(from).normalize();
        // The two basis vectors lie across the ray axis, so the ring opens around the ray instead
        // of lying in a fixed plane.
        Vector3f[] basis = OrbGeometry.basis(axis);
        OrbGeometry.ring(
                vc, pose, from, basis[0], basis[1],
                size * (0.20f + 1.35f * grow), 0.026f * fade, 18,
                OrbMath.argb(0xFFCC68, fade * 0.72f), 0.015f, 4f, age
        );
    }

    private LightBarrageVisuals() {}
}
