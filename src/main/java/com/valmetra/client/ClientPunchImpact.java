/*
 * Keeps a capped list of punch impacts sent by the server, schedules when each one lands, plays
 * its sound once, and draws its effect for a short window. handle queues a Hit stamped with the
 * game time it arrived. tick sets each hit's start: at once for non-player attackers, or from the
 * attacker's punch progress for players, so the sound lines up with the swing. tick also removes
 * stale hits. render draws each scheduled, tinted hit within 64 blocks, either as a palette effect
 * with fist fire or as the plain pressure visual. All three share HITS, which is emptied whenever
 * the client level object changes.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.client.anim.PunchTracker;
import com.valmetra.client.render.GojoLayers;
import com.valmetra.client.render.GojoShaders;
import com.valmetra.client.render.OrbGeometry;
import com.valmetra.client.render.OrbMath;
import com.valmetra.client.render.PunchPressureVisuals;
import com.valmetra.client.render.RedVisuals;
import com.valmetra.client.render.ReinforcedFistFlames;
import com.valmetra.config.ClientConfig;
import com.valmetra.network.PunchImpactPayload;
import com.valmetra.sound.ModSounds;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/**
 * Plays and renders punch impact effects at the points received from the server.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientPunchImpact {
    public static final ContextKey<Integer> ENTITY_ID = new ContextKey<>(ValmeTra.id("punch_impact_entity"));
    /**
     * Lifetime of a hit's visual in ticks after its start; tick uses it to remove hits, render
     * uses it for the age window, and drawFire uses it to normalise time.
     */
    public static final int LIFE_TICKS = 8;
    /**
     * One queued impact: the final fields come from the payload, while arm, start, sounded,
     * coloured and palette are filled in later by tick and render; a start of -1 means not yet
     * scheduled.
     */
    private static final class Hit {
        final int entity;
        final Vec3 point;
        final Vector3f axis;
        final int tint;
        final long received;
        HumanoidArm arm;
        double start = -1;
        boolean sounded;
        boolean coloured;
        ReinforcedFistFlames.Palette palette;

        Hit(PunchImpactPayload payload, long now) {
            entity = payload.attackerId();
            tint = payload.tint();
            received = now;
            point = payload.point();
            // toVector3f yields a fresh vector, so normalising it in place gives a unit axis, and
            // the block-sized offsets along it in render and drawFire stay true.
            Vector3f direction = payload.direction().toVector3f();
            // Fall back to +Z when the direction is degenerate.
            axis = direction.lengthSquared() < 1e-6f ? new Vector3f(0f, 0f, 1f) : direction.normalize();
        }
    }
    /**
     * Capped at 64 entries by handle, in arrival order, so removeFirst drops the oldest.
     */
    private static final ArrayList<Hit> HITS = new ArrayList<>();
    private static ClientLevel lastLevel;
    /**
     * Compares level objects by identity, so joining another world (or leaving to null) drops
     * every hit whose entity id and position belong to the old one; handle, tick and render all
     * call it first.
     */
    private static void level(ClientLevel current) { if (lastLevel != current) { HITS.clear(); lastLevel = current; } }
    public static void handle(PunchImpactPayload payload) {
        ClientLevel current = Minecraft.getInstance().level; level(current);
        if (current == null) return;
        // At the cap the oldest queued hit is evicted to make room.
        if (HITS.size() >= 64) HITS.removeFirst();
        HITS.add(new Hit(payload, current.getGameTime()));
    }
    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance(); level(mc.level);
        if (mc.level == null || mc.isPaused()) return;
        long now = mc.level.getGameTime();
        // A hit goes either 18 ticks after arrival or more than LIFE_TICKS after its start,
        // whichever is first; e.g. received 100 with start 103 is removed at 112, since 112 - 103
        // = 9 > 8.
        HITS.removeIf(hit -> now - hit.received > 18 || (hit.start >= 0 && now - hit.start > LIFE_TICKS));
        for (Hit hit : HITS) {
            // Covers attackers that are not players and ids with no loaded entity.
            if (!(mc.level.getEntity(hit.entity) instanceof Player player)) {
                // Non-player impacts start at once and have no punch timeline.
                if (hit.start < 0f) hit.start = hit.received;
                if (!hit.sounded) {
                    hit.sounded = true;
                    mc.level.playLocalSound(hit.point.x, hit.point.y, hit.point.z,
                            ModSounds.PUNCH_IMPACT.get(), SoundSource.NEUTRAL, 0.68f, 0.8f, false);
                    if (hit.tint >= 0) PhotonAnchors.burst(PhotonAnchors.PUNCH_CONTACT, hit.point, hit.axis,
                            (int) hit.received, 1f);
                }
                continue;
            }
            // The arm is chosen once, and never on the tick the hit arrived, so PunchTracker has
            // at least one tick to report the swing.
            if (hit.arm == null && now > hit.received) {
                float right = PunchTracker.progress(player, HumanoidArm.RIGHT, 0f);
                float left = PunchTracker.progress(player, HumanoidArm.LEFT, 0f);
                // If neither arm shows punch progress (negative), wait while now - received is 1
                // or 2; from 3 on, fall through to the main-arm fallback.
                if (right < 0f && left < 0f && now - hit.received < 3) continue;
                // Prefer the right arm when it is punching and the left is idle or further along;
                // else the left if punching; else the player's main arm.
                hit.arm = right >= 0f && (left < 0f || right <= left) ? HumanoidArm.RIGHT
                        : left >= 0f ? HumanoidArm.LEFT : player.getMainArm();
                float progress = hit.arm == HumanoidArm.RIGHT ? right : left;
                // Schedules the landing for when the fist reaches progress 0.43, at 9 ticks per
                // unit of progress: progress 0.2 gives start = now + 2.07, progress 0.5 or idle
                // gives start = now.
                hit.start = now + (progress < 0f ? 0f
                        : Math.max(0f, 0.43f - progress) * 9f);
            }
            // Plays on the first tick within half a tick of start; pitch steps with received % 7,
            // from 0.95 at 0 to about 1.052 at 6.
            if (hit.start >= 0f && !hit.sounded && now + 0.5 >= hit.start) {
                hit.sounded = true;
                mc.level.playLocalSound(hit.point.x, hit.point.y, hit.point.z,
                        ModSounds.PUNCH_IMPACT.get(), SoundSource.PLAYERS, 0.62f,
                        0.95f + (hit.received % 7) * 0.017f, false);
            }
        }
    }

    public static void arm(int entity, HumanoidArm arm, boolean slim, float bend,
            PoseStack.Pose base, boolean firstPerson,
            PoseStack stack, SubmitNodeCollector collector,
            float partial) {}

    /**
     * Nothing is submitted when the level is null or no hits are queued.
     */
    @SubscribeEvent public static void render(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance(); if (mc.level == null || HITS.isEmpty()) return;
        level(mc.level);
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack stack = event.getPoseStack();
        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        // Every draw is routed through GojoLayers with the draw order PunchPressureVisuals gives
        // for that render type.
        RedVisuals.Target target = (type, drawer) -> GojoLayers.submit(collector, stack, type,
                PunchPressureVisuals.order(type), drawer::accept);
        Vector3f cam = new Vector3f();
        for (Hit hit : List.copyOf(HITS)) {
            // Only hits with a non-negative tint that tick has already scheduled are drawn.
            if (hit.tint < 0 || hit.start < 0f) continue;
            // Age is interpolated with the partial tick against a start that may be fractional:
            // start 103.5, game time 104, partial 0.25 gives age 0.75.
            float age = (float) (mc.level.getGameTime() + partial - hit.start);
            if (age < 0f || age >= LIFE_TICKS) continue;
            Vector3f at = hit.point.subtract(camera).toVector3f();
            // Squared lengths are compared, so this culls hits more than 64 blocks from the camera
            // without a square root.
            if (at.lengthSquared() > 64f * 64f) continue;
            // Draw its leading face meeting the body, not centered in it.
            at.fma(-0.06f, hit.axis);
            // The palette is resolved once, on a hit's first drawn frame, and cached; a null
            // palette selects the plain pressure visual below.
            if (!hit.coloured) {
                hit.coloured = true;
                hit.palette = energyPalette(mc.level.getEntity(hit.entity) instanceof Player p ? p : null,
                        partial, hit.tint);
            }
            // This colour is used only when energyPalette returned null.
            int color = hit.tint == 1 ? 0xC9F1FF : hit.tint == 2 ? 0xFFDDE3 : 0xF4F7FF;
            if (hit.palette != null) {
                drawOriginalImpact(target, at, hit.axis, cam, age, hit.received, hit.palette);
            } else {
                PunchPressureVisuals.draw(target, at, hit.axis, cam, age, LIFE_TICKS, hit.received, color);
            }
        }
    }

    /**
     * Draws nothing outside the age window or for the BLUE palette. RED draws only the pressure
     * visual, in near-white. Other palettes draw it in their main colour and add fire at
     * FIRE_SCALE when reinforcement visuals are on. For the fire, the camera is remapped to at +
     * (cam - at) / FIRE_SCALE, so camera-facing cards are aimed correctly once the geometry is
     * scaled down about at.
     */
    public static void drawOriginalImpact(RedVisuals.Target target, Vector3f at, Vector3f axis,
                                   Vector3f cam, float age, long seed, ReinforcedFistFlames.Palette palette) {
        if (age < 0f || age >= LIFE_TICKS || palette.equals(ReinforcedFistFlames.BLUE)) return;
        boolean red = palette.equals(ReinforcedFistFlames.RED);
        PunchPressureVisuals.draw(target, at, axis, cam, age, LIFE_TICKS, seed,
                red ? 0xF4F7FF : palette.main());
        // Coloured palettes also get the scaled-down fist fire.
        if (!red && ClientConfig.reinforcementVisuals())
            drawFire(scaled(target, at, FIRE_SCALE), at, axis, new Vector3f(cam)
                    .sub(at).div(FIRE_SCALE).add(at), age, seed, palette);
    }
    /**
     * Fire is drawn at 62% size, shrunk toward the impact point.
     */
    private static final float FIRE_SCALE = 0.62f;
    /**
     * Wraps a target so each drawer sees the incoming pose followed by translate to at, scale,
     * translate back. That scales geometry about at, which stays fixed; the work is done on a
     * fresh PoseStack, leaving the caller's pose untouched.
     */
    private static RedVisuals.Target scaled(RedVisuals.Target target, Vector3f at, float scale) {
        return (type, drawer) -> target.draw(type, (pose, vc) -> {
            PoseStack m = new PoseStack();
            m.last().set(pose); m.translate(at.x, at.y, at.z); m.scale(scale, scale, scale);
            m.translate(-at.x, -at.y, -at.z);
            drawer.accept(m.last(), vc);
        });
    }
    /**
     * Tint 3 yields a palette built from a violet colour, tint 1 yields BLUE, and any other tint
     * yields null.
     */
    static ReinforcedFistFlames.Palette energyPalette(Player p, float partial, int tint) {
        if (tint == 3) return ReinforcedFistFlames.palette(0xD878EE);
        return tint == 1 ? ReinforcedFistFlames.BLUE : null;
    }
    // Flames use the hit's own axis as up, so they burn outward along the punch.
    static void drawFire(RedVisuals.Target target, Vector3f at, Vector3f axis, Vector3f cam,
                                 float age, long seed, ReinforcedFistFlames.Palette pal) {
        Vector3f[] basis = OrbGeometry.basis(axis); // a,b span the plane ⟂ the punch
        Vector3f[] view = OrbGeometry.basis(new Vector3f(at).sub(cam)); // camera facing
        // t runs from 0 to 1 across the lifetime; in ramps from 0 to 1 over the first 0.35 ticks;
        // out is (1 - t)^2, so at age 4 t is 0.5 and out is 0.25.
        float t = age / LIFE_TICKS;
        float in = OrbMath.smoothstep(0f, 0.35f, age);
        float out = (1f - t) * (1f - t);
        // Eased growth curves that finish at 5.5, 5.9 and 3.5 ticks; e2 stays 0 until age 0.9,
        // when the second ring begins.
        float e1 = OrbMath.easeOutCubic(Math.min(1f, age / 5.5f));
        float e2 = OrbMath.easeOutCubic(OrbMath.clamp01((age - 0.9f) / 5.0f));
        float e3 = OrbMath.easeOutCubic(Math.min(1f, age / 3.5f));
        // r1 grows from 0.07 to 0.41 and r2 from 0.05 to 0.29, while c1 and c2 slide forward along
        // the punch axis as they grow.
        float r1 = 0.07f + 0.34f * e1, r2 = 0.05f + 0.24f * e2;
        Vector3f c1 = new Vector3f(at).fma(0.03f + 0.20f * e1, axis);
        Vector3f c2 = new Vector3f(at).fma(0.08f + 0.30f * e2, axis);
        // seed % 13 gives each hit one of 13 ring rotations, from 0 to 4.8 radians.
        float spin = (seed % 13) * 0.4f;
        // Flame frame advances with age, offset per hit.
        int frame = (int) Math.floor(age * 0.60f * 1.6f) + (int) (seed % 16);
        target.draw(GojoShaders.fistFire(), (pose, vc) -> {
            // The config-scaled card count is spread evenly around the ring, each angle also
            // rotated by spin.
            int n = ClientConfig.effectCount(7);
            // Fades in with in, then falls as (1 - t)^1.2 toward the end.
            float hover = in * (float) Math.pow(1 - t, 1.2);
            for (int i = 0; i < n; i++) {
                float a = i * (float) Math.PI * 2f / n + spin;
                Vector3f dir = new Vector3f(basis[0]).mul((float) Math.cos(a))
                        .fma((float) Math.sin(a), basis[1]);
                // Each card sits at 35% of the ring radius and leans outward along dir with some
                // forward tilt; odd-indexed cards are drawn at 75% size.
                Vector3f anchor = new Vector3f(c1).fma(r1 * 0.35f, dir);
                Vector3f up = new Vector3f(dir).fma(0.35f, axis);
                ReinforcedFistFlames.flameCard(vc, pose, anchor, cam, up,
                        (0.22f + 0.38f * e1) * (i % 2 == 0 ? 1f : 0.75f), 0f, frame + i * 3, false,
                        i % 2 == 1, OrbMath.argb(pal.main(), 0.95f * hover), 0f);
            }
            // Single flame card along the punch axis.
            ReinforcedFistFlames.flameCard(vc, pose, at, cam, axis, 0.30f + 0.42f * e3,
                    0f, frame + 7, false, false, OrbMath.argb(pal.main(), in * out), 0f);
        });
        target.draw(GojoShaders.glow(), (pose, vc) -> {
            // clean reaches zero at 2.6 ticks; squaring it for the inner core makes the core fade
            // faster than the outer glow.
            float clean = 1f - Math.min(1f, age / 2.6f);
            OrbGeometry.billboard(vc, pose, at, view[0], view[1], 0.12f + 0.08f * e3,
                    OrbMath.argb(pal.core(), 0.70f * in * clean * clean));
            OrbGeometry.billboard(vc, pose, at, view[0], view[1], 0.30f + 0.16f * e3,
                    OrbMath.argb(pal.main(), 0.40f * in * clean));
            // The disc's alpha carries out * (1 - t), a cubic fade in t.
            OrbGeometry.disc(vc, pose, c1, basis[0], basis[1], r1 * 1.15f, 32,
                    OrbMath.argb(pal.main(), 0.24f * in * out * (1f - t)));
        });
        target.draw(GojoShaders.filament(), (pose, vc) -> {
            // Three rings about c1: a dark one just outside r1, the main ring whose width shrinks
            // as e1 completes, and a hot ring just inside.
            OrbGeometry.ring(vc, pose, c1, basis[0], basis[1], r1 * 1.09f, 0.006f, 40,
                    OrbMath.argb(pal.ink(), 0.55f * in * out), 0.008f * (1f - t), 3f, spin + age * 0.4f);
            OrbGeometry.ring(vc, pose, c1, basis[0], basis[1], r1, 0.008f + 0.03f * (1f - e1), 40,
                    OrbMath.argb(pal.main(), 0.90f * in * out), 0.006f * (1f - t), 3f, spin + age * 0.4f);
            OrbGeometry.ring(vc, pose, c1, basis[0], basis[1], r1 * 0.94f, 0.004f + 0.008f * (1f - e1), 40,
                    OrbMath.argb(pal.hot(), 0.75f * in * out), 0f, 1f, 0f);
            // The second ring is skipped until age 0.9, when e2 and thus r2 begin to grow.
            if (age > 0.9f) {
                OrbGeometry.ring(vc, pose, c2, basis[0], basis[1], r2, 0.005f + 0.014f * (1f - e2), 32,
                        OrbMath.argb(pal.main(), 0.60f * out), 0f, 1f, 0f);
            }
            // Spokes radiating out from the ring.
            for (int i = 0; i < 10; i++) {
                // Decoration indices 0-9 gate the spokes and 10-17 the sparks, so each element can
                // be switched off on its own.
                if (!ClientConfig.decorative(i)) continue;
                // Ten spokes every 36 degrees, alternating lengths of 0.18 and 0.11 that shrink to
                // 40% by the end of the lifetime.
                float a = i * (float) Math.PI / 5f + spin;
                Vector3f dir = new Vector3f(basis[0]).mul((float) Math.cos(a))
                        .fma((float) Math.sin(a), basis[1]);
                float length = (i % 2 == 0 ? 0.18f : 0.11f) * (1f - 0.6f * t);
                Vector3f p0 = new Vector3f(c1).fma(r1 * 0.9f, dir);
                // The outer end is pushed forward along the axis, so spokes lean toward the punch
                // direction.
                Vector3f p1 = new Vector3f(c1).fma(r1 + length, dir).fma(0.06f * e1 + 0.02f, axis);
                OrbGeometry.streak(vc, pose, new Vector3f[] { p0, p1 },
                        new float[] { 0.018f * (1f - t) + 0.002f, 0.001f },
                        new int[] { OrbMath.argb(pal.hot(), 0.75f * in * out),
                                OrbMath.argb(pal.main(), 0f) }, 2, cam);
            }
            // Sparks thrown outward and forward along the punch.
            for (int i = 0; i < 8; i++) {
                if (!ClientConfig.decorative(i + 10)) continue;
                // Hashes come from the seed and index, so each spark keeps the same angle and
                // reach on every frame.
                float h1 = OrbMath.hash01((int) seed * 31 + i * 7);
                float h2 = OrbMath.hash01((int) seed * 17 + i * 13);
                float a = h1 * (float) Math.PI * 2f;
                float s = OrbMath.easeOutCubic(Math.min(1f, age / 6.0f));
                Vector3f dir = new Vector3f(basis[0]).mul((float) Math.cos(a))
                        .fma((float) Math.sin(a), basis[1]);
                // Reach and forward grow over 6 ticks; the tail trails the head by 0.075 at the
                // start, closing to 0.015 once s reaches 1.
                float reach = 0.06f + (0.30f + 0.16f * h2) * s;
                float forward = 0.04f + (0.24f + 0.14f * h2) * s;
                Vector3f head = new Vector3f(at).fma(reach, dir).fma(forward, axis);
                Vector3f tail = new Vector3f(head).fma(-0.06f * (1f - s) - 0.015f, dir)
                        .fma(-0.06f * (1f - s) - 0.015f, axis);
                // Spark brightness is scaled by in, by (1 - t) and by sqrt(1 - t), so it is zero
                // at the end of the lifetime.
                float fade = 0.85f * in * (1f - t) * (float) Math.sqrt(1 - t);
                OrbGeometry.streak(vc, pose, new Vector3f[] { tail, head },
                        new float[] { 0.001f, 0.011f * (1f - 0.5f * t) },
                        new int[] { OrbMath.argb(pal.main(), 0f),
                                OrbMath.argb(i % 3 == 0 ? pal.core() : pal.hot(), fade) }, 2, cam);
            }
        });
    }

    private ClientPunchImpact() {}
}
