/*
 * Draws the world slash for one frame from a Frame snapshot and keeps no state of its own between
 * calls. draw picks the phase by age: charge below 100 ticks, blade from then on. Each phase
 * builds polylines across the edge axis (frame.axis), centred on frame.center. It sends them as
 * tapered streaks, lines, billboards, rings and flares through OrbGeometry and SlashVisuals, into
 * layers fetched from the layers function. Scattered parts (motes, debris, sparks, jitter) take
 * their numbers from OrbMath.hash01, keyed on frame.seed and the element index.
 */
package com.valmetra.client.render;

import com.valmetra.ability.SlashStats;
import com.valmetra.ability.WorldSlash;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Pure-render core for the world slash — no entity access. Two phases:
 * <ul>
 *   <li><b>Charge</b> (first 100 ticks) — infalling motes, a growing jittered preview
 *       of the edge, a pulsing core, contracting rings and a late flare.</li>
 *   <li><b>Blade</b> — the edge ribbon with its halo, trailing echoes and streaks,
 *       imprints along the path, a split on fade and sparks when blocked.</li>
 * </ul>
 */
public final class WorldSlashVisuals {

    /** Per-frame inputs, sampled at the partial tick by the renderer. */
    public record Frame(Vector3f center, Vec3 direction, Vec3 axis, float age, float fadeAge,
                        float flown, boolean fading, boolean blocked, boolean firstPerson, int seed) {
    }

    /**
     * Holds only static members and constants, so it is never instantiated.
     */
    private WorldSlashVisuals() {
    }

    public static final int RIM = 0xFFFFFF;
    public static final int GLOW = 0xDCD6FF;
    public static final int VOID = 0x0E0208;
    public static final int CRIMSON = 0xB0102A;
    public static final int HOT = 0xFFFFFF;
    /**
     * Point count of the blade edge polyline; every per-point array in blade is this long, and
     * index 48 is the centre (u = 0).
     */
    static final int COUNT = 97;
    /**
     * Point count of the charge filament; u steps by 2/40 = 0.05 from -1 to 1, with index 20 at
     * the centre.
     */
    static final int CAST_COUNT = 41;

    /**
     * The 100-tick split has to match blade, which measures face as age minus 100, so the blade
     * starts at face 0.
     */
    public static void draw(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose, Frame frame,
                            Vector3f camPos, boolean warp) {
        if (frame.age() < 100f) {
            charge(layers, pose, frame, camPos, warp);
        } else {
            blade(layers, pose, frame, camPos, warp);
        }
    }

    // -------------------------------------------------------------- CHARGE

    private static void charge(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose, Frame frame,
                               Vector3f camPos, boolean warp) {
        float raw = frame.age();
        // Charge progress from 0 to 1 over the 100 ticks; grow fades everything in over the first
        // six ticks.
        float t = Math.clamp(raw / 100f, 0f, 1f);
        float grow = OrbMath.smoothstep(0f, 6f, raw);
        // In first person, alphas are halved and sizes are scaled to 0.55.
        float fpS = frame.firstPerson() ? 0.5f : 1f;
        float rad = frame.firstPerson() ? 0.55f : 1f;
        // Stays zero until t reaches 0.8, at age 80, which is what gates the late flare.
        float tc = OrbMath.smoothstep(0.8f, 1f, t);
        Vector3f center = frame.center();
        Vector3f axis = frame.direction().toVector3f();
        Vector3f plane = frame.axis().toVector3f();
        // Unit vector perpendicular to both the edge axis and the flight direction; jitter, rings
        // and flares use it as their second in-plane axis.
        Vector3f normal = new Vector3f(plane).cross(axis).normalize();
        int seed = frame.seed();

        // ---- MOTES: short streaks on seeded directions falling in toward the centre,
        // fading in and out over each cycle.
        int motes = 18;
        for (int i = 0; i < motes; i++) {
            if (!ClientConfig.decorative(i)) {
                continue;
            }
            // Three hashes per mote: a sets speed and heading, phase offsets the cycle, and da
            // picks the polar angle.
            float a = OrbMath.hash01(seed * 31 + i);
            float phase = OrbMath.hash01(seed * 17 + i * 7);
            float da = OrbMath.hash01(seed * 5 + i * 13);
            float speed = 0.03f + 0.025f * a + 0.02f * t;
            // Cycle position from 0 to 1 that wraps each period; for example, a = 0.5 at t = 0
            // gives speed 0.0425, about 23.5 ticks per fall.
            float u = OrbMath.frac(raw * speed + phase);
            // acos(1 - 2da) spreads the directions evenly over the sphere instead of bunching them
            // at the poles; psi drifts slowly with raw.
            float theta = (float) Math.acos(1f - 2f * da);
            float psi = a * 6.283f + raw * 0.012f;
            Vector3f dir = new Vector3f((float) (Math.sin(theta) * Math.cos(psi)),
                    (float) Math.cos(theta),
                    (float) (Math.sin(theta) * Math.sin(psi)));
            // Radius shrinks from the outer shell to the centre over each cycle.
            float rOut = 2.5f - 0.8f * t;
            // Radius runs from rOut at u = 0 down to zero at u = 1; in third person at t = 0 it
            // starts at 2.5.
            float r = rOut * rad * (float) Math.pow(1f - u, 1.3);
            float thick = (0.32f + 0.45f * t) * rad * (1f - u * 0.5f);
            Vector3f head = new Vector3f(dir).mul(r).add(center);
            Vector3f tail = new Vector3f(dir).mul(r + thick).add(center);
            // sin(u·π) is zero at both ends of the cycle, so a mote wraps back to the outer shell
            // while invisible.
            float alpha = (float) Math.sin(u * Math.PI) * (0.3f + 0.55f * t) * grow * fpS;
            // Every third mote is CRIMSON and the rest are RIM.
            SlashVisuals.line(layers, pose, head, tail, (0.012f + 0.012f * t) * rad,
                    i % 3 == 0 ? CRIMSON : RIM, alpha, camPos);
        }

        // ---- FILAMENT: a preview of the blade's edge that grows with the charge,
        // jittered along the normal every couple of ticks, with an optional warp sleeve.
        float half = WorldSlash.LENGTH / 2f * (0.12f + 0.4f * (float) Math.pow(t, 1.6)) * rad;
        float pulse = 0.8f + 0.2f * (float) Math.sin(raw * 1.3f + seed);
        Vector3f[] curve = new Vector3f[CAST_COUNT];
        float[] taper = new float[CAST_COUNT];
        for (int i = 0; i < CAST_COUNT; i++) {
            float u = i / (float) (CAST_COUNT - 1) * 2f - 1f;
            // The taper is 1 at the centre and 0 at both ends, which pinches the filament tips.
            taper[i] = (float) Math.pow(Math.max(0f, 1f - u * u), 0.7);
            // (int)(raw·0.5) changes only every two ticks, so the jitter steps instead of
            // shimmering; its amplitude is ±0.0125, halving by full charge.
            float jitter = (OrbMath.hash01(seed * 7 + i + (int) (raw * 0.5f) * 97) - 0.5f) * 0.025f * (1f - t * 0.5f);
            curve[i] = new Vector3f(plane).mul(u * half)
                    .add(new Vector3f(normal).mul(jitter)).add(center);
        }
        float rib = SlashVisuals.ribbonHalf(WorldSlash.THICKNESS) * (0.3f + 0.45f * t) * rad;
        float[] widths = new float[CAST_COUNT];
        int[] colors = new int[CAST_COUNT];
        // The warp sleeve goes out before the other passes; widths is reused afterwards.
        if (warp) {
            int[] warpArgb = new int[CAST_COUNT];
            for (int i = 0; i < CAST_COUNT; i++) {
                widths[i] = (rib * 4f + 0.15f * rad) * taper[i];
                warpArgb[i] = GojoShaders.warp(0.08f, 0.03f, 0.12f,
                        (0.12f + 0.3f * t) * grow * fpS * taper[i]);
            }
            OrbGeometry.streak(layers.apply(GojoShaders.warpRibbon()), pose, curve, widths,
                    warpArgb, CAST_COUNT, camPos);
        }
        // The same widths and colors buffers are refilled before each streak call, giving a dark
        // core, then a wide glow, then a thin rim.
        for (int i = 0; i < CAST_COUNT; i++) {
            widths[i] = rib * 2.4f * taper[i];
            // min(1, taper·4) keeps full alpha along most of the length and fades only where the
            // taper drops below 0.25 near the tips.
            colors[i] = OrbMath.argb(VOID, 0.5f * grow * fpS * Math.min(1f, taper[i] * 4f));
        }
        OrbGeometry.streak(layers.apply(GojoShaders.slash()), pose, curve, widths, colors, CAST_COUNT, camPos);
        for (int i = 0; i < CAST_COUNT; i++) {
            widths[i] = rib * 4f * taper[i];
            colors[i] = OrbMath.argb(GLOW,
                    (0.12f + 0.2f * t) * grow * fpS * pulse * taper[i]);
        }
        OrbGeometry.streak(layers.apply(GojoShaders.filament()), pose, curve, widths, colors, CAST_COUNT, camPos);
        for (int i = 0; i < CAST_COUNT; i++) {
            widths[i] = rib * taper[i];
            colors[i] = OrbMath.argb(RIM,
                    (0.55f + 0.4f * t) * grow * fpS * pulse * Math.min(1f, taper[i] * 6f));
        }
        OrbGeometry.streak(layers.apply(GojoShaders.slash()), pose, curve, widths, colors, CAST_COUNT, camPos);

        Vector3f toCam = new Vector3f(camPos).sub(center);
        // If the camera sits on the centre, the reversed flight direction stands in, so a zero
        // vector is never normalised.
        if (toCam.lengthSquared() < 1e-4f) {
            toCam.set(axis).negate();
        }
        // The two basis vectors lie across the view direction, so the core billboards face the
        // camera.
        Vector3f[] cross = OrbGeometry.basis(toCam.normalize());
        VertexConsumer line = layers.apply(GojoShaders.glow());

        // ---- CORE: a crimson halo around a white point, breathing slowly.
        float breath = 0.85f + 0.15f * (float) Math.sin(raw * 0.45f);
        OrbGeometry.billboard(line, pose, center, cross[0], cross[1],
                (0.38f + 0.5f * t) * rad * breath,
                OrbMath.argb(CRIMSON, (0.12f + 0.16f * t) * grow * fpS));
        OrbGeometry.billboard(line, pose, center, cross[0], cross[1],
                (0.12f + 0.2f * t) * rad * breath,
                OrbMath.argb(RIM, (0.45f + 0.45f * t) * grow * fpS));

        // ---- RINGS: two rings in the blade plane contracting toward the centre,
        // half a cycle apart.
        VertexConsumer ring = layers.apply(GojoShaders.filament());
        for (int j = 0; j < 2; j++) {
            // Each ring runs a 24-tick cycle, with ring 1 offset by half of it.
            float p = OrbMath.frac(raw / 24f + j * 0.5f);
            float ease = OrbMath.easeInCubic(p);
            // easeInCubic makes a ring contract slowly at first and then fast, from 1.7·rad down
            // to 0.15·rad; sin(p·π) hides it at the wrap.
            float rr = (1.7f - 1.55f * ease) * rad;
            OrbGeometry.ring(ring, pose, center, plane, normal, rr, (0.012f + 0.02f * t) * rad, 48,
                    OrbMath.argb(j == 0 ? RIM : CRIMSON,
                            (float) Math.sin(p * Math.PI) * (0.25f + 0.45f * t) * grow * fpS),
                    0.03f, 5f, raw * 0.2f + j);
        }

        // ---- LATE CHARGE: a flare along the edge axis over the last fifth of the charge.
        if (tc > 0f) {
            // The flare's half-length grows with tc up to half the blade length.
            OrbGeometry.flareLine(line, pose, center, plane, normal,
                    WorldSlash.LENGTH * 0.5f * rad * tc,
                    (0.05f + 0.08f * tc) * rad, OrbMath.argb(RIM, tc * 0.55f * fpS));
        }
    }

    // --------------------------------------------------------------- BLADE

    private static void blade(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose, Frame frame,
                              Vector3f camPos, boolean warp) {
        // Ticks since the blade phase began.
        float face = frame.age() - 100f;
        // The ramp spans face -1 to 1; since blade only runs from age 100 on, grow starts halfway
        // up it.
        float grow = OrbMath.smootherstep(Math.clamp((face + 1f) / 2f, 0f, 1f));
        float fade = Math.clamp(frame.fadeAge() / 12f, 0f, 1f);
        // The body alpha a fades out over 12 ticks of fadeAge. The cut alpha aw lasts until
        // fadeAge 34, so imprints outlive the body.
        float a = grow * (1f - OrbMath.smootherstep(fade));
        float aw = grow * (1f - OrbMath.smoothstep(8f, 34f, frame.fadeAge()));
        int seed = frame.seed();
        Vector3f center = frame.center();
        Vector3f axis = frame.direction().toVector3f();
        Vector3f plane = frame.axis().toVector3f(); // edge axis, tip to tip
        Vector3f normal = new Vector3f(plane).cross(axis).normalize();
        // The ribbon narrows as the blade fades.
        float p = SlashVisuals.ribbonHalf(WorldSlash.THICKNESS) * (1f - 0.4f * fade);
        float flown = frame.flown();

        // Edge polyline; the taper thins the tips.
        Vector3f[] curve = new Vector3f[COUNT];
        float[] taper = new float[COUNT];
        for (int i = 0; i < COUNT; i++) {
            float u = i / (float) (COUNT - 1) * 2f - 1f;
            // A square-root taper gives blunter tips than the charge filament's 0.7 power.
            taper[i] = (float) Math.pow(Math.max(0f, 1f - u * u), 0.5);
            // edge returns an offset from the centre, so each point is placed relative to
            // frame.center.
            curve[i] = new Vector3f(center).add(edge(frame, u));
        }
        float[] widths = new float[COUNT];
        int[] colors = new int[COUNT];

        // ---- CUT: faint imprints of the edge left along the flight path every 1.2
        // blocks (at most 14), plus trails behind both tips.
        if (aw > 0.01f && flown > 0.3f) {
            // For example, flown = 5 gives four imprints, at 1.2, 2.4, 3.6 and 4.8 blocks back.
            int imprints = Math.min(14, (int) (flown / 1.2f));
            for (int i = 1; i <= imprints; i++) {
                float back = i * 1.2f;
                Vector3f[] scar = new Vector3f[COUNT];
                for (int k = 0; k < COUNT; k++) {
                    scar[k] = new Vector3f(axis).mul(-back).add(curve[k]);
                    widths[k] = p * 0.22f * taper[k];
                    // 1 - i/(imprints + 2) dims the farther imprints; with four of them, the first
                    // gets 5/6 and the last 2/6.
                    colors[k] = OrbMath.argb(RIM, aw * 0.16f * (1f - i / (float) (imprints + 2))
                            * Math.min(1f, taper[k] * 5f));
                }
                OrbGeometry.streak(layers.apply(GojoShaders.filament()), pose, scar, widths,
                        colors, COUNT, camPos);
            }
            for (int side = -1; side <= 1; side += 2) {
                // side takes only -1 and 1, one trail per tip; each trail is capped at 14 blocks
                // or the distance flown.
                Vector3f tip = new Vector3f(center).add(edge(frame, side * 0.97f));
                Vector3f trail = new Vector3f(axis).mul(-Math.min(flown, 14f)).add(tip);
                SlashVisuals.line(layers, pose, tip, trail, 0.02f, RIM, aw * 0.35f, camPos);
            }
        }

        // The early exit comes after the cut marks because aw can remain while a has already
        // dropped to nothing.
        if (a < 0.002f) {
            return;
        }

        // ---- BODY: a dark core ribbon and a wide crimson halo.
        for (int i = 0; i < COUNT; i++) {
            widths[i] = p * 1.9f * taper[i];
            colors[i] = OrbMath.argb(VOID, a * 0.5f * Math.min(1f, taper[i] * 4f));
        }
        OrbGeometry.streak(layers.apply(GojoShaders.slash()), pose, curve, widths, colors, COUNT, camPos);
        for (int i = 0; i < COUNT; i++) {
            widths[i] = p * 6f * taper[i];
            colors[i] = OrbMath.argb(CRIMSON, a * 0.13f * taper[i]);
        }
        OrbGeometry.streak(layers.apply(GojoShaders.filament()), pose, curve, widths, colors, COUNT, camPos);

        // ---- WAKE: ghost copies of the edge trailing behind it, brighter nearer the edge,
        // and thin streaks trailing from seeded points along the edge.
        if (flown > 0.05f) {
            // Ghosts are drawn farthest first. i = 7 sits 2.38 back at tt = 0.125, and i = 1 sits
            // 0.34 back at tt = 0.875. back never exceeds flown, so no ghost lands behind the
            // launch point.
            for (int i = 7; i >= 1; i--) {
                float back = Math.min(i * 0.34f, flown);
                float tt = 1f - i / 8f;
                Vector3f[] clone = new Vector3f[COUNT];
                for (int k = 0; k < COUNT; k++) {
                    clone[k] = new Vector3f(axis).mul(-back).add(curve[k]);
                    widths[k] = p * (0.35f + 0.5f * tt) * taper[k];
                    colors[k] = OrbMath.argb(RIM, a * 0.17f * tt * tt
                            * Math.min(1f, taper[k] * 4f));
                }
                OrbGeometry.streak(layers.apply(GojoShaders.filament()), pose, clone, widths,
                        colors, COUNT, camPos);
            }
            int debris = 16;
            for (int r = 0; r < debris; r++) {
                if (!ClientConfig.decorative(r)) {
                    continue;
                }
                // Start points stay within 90% of the half-edge, and the lag runs from 1.6 to 4.0
                // blocks, capped at flown.
                float u = (OrbMath.hash01(seed * 31 + r) * 2f - 1f) * 0.9f;
                float lag = Math.min(flown, 1.6f + 2.4f * OrbMath.hash01(seed * 17 + r * 5));
                // A sideways offset of up to ±0.8p across the ribbon.
                Vector3f off = new Vector3f(normal).mul((OrbMath.hash01(seed * 7 + r) - 0.5f) * p * 1.6f);
                Vector3f eU = new Vector3f(center).add(edge(frame, u)).add(off);
                Vector3f trail = new Vector3f(axis).mul(-lag).add(eU);
                // Every fourth debris streak is CRIMSON.
                SlashVisuals.line(layers, pose, eU, trail,
                        0.012f + 0.012f * OrbMath.hash01(seed + r * 13),
                        r % 4 == 0 ? CRIMSON : RIM, a * 0.42f, camPos);
            }
        }
        // SlashVisuals.blade draws the main edge over the body and wake, using the same curve,
        // taper and alpha a.
        SlashVisuals.blade(layers, pose, curve, taper, COUNT, camPos, axis, p,
                false, a, 0.34f, warp);

        // ---- FADE: two thin copies of the edge split apart along the normal.
        if (fade > 0f) {
            // easeOutCubic spreads the two copies quickly at first, up to 0.5 on each side at full
            // fade, while their alpha falls to zero.
            float off = 0.5f * OrbMath.easeOutCubic(fade);
            for (int side = -1; side <= 1; side += 2) {
                Vector3f[] flat = new Vector3f[COUNT];
                for (int i = 0; i < COUNT; i++) {
                    flat[i] = new Vector3f(normal).mul(side * off).add(curve[i]);
                    widths[i] = p * 0.3f * taper[i];
                    colors[i] = OrbMath.argb(RIM, (1f - fade) * 0.8f
                            * Math.min(1f, taper[i] * 5f));
                }
                OrbGeometry.streak(layers.apply(GojoShaders.filament()), pose, flat, widths,
                        colors, COUNT, camPos);
            }
        }

        // ---- IGNITION: a bright flare along the edge axis during the first six ticks
        // of the blade; skipped while fading.
        if (face > -1f && face < 6f && !frame.fading()) {
            // kt is 1 at face 0 and falls linearly, for example to 0.5 at face 3.
            float kt = face < 0f ? (1f + face) : (1f - face / 6f);
            // The flare centre is pulled back along the flight direction by up to 0.8 blocks.
            Vector3f mid = new Vector3f(center).sub(new Vector3f(axis).mul(Math.min(flown, 0.8f)));
            OrbGeometry.flareLine(layers.apply(GojoShaders.glow()), pose, mid, plane, normal,
                    WorldSlash.LENGTH * 0.8f, 0.1f + 0.1f * kt,
                    OrbMath.argb(RIM, kt * 0.85f * grow));
        }

        // ---- BLOCKED: sparks scattering back off the edge while it fades.
        if (frame.blocked() && fade > 0f && fade < 1f) {
            float t = OrbMath.easeOutCubic(fade);
            int gust = 18;
            for (int i = 0; i < gust; i++) {
                float u = (OrbMath.hash01(seed * 13 + i) * 2f - 1f) * 0.8f;
                Vector3f eU = new Vector3f(center).add(edge(frame, u));
                // Each spark moves back 0.4 to 1.0 along the flight direction, with sideways
                // spread of ±0.9 on the normal and ±0.7 along the edge.
                Vector3f vel = new Vector3f(axis).mul(-0.4f - 0.6f * OrbMath.hash01(seed * 3 + i))
                        .add(new Vector3f(normal).mul((OrbMath.hash01(seed * 5 + i) - 0.5f) * 1.8f))
                        .add(new Vector3f(plane).mul((OrbMath.hash01(seed * 11 + i) - 0.5f) * 1.4f));
                Vector3f head = new Vector3f(vel).mul(t * 1.2f).add(eU); // stretch while flying
                // The tail trails the head by 0.3 of travel but is clamped at the start point, so
                // early sparks are short.
                Vector3f tail = new Vector3f(vel).mul(Math.max(0f, t * 1.2f - 0.3f)).add(eU);
                SlashVisuals.line(layers, pose, head, tail, 0.024f, 0xFFF4F8, (1f - fade) * 0.9f, camPos);
            }
        }

    }

    /**
     * Gives the offset from the centre at edge parameter at, with -1 and 1 at the tips, via
     * SlashStats.edge with this blade's LENGTH.
     */
    private static Vector3f edge(Frame frame, double at) {
        return SlashStats.edge(frame.axis(), frame.direction(), WorldSlash.LENGTH, 1f, at, 0.13).toVector3f();
    }
}
