/*
 * Keeps a capped list of short-lived slash strikes on the client, one per combat-impact payload,
 * and draws them every frame. add builds a strike from the payload, anchors it on the target
 * entity and generates its blades through blades(). tick ages strikes, drops expired ones and
 * fires each blade's one-time particle burst or screen flash as it crosses. render turns each live
 * strike into geometry through drawStrike, which splits every blade's life into a flight phase, a
 * seam and a glint. The strike list and the remembered level are shared static state, cleared
 * whenever the client level changes.
 */
package com.valmetra.client.render;

import com.valmetra.ability.SlashStats;
import com.valmetra.client.PhotonAnchors;
import com.valmetra.client.ScreenFx;
import com.valmetra.client.ShaderPackCompat;
import com.valmetra.client.ShrineCutBudget;
import com.valmetra.config.ClientConfig;
import com.valmetra.config.EffectQuality;
import com.valmetra.network.CombatImpactPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/**
 * Client-side slash strikes drawn across a hit target: travelling blades, the seam they leave
 * behind, a brief glint and a scatter of short spokes.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class DomainStrikes {

    private DomainStrikes() {
    }

    /** Default blade flight time in ticks. */
    static final float FLIGHT = 3.2f;

    /** Fraction of the flight at which a blade crosses the centre. */
    static final float CROSS = 0.6f;
    /** Seam lifetime in ticks. */
    static final float SEAM = 3.5f;
    /** Glint lifetime in ticks. */
    static final float GLINT = 1.8f;

    /**
     * Strikes older than this many game ticks are removed in tick.
     */
    private static final int LIFE = 11;
    /**
     * Cap on stored strikes; add evicts the oldest when it is reached.
     */
    private static final int MAX = 64;
    private static final int POINTS = 13;
    /** Sag factor passed to the blade edge curve. */
    static final double SAG = 0.012;

    /**
     * axis is the direction the cut edge lies along and travel the direction it moves through the
     * centre; delay and flight are in ticks of strike age. A flight shorter than FLIGHT marks a
     * fast blade, which drawStrike, blade and viewBlades treat differently.
     */
    public record Blade(Vector3f axis, Vector3f travel, float delay, float length,
                        float thickness, float reach, boolean red, int seed, float flight) {
        /**
         * Uses the default FLIGHT, so blades built here are never fast.
         */
        Blade(Vector3f axis, Vector3f travel, float delay, float length,
                float thickness, float reach, boolean red, int seed) {
            this(axis, travel, delay, length, thickness, reach, red, seed, FLIGHT);
        }

        /** Time at which the blade crosses the centre (delay + 60% flight). */
        float crossing() {
            // Example: delay 1.2 and flight 3.2 give a crossing at 1.2 + 1.92 = 3.12 ticks.
            return delay + flight * 0.6f;
        }
    }

    /**
     * origin is the target's position when the strike was made; later frames add the target's
     * movement since then to centre so the strike follows it.
     */
    private static final class Strike {
        int target;
        Vec3 origin;
        Vec3 centre;
        long born;
        float height;
        float width;
        boolean self;
        Blade[] blades;
        /** Fires each blade's particle burst once, the first tick its cut crosses the centre. */
        boolean[] fired;
    }

    /**
     * Kept in insertion order, which is age order, so removeFirst drops the oldest strike.
     */
    private static final List<Strike> STRIKES = new ArrayList<>();
    /**
     * Compared by reference with the current client level to detect a level change.
     */
    private static Object world;

    public static int count() {
        return STRIKES.size();
    }

    /** Adds one target's strike visual, dropping the oldest once {@link #MAX} are active. */
    public static void add(CombatImpactPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // A new level invalidates every stored strike, so the list is emptied before adding.
        if (world != mc.level) {
            STRIKES.clear();
            world = mc.level;
        }
        // The target may not exist on the client; then the strike sits at the payload position
        // with a default 1.8 by 0.6 size.
        Entity victim = mc.level.getEntity(payload.target());
        Strike s = new Strike();
        s.target = payload.target();
        s.born = mc.level.getGameTime();
        if (victim != null) {
            s.origin = victim.position();
            // Minimums keep blades visible on very small entities.
            s.height = Math.max(0.4f, victim.getBbHeight());
            s.width = Math.max(0.3f, victim.getBbWidth());
            Vec3 middle = victim.getBoundingBox().getCenter();
            // The crossing point is pulled 30% of the way from the box centre toward the impact
            // position.
            s.centre = middle.lerp(payload.position(), 0.3);
        } else {
            s.origin = payload.position();
            s.centre = payload.position();
            s.height = 1.8f;
            s.width = 0.6f;
        }
        // A strike on the local player is drawn in front of the camera and flashes the screen
        // instead of bursting particles.
        s.self = victim != null && victim == mc.player;
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        Vec3 view = s.centre.subtract(camera);
        // When the camera is almost at the centre the direction cannot be normalized, so +Z is
        // used.
        Vector3f look = view.lengthSqr() < 1.0E-4 ? new Vector3f(0, 0, 1)
                : view.normalize().toVector3f();
        // Kind 6 selects the shrine style with a configured blade count; otherwise 2 blades at LOW
        // quality and 3 above.
        boolean shrine = payload.kind() == 6;
        s.blades = blades(payload.seed(), payload.axis().toVector3f(), look, s.height, s.width,
                shrine ? ClientConfig.effectCount(9)
                       : (ClientConfig.quality() == EffectQuality.LOW ? 2 : 3),
                shrine);
        // One flag per blade, parallel to blades, so each fires once.
        s.fired = new boolean[s.blades.length];
        if (STRIKES.size() >= MAX) {
            STRIKES.removeFirst();
        }
        STRIKES.add(s);
    }

    public static Blade[] blades(int seed, Vector3f firstAxis, Vector3f look, float height, float width, int count) {
        return blades(seed, firstAxis, look, height, width, count, false);
    }

    /**
     * Blades are fully determined by the seed. Example: height 1.8 and width 0.6 give length
     * max(1.3, 2.66) = 2.66, thickness 0.236 and reach 3.9.
     */
    public static Blade[] blades(int seed, Vector3f firstAxis, Vector3f look,
                                 float height, float width, int count, boolean shrine) {
        Blade[] out = new Blade[count];
        float length = Math.max(1.3f, height * 1.2f + 0.5f);
        float thickness = 0.20f + 0.06f * width;
        float reach = 3.0f + 1.5f * width;
        for (int i = 0; i < count; i++) {
            // Per-blade hash seed; int overflow just wraps, which keeps it deterministic.
            int h = seed * 7919 + i * 104729;
            Vector3f axis;
            // The first blade follows the payload axis when it is non-zero; others get a hashed
            // yaw and a pitch within about ±72 degrees.
            if (i == 0 && firstAxis.lengthSquared() > 1.0E-4f) {
                axis = new Vector3f(firstAxis).normalize();
            } else {
                double yaw = OrbMath.hash01(h + 1) * Math.PI * 2;
                double pitch = (OrbMath.hash01(h + 2) - 0.5) * Math.PI * 0.8;
                axis = new Vector3f((float) (Math.cos(pitch) * Math.cos(yaw)),
                        (float) Math.sin(pitch),
                        (float) (Math.cos(pitch) * Math.sin(yaw)));
            }
            // Of four candidate directions perpendicular to the axis, travel along the one most
            // perpendicular to the view.
            Vector3f any = Math.abs(axis.y) < 0.9f ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
            // The helper vector avoids being near-parallel to the axis, so both cross products
            // give a usable perpendicular basis.
            Vector3f basisA = new Vector3f(axis).cross(any).normalize();
            Vector3f basisB = new Vector3f(axis).cross(basisA).normalize();
            Vector3f travel = null;
            // Starting at 2, above any absolute dot of unit vectors, guarantees the first
            // candidate is taken and travel is never left null.
            float best = 2.0f;
            for (int k = 0; k < 4; k++) {
                double turn = OrbMath.hash01(h + 11 + k * 3) * Math.PI * 2;
                Vector3f candidate = new Vector3f(basisA).mul((float) Math.cos(turn))
                        .add(new Vector3f(basisB).mul((float) Math.sin(turn)));
                float facing = Math.abs(candidate.dot(look));
                if (facing < best) {
                    best = facing;
                    travel = candidate;
                }
            }
            // The first blade starts 1.22 ticks early so it crosses almost at once; blade 2, for
            // instance, starts between 2.6 and 2.9 ticks.
            float delay = i == 0
                    ? -1.22f
                    : 1.2f + 1.4f * (i - 1) + 0.3f * OrbMath.hash01(h + 5);
            float scale = 0.9f + 0.25f * OrbMath.hash01(h + 6);
            // Shrine blades start 0.54 ticks apart, are 40% as long and 46% as thick, and fly 1.48
            // ticks, making them fast.
            out[i] = shrine
                    ? new Blade(axis, travel, 0.54f * i - 0.45f, length * scale * 0.4f,
                            thickness * 0.46f, reach, false, h, 1.48f)
                    : new Blade(axis, travel, delay, length * scale, thickness, reach, false, h);
        }
        return out;
    }

    /**
     * Runs after every client tick to age strikes and fire crossing effects.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // On unload or a level change the list is cleared and the new level remembered.
        if (mc.level == null || world != mc.level) {
            STRIKES.clear();
            world = mc.level;
            return;
        }
        // While paused nothing ages, fires or expires.
        if (mc.isPaused() || STRIKES.isEmpty()) return;
        long now = mc.level.getGameTime();
        Iterator<Strike> it = STRIKES.iterator();
        while (it.hasNext()) {
            Strike s = it.next();
            // Age is in whole ticks here; a strike more than 2 ticks in the future is treated as
            // stale and dropped.
            float age = now - s.born;
            if (age > LIFE || age < -2.0f) {
                it.remove();
                continue;
            }
            // Follow the target rigidly from where the strike started.
            Entity target = mc.level.getEntity(s.target);
            // Movement of the target since the strike began, or none if it is gone.
            Vec3 shift = target == null ? Vec3.ZERO : target.position().subtract(s.origin);
            for (int i = 0; i < s.blades.length; i++) {
                Blade blade = s.blades[i];
                // Fires one tick early: a crossing at 3.12 is skipped at age 2 (3 < 3.12) and
                // fires at age 3; the first default blade, crossing at 0.7, fires at age 0.
                if (s.fired[i] || age + 1.0f < blade.crossing()) continue;
                s.fired[i] = true;
                if (!s.self) {
                    Vec3 at = s.centre.add(shift);
                    // The particle burst is spawned only when take returns true.
                    if (ShrineCutBudget.take(at, blade.length(), false)) {
                        PhotonAnchors.burst(PhotonAnchors.SHRINE_CUT, at,
                                new Vector3f(blade.axis()), blade.seed(), blade.length() * 0.8f);
                    }
                } else if (i == 0) {
                    // The local player is the target: the first cut lands as a screen flash.
                    ScreenFx.flash(0xE6ECFF, 0.1f, 4);
                }
            }
        }
    }

    /**
     * Runs each frame to draw every visible strike.
     */
    @SubscribeEvent
    public static void render(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || world != mc.level || STRIKES.isEmpty()) return;
        // Nothing is drawn during a shader-pack shadow pass.
        if (ShaderPackCompat.shadowPass()) return;
        // The partial tick makes age continuous between ticks so motion is smooth.
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        Vec3 cam = camera.pos;
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        // One buffer set for the frame, submitted only if some strike drew into it.
        GojoLayers.Buffers layers = new GojoLayers.Buffers();
        PoseStack.Pose pose = event.getPoseStack().last();
        // Geometry is built camera-relative, so the eye sits at the origin.
        Vector3f eye = new Vector3f();
        boolean distortion = GojoShaders.distortion();
        boolean drew = false;
        for (Strike s : STRIKES) {
            float age = mc.level.getGameTime() - s.born + pt;
            if (age < 0) continue;
            // In first person a self strike ignores the world and is placed 2.4 blocks ahead and
            // 0.25 below eye level.
            if (s.self && firstPerson) {
                // Draw the strike in camera space, just in front of the first-person view.
                Vector3f forward = camera.orientation.transform(new Vector3f(0, 0, -1));
                Vector3f right = camera.orientation.transformPositiveX(new Vector3f());
                Vector3f up = camera.orientation.transformPositiveY(new Vector3f());
                Vector3f centre = new Vector3f(forward).mul(2.4f).add(new Vector3f(up).mul(-0.25f));
                drawStrike(layers::getBuffer, pose, eye, centre,
                        viewBlades(s.blades, forward, right, up), age, distortion);
                drew = true;
                continue;
            }
            Entity target = mc.level.getEntity(s.target);
            // Interpolated movement of the target since the strike began, zero if it is missing.
            Vec3 at = target == null ? Vec3.ZERO : target.getPosition(pt).subtract(s.origin);
            Vector3f centre = s.centre.add(at).subtract(cam).toVector3f();
            // Strikes farther than 72 blocks are not drawn.
            if (centre.lengthSquared() > 72f * 72f) continue;
            // Skip strikes outside the view frustum.
            Vec3 anchor = s.centre.add(at);
            // Box half-size for the frustum test; height 1.8 and width 0.6 give 2 + 2.7 + 1.2 =
            // 5.9.
            double slabSize = 2.0 + s.height * 1.5 + s.width * 2.0f;
            if (!mc.gameRenderer.mainCamera().getCullFrustum().isVisible(
                    new AABB(anchor, anchor).inflate(slabSize))) continue;
            drawStrike(layers::getBuffer, pose, eye, centre, s.blades, age, distortion);
            drew = true;
        }
        if (drew) layers.submit(event.getSubmitNodeCollector(), event.getPoseStack());
    }

    /** Rebuilds world-anchored blades for the first-person view: axes in the screen plane,
     * travel perpendicular to them, shorter and thinner. */
    public static Blade[] viewBlades(Blade[] blades, Vector3f forward, Vector3f right, Vector3f up) {
        // Up to 5 blades for fast (shrine) strikes and 2 otherwise, never more than exist.
        Blade[] out = new Blade[Math.min(blades.length > 0 && blades[0].flight() < FLIGHT ? 5 : 2,
                blades.length)];
        for (int i = 0; i < out.length; i++) {
            Blade b = blades[i];
            // A hashed angle in [0, π) picks a screen-plane direction, tipped slightly toward the
            // view.
            double angle = OrbMath.hash01(b.seed() + 21) * Math.PI;
            Vector3f axis = new Vector3f(right).mul((float) Math.cos(angle))
                    .add(new Vector3f(up).mul((float) Math.sin(angle)))
                    .add(new Vector3f(forward).mul(0.15f)).normalize();
            // Travel is perpendicular to both view and axis, so the blade sweeps across the
            // screen; a hash picks its sign.
            Vector3f travel = new Vector3f(forward).cross(axis).normalize();
            if (OrbMath.hash01(b.seed() + 22) < 0.5f) travel.negate();
            // Delay and flight are kept so the drawn crossing still matches when tick fires the
            // flash.
            out[i] = new Blade(axis, travel, b.delay(), Math.min(b.length(), 1.7f),
                    b.thickness() * 0.5f, 3.6f, b.red(), b.seed(), b.flight());
        }
        return out;
    }

    /**
     * For each blade, local time decides which of the three phases draw: flight while u is at most
     * 1, and seam and glint during their windows after the crossing.
     */
    public static void drawStrike(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose,
                                  Vector3f cam, Vector3f centre, Blade[] blades, float age, boolean distortion) {
        // The whole strike fades in over its first 0.6 ticks.
        float appear = OrbMath.smoothstep(0, 0.6f, age);
        for (Blade b : blades) {
            float local = age - b.delay();
            if (local < 0) continue;
            boolean fast = b.flight() < FLIGHT;
            float u = local / b.flight();
            if (u <= 1) {
                // Travel from -60% to +40% of the reach along the travel direction.
                float start = b.reach() * 0.6f;
                float end = b.reach() * (1.0f - 0.6f);
                // u = 0.6 gives along = 0, the same moment as crossing(); with reach 3.9 the blade
                // runs from -2.34 to +1.56.
                float along = -start + (start + end) * u;
                Vector3f at = new Vector3f(b.travel()).mul(along).add(centre);
                // Full opacity until 60% of the flight, then fades toward the end.
                float alpha = appear * OrbMath.smoothstep(0, 0.12f, u)
                        * (u < 0.6f ? 1.0f : 1.0f - 0.75f * (u - 0.6f) / (1.0f - 0.6f));
                // The blade grows from 62% to full length by the crossing.
                float length = b.length() * (0.62f + 0.38f * OrbMath.smoothstep(0, 0.6f, u));
                // Fast blades never use distortion.
                blade(layers, pose, cam, at, b, length, alpha, distortion && !fast);
            }
            // Time since crossing; fast blades run their seam and glint 2.4 times faster.
            float since = (local - b.flight() * 0.6f) * (fast ? 2.4f : 1.0f);
            // Only about 47% of fast blades, chosen by hash, leave a seam.
            if (since >= 0 && since < SEAM && (!fast || OrbMath.hash01(b.seed() + 11) > 0.53f)) {
                seam(layers, pose, cam, centre, b, since, appear);
            }
            if (since >= 0 && since < GLINT) {
                glint(layers, pose, cam, centre, b, since, appear);
            }
        }
    }

    /** One blade: a ribbon sampled along the curved edge, drawn through {@code SlashVisuals.blade}. */
    private static void blade(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose, Vector3f cam,
                              Vector3f at, Blade b, float length, float alpha, boolean distortion) {
        // Nearly transparent blades are skipped.
        if (alpha < 0.01f) return;
        Vec3 axis = new Vec3(b.axis());
        Vec3 travel = new Vec3(b.travel());
        // Fast blades use a fixed 5 samples; others ask the profile for a count.
        int points = b.flight() < FLIGHT ? 5 : DomainBladeProfile.points(cam, at, true);
        Vector3f[] pts = new Vector3f[points];
        float[] tips = DomainBladeProfile.tips(points);
        for (int i = 0; i < points; i++) {
            // Maps samples evenly across -1..1; 5 points give -1, -0.5, 0, 0.5, 1.
            float u = (float) i / (points - 1) * 2 - 1;
            pts[i] = new Vector3f(at).add(SlashStats.edge(axis, travel, length, 1.0f, u, SAG)
                    .toVector3f());
        }
        // Red blades get 0.5 for the last argument, others 0.42.
        SlashVisuals.blade(layers, pose, pts, tips, points, cam, b.travel(),
                SlashVisuals.ribbonHalf(b.thickness()), b.red(),
                Math.min(1.0f, alpha), b.red() ? 0.5f : 0.42f, distortion);
    }

    /** Brief camera-facing glow at the centre once a blade crosses it. */
    private static void glint(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose,
                              Vector3f cam, Vector3f centre, Blade b, float since, float appear) {
        // t runs 0..1 over the glint; opacity falls quadratically from 0.6.
        float t = since / GLINT;
        float alpha = (1 - t) * (1 - t) * 0.6f * appear;
        if (alpha < 0.01f) return;
        // Builds a billboard basis facing the camera.
        Vector3f to = new Vector3f(cam).sub(centre);
        if (to.lengthSquared() < 1.0E-4f) return;
        to.normalize();
        Vector3f left = new Vector3f(0, 1, 0).cross(to);
        // When the camera is straight above or below, world up gives no left vector, so +X is
        // used.
        if (left.lengthSquared() < 1.0E-6f) left.set(1, 0, 0);
        left.normalize();
        Vector3f up = new Vector3f(to).cross(left).normalize();
        // The glint grows from 16% to 28% of blade length.
        float size = b.length() * (0.16f + 0.12f * t);
        OrbGeometry.billboard(layers.apply(GojoShaders.glow()), pose, centre, left, up, size,
                OrbMath.argb(b.red() ? 0xFFC2C8 : 0xFFFFFF, alpha));
    }

    /** The seam left along the blade axis after it crosses: a coloured band, a narrow white core,
     * and short spokes radiating from along the axis. */
    private static void seam(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose,
                             Vector3f cam, Vector3f centre, Blade b, float since, float appear) {
        // Fade is (1 - t)^1.6; at t = 0.5 it is about 0.33.
        float t = since / SEAM;
        float fade = (float) Math.pow(1 - t, 1.6) * appear;
        if (fade < 0.01f) return;
        // The seam shrinks to 75% of its starting half-length by the end.
        float half = b.length() * 0.42f * (1 - 0.25f * t);
        Vector3f from = new Vector3f(b.axis()).mul(-half).add(centre);
        Vector3f to = new Vector3f(b.axis()).mul(half).add(centre);
        int glow = b.red() ? 0xFF1F3A : 0xA9CCFF;
        // Five evenly spaced points between the two ends.
        Vector3f[] pts = {from, new Vector3f(from).lerp(to, 0.25f), new Vector3f(from).lerp(to, 0.5f),
                new Vector3f(from).lerp(to, 0.75f), to};
        // Coloured band (full seam width)
        float[] widths = new float[5];
        int[] colors = new int[5];
        for (int i = 0; i < 5; i++) {
            // Taper is 1 at the middle point and about 0.17 at both ends.
            float tip = 1 - Math.abs(i - 2) / 2.4f;
            widths[i] = (0.22f + 0.1f * t) * tip;
            colors[i] = OrbMath.argb(glow, 0.5f * fade * tip);
        }
        OrbGeometry.streak(layers.apply(GojoShaders.filament()), pose, pts, widths, colors, 5, cam);
        // Bright white central band, narrower
        for (int i = 0; i < 5; i++) {
            float tip = 1 - Math.abs(i - 2) / 2.4f;
            widths[i] = 0.05f * tip * (1 - 0.5f * t);
            colors[i] = OrbMath.argb(0xFFFFFF, fade * Math.min(1.0f, tip * 1.6f));
        }
        OrbGeometry.streak(layers.apply(GojoShaders.filament()), pose, pts, widths, colors, 5, cam);
        // Short spokes from random points along the axis, growing as the seam ages.
        int slivers = ClientConfig.effectCount(6);
        for (int k = 0; k < slivers; k++) {
            int h = b.seed() * 31 + k * 977;
            // Roots lie within 80% of the half-length either side of the centre.
            float along = (OrbMath.hash01(h + 1) - 0.5f) * 1.6f * half;
            Vector3f root = new Vector3f(b.axis()).mul(along).add(centre);
            // Mostly along travel, tilted along the axis, with a hashed vertical bias from -0.15
            // to +0.35.
            Vector3f dir = new Vector3f(b.travel())
                    .add(new Vector3f(b.axis()).mul((OrbMath.hash01(h + 2) - 0.5f) * 0.9f))
                    .add(0, (OrbMath.hash01(h + 3) - 0.3f) * 0.5f, 0).normalize();
            // Spokes lengthen as the seam ages.
            float reach = (0.25f + 0.5f * OrbMath.hash01(h + 4)) * (0.35f + t);
            // Each spoke is drawn from 45% to 100% of its reach, leaving a gap at the root.
            Vector3f tail = new Vector3f(dir).mul(reach * 0.45f).add(root);
            Vector3f head = new Vector3f(dir).mul(reach).add(root);
            // Every third spoke of a red blade is red, the rest white.
            SlashVisuals.line(layers, pose, head, tail, 0.035f, k % 3 == 0 && b.red() ? 0xFF183D : 0xFFFFFF,
                    fade * 0.9f, cam);
        }
    }
}
