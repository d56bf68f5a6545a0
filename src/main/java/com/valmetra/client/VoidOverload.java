/*
 * Plays a short first-person overlay each time ClientDomain.stunned() turns from false to true.
 * The tick handler detects that rising edge, records the game tick in started and fires the screen
 * flashes. The geometry handler turns the ticks since started into seconds t and, while t is
 * between 0 and 3.2, builds a camera basis and gives draw a Sink that forwards to GojoLayers. draw
 * fades four envelopes over t and submits up to four layers, ordered 30 to 33. Bubble and star
 * placement comes from the fixed hash, so only t moves them, and ClientConfig filters them by
 * index. The static state is reset when the level changes or the player logs out.
 */
package com.valmetra.client;

import com.valmetra.client.render.BlueSphereLayer;
import com.valmetra.client.render.GojoLayers;
import com.valmetra.client.render.GojoShaders;
import com.valmetra.client.render.OrbGeometry;
import com.valmetra.client.render.OrbMath;
import com.valmetra.client.render.VoidRushLines;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Client-side overlay played when the local player becomes stunned: a dark veil with
 * drifting bubbles, a spirograph bloom and rush lines, drawn in front of the camera.
 * Decorative detail is reduced through {@link ClientConfig}.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class VoidOverload {
    private VoidOverload() {}

    /**
     * The effect lasts 64 game ticks, which is 3.2 seconds at 20 ticks per second and matches the
     * cutoff on t in render.
     */
    public static final int TICKS = 64;
    /**
     * Tick of the last start. MIN_VALUE / 2 is used instead of MIN_VALUE so that now - started
     * stays a large positive number without overflowing, which passes the cooldown check and puts
     * t far outside the drawn range.
     */
    private static long started = Long.MIN_VALUE / 2;
    /**
     * Stun state seen on the previous tick, used to act only on the false-to-true edge.
     */
    private static boolean wasStunned;
    /**
     * Set once the closing soft flash has fired for the current start.
     */
    private static boolean flashed;
    /**
     * Level seen on the last tick, compared by identity to detect a level change.
     */
    private static Object world;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // A new or missing level clears the edge state and start tick, and nothing else runs on
        // that tick.
        if (mc.level == null || mc.level != world) {
            world = mc.level;
            wasStunned = false;
            started = Long.MIN_VALUE / 2;
            return;
        }
        if (mc.isPaused()) return;
        long now = mc.level.getGameTime();
        boolean stunned = ClientDomain.stunned();
        // The effect starts on the rising edge, and only if more than 200 ticks have passed since
        // the previous start. For example, a second stun at tick 150 after a start is ignored.
        if (stunned && !wasStunned && now - started > 200) {
            started = now;
            flashed = false;
            // Start of the effect: a pale flash.
            ScreenFx.flash(0xDDF4FF, 0.38f, 7);
        }
        wasStunned = stunned;
        // Shortly before the effect ends, flash softly once.
        if (!flashed && now - started >= TICKS - 10 && now - started < TICKS) {
            // With TICKS 64 the window covers ticks 54 to 63 after start, and flashed limits this
            // to one call per start.
            flashed = true;
            ScreenFx.softFlash(0xF5EEFF, 0.3f, 12);
        }
    }

    @SubscribeEvent
    public static void render(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // world is only assigned in tick, so nothing draws until tick has seen this level.
        if (mc.level == null || world != mc.level) return;
        long now = mc.level.getGameTime();
        // Partial tick smooths t between ticks. For example, 30 ticks plus 0.5 partial gives 1.525
        // seconds.
        float t = (now - started + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)) / 20f;
        if (t < 0f || t > 3.2f) return;

        var state = event.getLevelRenderState();
        Quaternionf rot = state.cameraRenderState.orientation;
        // The camera looks down its local -Z, so rotating (0, 0, -1) gives the view direction.
        // left and up complete the basis that all billboards face.
        var forward = rot.transform(new Vector3f(0, 0, -1));
        var left = rot.transform(new Vector3f(-1f, 0f, 0f));
        var up = rot.transform(new Vector3f(0f, 1f, 0f));

        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        PoseStack poseStack = event.getPoseStack();
        // here is the origin, so every position is built as an offset from it along forward, left
        // and up.
        draw((type, order, r) -> GojoLayers.submit(collector, poseStack, type, order, r::accept),
                new Vector3f(), forward, left, up, t);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        started = Long.MIN_VALUE / 2;
        wasStunned = false;
    }

    /**
     * Receives each layer of the effect as a render type, a draw order and the geometry
     * to emit for it.
     */
    public interface Sink {
        void submit(RenderType type, int order, BiConsumer<PoseStack.Pose, VertexConsumer> r);
    }

    public static void draw(Sink sink, Vector3f here,
            Vector3fc forward, Vector3fc left, Vector3fc up, float t) {
        // Each envelope is a smoothstep in multiplied by an inverse smoothstep out. For example,
        // stand is 0 at t = 0, reaches 1 by 0.15 s, and falls back to 0 between 2.65 and 3.2 s.
        float stand = OrbMath.smoothstep(0f, 0.15f, t) * (1f - OrbMath.smoothstep(2.65f, 3.2f, t));
        float bodies = OrbMath.smoothstep(0f, 0.2f, t) * (1f - OrbMath.smoothstep(1.25f, 1.9f, t));
        float spiro = OrbMath.smoothstep(0.55f, 0.95f, t) * (1f - OrbMath.smoothstep(2.15f, 2.7f, t));
        float rings = OrbMath.smoothstep(1.55f, 1.9f, t) * (1f - OrbMath.smoothstep(2.75f, 3.2f, t));

        RenderType glow = GojoShaders.glow();
        RenderType line = RenderTypes.eyes(BlueSphereLayer.LINE);
        RenderType flare = RenderTypes.eyes(BlueSphereLayer.FLARE);

        sink.submit(glow, 30, (pose, c) -> {
            // The veil sits 9 units ahead with size 40, so it fills the view behind everything
            // nearer. Its alpha follows stand alone.
            Vector3f centre = new Vector3f(forward).mul(9f).add(here);
            OrbGeometry.billboard(c, pose, centre, left, up, 40f,
                    OrbMath.argb(0x04060D, 0.62f * stand));
            if (bodies > 0.01f) {
                eachBubble(here, forward, left, up, t, (b, r, fade) ->
                        OrbGeometry.billboard(c, pose, b, left, up, r * 1.1f,
                                OrbMath.argb(0x070A10, 0.55f * bodies * fade)));
            }
        });

        sink.submit(line, 31, (pose, c) -> {
            // Bubble rims: an outer ring and a fainter inner ring.
            if (bodies > 0.01f) {
                eachBubble(here, forward, left, up, t, (b, r, fade) -> {
                    OrbGeometry.ring(c, pose, b, left, up, r, r * 0.055f, 40,
                            OrbMath.argb(0xD4F6FF, 0.62f * bodies * fade), r * 0.02f, 3f, t * 3f);
                    OrbGeometry.ring(c, pose, b, left, up, r * 0.8f, r * 0.03f, 32,
                            OrbMath.argb(0x8FD8E8, 0.22f * bodies * fade), 0f, 1f, 0f);
                });
            }
            if (spiro > 0.01f) {
                spirograph(c, pose, here, forward, left, up, t, spiro);
            }
            // The rush lines are drawn on every frame of the effect and are driven by the rings
            // envelope.
            VoidRushLines.draw(c, pose, here, forward, left, up, t, rings, 420, 1.35f);
        });

        sink.submit(flare, 32, (pose, c) -> {
            if (bodies > 0.01f) {
                // A highlight spot on each bubble, then twinkling stars drifting toward the camera.
                eachBubble(here, forward, left, up, t, (b, r, fade) -> {
                    // The highlight is offset up and to the left by 0.42 of the radius, so each
                    // bubble gets a lit corner.
                    Vector3f core = new Vector3f(b).add(new Vector3f(left).mul(r * 0.42f))
                            .add(new Vector3f(up).mul(r * 0.42f));
                    OrbGeometry.billboard(c, pose, core, left, up, r * 0.2f,
                            OrbMath.argb(0xFFFFFF, 0.5f * bodies * fade));
                });
                // Stars reuse the bodies envelope but are a separate field of 140 candidates with
                // their own hash seeds.
                for (int i = 0; i < 140; i++) {
                    if (!ClientConfig.decorative(i)) continue;
                    // Stars approach at 1.2 units per second. A star with a hash of 0.1 starts 3.4
                    // units away and is dropped once depth falls below 0.8, at about t = 2.17.
                    float depth = 2.5f + 9f * hash(i * 3 + 1) - t * 1.2f;
                    // The lateral spread grows with depth, so distant stars cover about the same
                    // share of the view as near ones.
                    float lx = (hash(i * 5 + 2) - 0.5f) * depth * 1.6f;
                    float uy = (hash(i * 7 + 3) - 0.5f) * depth;
                    if (depth < 0.8f) continue;
                    Vector3f p = new Vector3f(forward).mul(depth).add(new Vector3f(left).mul(lx))
                            .add(new Vector3f(up).mul(uy)).add(here);
                    // Twinkle swings between 0 and 1, and adding i offsets the phase of each star.
                    float twinkle = 0.5f + 0.5f * (float) Math.sin(t * 9f + i);
                    OrbGeometry.billboard(c, pose, p, left, up, 0.02f + 0.02f * hash(i),
                            OrbMath.argb(0xE6F4FF, 0.55f * bodies * twinkle));
                }
            }
            if (spiro > 0.01f) {
                // The bloom glow shares the spirograph centre 4 units ahead and is scaled by the
                // same bloomScale.
                Vector3f mid = new Vector3f(forward).mul(4f).add(here);
                float scale = bloomScale(t);
                OrbGeometry.billboard(c, pose, mid, left, up, 1.1f * scale,
                        OrbMath.argb(0x58E8FF, 0.45f * spiro));
                OrbGeometry.billboard(c, pose, mid, left, up, 0.38f * scale,
                        OrbMath.argb(0xEFFFFF, 0.8f * spiro));
            }
        });

        // A dark spot at the centre of the bloom, just in front of it.
        if (spiro > 0.01f) {
            sink.submit(glow, 33, (pose, c) -> {
                // At 3.98 the spot is slightly nearer the camera than the bloom at 4, so it lies
                // over it.
                Vector3f mid = new Vector3f(forward).mul(3.98f).add(here);
                OrbGeometry.billboard(c, pose, mid, left, up, 0.12f * bloomScale(t),
                        OrbMath.argb(0x000000, 0.95f * spiro));
            });
        }
    }

    /** Visits every visible bubble as (centre, radius, fade). */
    private static void eachBubble(Vector3f here, Vector3fc forward, Vector3fc left, Vector3fc up,
                                   float t, BubbleVisitor visitor) {
        // Bubble i always gets the same seeds, so a bubble keeps its path across frames.
        // ClientConfig decides which indices are drawn.
        for (int i = 0; i < 44; i++) {
            if (!ClientConfig.decorative(i)) continue;
            float h0 = hash(i * 11 + 4);
            // Speed is 1.1 to 3.3 units per second. hash(i * 31 + 2) also sets the radius below,
            // so larger bubbles move faster.
            float depth = 2f + 6.5f * h0 - t * (1.1f + 2.2f * hash(i * 31 + 2));
            if (depth < 0.9f) continue; // too close to the camera
            float lx = (hash(i * 17 + 9) - 0.5f) * depth * 1.5f + 0.15f * (float) Math.sin(t * 1.3f + i);
            float uy = (hash(i * 23 + 6) - 0.5f) * depth * 0.95f + 0.12f * (float) Math.cos(t * 1.1f + i * 0.7f);
            // Squaring the hash skews radii small. A hash of 0.5 gives a base of 0.205, which is
            // multiplied by 0.45 + 0.12 * depth, so a bubble shrinks as it approaches.
            float radius = (0.08f + 0.5f * hash(i * 31 + 2) * hash(i * 31 + 2)) * (0.45f + 0.12f * depth);
            // The first factor fades a bubble out between depth 1.6 and 0.9. The second staggers
            // each fade-in by up to 0.1 s.
            float fade = OrbMath.smoothstep(0.9f, 1.6f, depth)
                    * OrbMath.smoothstep(0f, 0.25f, t - 0.1f * h0);
            // The centre is placed at depth along forward, then offset by lx along left and uy
            // along up.
            Vector3f c = new Vector3f(forward).mul(depth).add(new Vector3f(left).mul(lx))
                    .add(new Vector3f(up).mul(uy)).add(here);
            visitor.visit(c, radius, fade);
        }
    }

    /**
     * Callback used by eachBubble for each bubble it keeps.
     */
    private interface BubbleVisitor { void visit(Vector3f centre, float radius, float fade); }

    /** Growth with a heartbeat, so the bloom swells and breathes rather than inflating. */
    private static float bloomScale(float t) {
        // The ramp runs from t = 0.55 to 1.25. At t = 1.25 the base is 0.30 + 0.9 = 1.20, with a
        // sine wobble of up to 0.08 on top.
        return 0.30f + 0.9f * OrbMath.easeOutCubic(OrbMath.clamp01((t - 0.55f) / 0.7f))
                + 0.08f * (float) Math.sin(t * 7f);
    }

    /**
     * Hypotrochoids: each loop traces (R-r)cos(u) + d*cos(((R-r)/r)*u) with integer radii
     * so the curve closes, rotated over time.
     */
    // R, r, d of each spirograph loop.
    private static final float[][] LOOPS = {
            {7f, 2f, 2.6f}, {9f, 4f, 3f}, {8f, 3f, 2.2f},
            {11f, 4f, 3.5f}, {10f, 3f, 1.8f}, {13f, 5f, 4f},
    };

    /**
     * Draws twelve closed curves, each as a wide coloured streak with a thin bright streak over
     * it. The point, width and colour arrays are refilled for every layer, so each streak call
     * must come before the next layer overwrites them.
     */
    private static void spirograph(VertexConsumer c, PoseStack.Pose pose, Vector3f here,
                                   Vector3fc forward, Vector3fc left, Vector3fc up, float t, float alpha) {
        Vector3f centre = new Vector3f(forward).mul(4f).add(here);
        float scale = 1.25f * bloomScale(t);

        int segments = ClientConfig.segments(220, 90);
        Vector3f[] pts = new Vector3f[segments + 1];
        float[] w = new float[segments + 1];
        int[] col = new int[segments + 1];
        int[] col2 = new int[segments + 1];
        float[] w2 = new float[segments + 1];

        // Each loop is drawn twice: once at full pen length, then again with a shorter pen.
        for (int layer = 0; layer < LOOPS.length * 2; layer++) {
            float R = LOOPS[layer % LOOPS.length][0];
            float r = LOOPS[layer % LOOPS.length][1];
            float dd = LOOPS[layer % LOOPS.length][2] * (layer < LOOPS.length ? 1f : 0.82f);
            // The parameter span that closes the curve. For R = 7 and r = 2, gcd is 1, so range is
            // 4π. The inner term (R - r) / r * u then reaches 10π, a whole number of turns.
            float range = (float) (2.0 * Math.PI * r / gcd((int) R, (int) r));
            // The spin direction alternates by layer, and later layers turn faster: layer 0 at 1.6
            // rad/s, layer 11 at 5.45. The layer * 0.7 term offsets each starting angle.
            float spin = t * (1.6f + 0.35f * layer) * (layer % 2 == 0 ? 1 : -1) + layer * 0.7f;
            // Every third layer (starting at the second) gets the deeper tint.
            int deep = layer % 3 == 1 ? 0x3FD9F2 : 0x6BF6FF;
            float norm = 1f / (R - r + dd); // normalise the curve to unit radius
            float cosSpin = (float) Math.cos(spin);
            float sinSpin = (float) Math.sin(spin);
            // Using i <= segments adds a final point at u = range that lands on the first point,
            // so the streak closes.
            for (int i = 0; i <= segments; i++) {
                float u = range * i / segments;
                float x = ((R - r) * (float) Math.cos(u) + dd * (float) Math.cos((R - r) / r * u)) * norm;
                float y = ((R - r) * (float) Math.sin(u) - dd * (float) Math.sin((R - r) / r * u)) * norm;
                float rx = x * cosSpin - y * sinSpin;
                float ry = x * sinSpin + y * cosSpin;
                pts[i] = new Vector3f(left).mul(rx * scale).add(new Vector3f(up).mul(ry * scale)).add(centre);
                w[i] = 0.009f * scale;
                w2[i] = 0.0035f * scale;
                float flick = 0.75f + 0.25f * (float) Math.sin(u * 3f + t * 6f + layer);
                col[i] = OrbMath.argb(deep, 0.42f * alpha * flick);
                col2[i] = OrbMath.argb(0xE8FFFF, 0.5f * alpha * flick);
            }
            OrbGeometry.streak(c, pose, pts, w, col, segments + 1, here);
            // A thin white line over each coloured one.
            OrbGeometry.streak(c, pose, pts, w2, col2, segments + 1, here);
        }
    }

    /**
     * Euclid's algorithm. For example, gcd(9, 4) steps through (4, 1) and (1, 0) to give 1.
     */
    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    /** Stateless 0..1 hash: the same stars every frame (a field, not noise). */
    private static float hash(int n) {
        // The top 24 bits of the mixed value divided by 2^24 give a result from 0 up to, but not
        // including, 1. The same n always yields the same value.
        int h = n * 0x9E3779B9;
        h ^= h >>> 16;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        return (h >>> 8) / 16777216f;
    }
}
